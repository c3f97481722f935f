package app.instanceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallanor.rdservice.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppInstance;
import app.instanceid.InstallationStore.RegistrationStatus;

/** The instance id store's app id and public-key id, and the status queries of an installation entry. */
@RunWith(RobolectricTestRunner.class)
public class InstanceIdStoreTest {

    // A 512-bit RSA public key (X.509, URL-safe Base64) made with openssl; its id below was worked out with Python's hashlib.
    private static final String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKxsi8NQs76PHxkN109DJojG4DP45cWg_Wl4JwusMnIQtI"
            + "--AgSCL7whtv0KsY5R2blTmhtdZLsmqGRk3VTl1yECAwEAAQ==";

    private static InstanceIdStore store(String applicationId, String senderId) {
        return new InstanceIdStore(new AppInstance(TestHost.app(), new AppInstance.Options(applicationId, senderId)));
    }

    @Test
    public void appIdComesFromSenderIdOrApplicationId() {
        // A set sender id wins over the application id.
        assertEquals("999", store("1:123:android:abc", "999").appId);
        // Otherwise the second colon-separated part of a four-part id is used.
        assertEquals("123", store("1:123:android:abc", null).appId);
        assertEquals("456", store("2:456:ios:def", null).appId);
        // Fewer than four parts, or an empty second part, gives null.
        assertNull(store("1:123:android", null).appId);
        assertNull(store("1::android:abc", null).appId);
        // An id without colons is used whole.
        assertEquals("my-project", store("my-project", null).appId);
    }

    @Test
    public void publicKeyAppIdFromTheStoredKey() {
        InstanceIdStore store = store("1:123:android:abc", null);
        // No stored key gives null, and so does a value that does not parse as a key.
        assertNull(store.getPublicKeyAppId());
        store.prefs.edit().putString("|S||P|", "@@not a key@@").commit();
        assertNull(store.getPublicKeyAppId());
        store.prefs.edit().putString("|S||P|", PUBLIC_KEY).commit();
        // The id is derived from the stored key.
        assertEquals("cGeuurSoV2M", store.getPublicKeyAppId());
    }

    @Test
    public void entryStatusQueries() {
        // Indexed by ordinal, so this order must follow the enum's declaration order. Each entry
        // holds status, isRegistered, isRegisterError and shouldMigrate.
        String[] expected = {"ATTEMPT_MIGRATION false false true", "NOT_GENERATED false false true",
                "REGISTERED true false false", "REGISTER_ERROR false true false"};
        for (RegistrationStatus status : RegistrationStatus.values()) {
            InstallationEntry entry = new AutoValue_InstallationEntry.Builder().setTokenCreationEpochInMillis(0L)
                    .setExpiresInSecs(0L).setRegistrationStatus(status).build();
            assertEquals(expected[status.ordinal()],
                    status + " " + entry.isRegistered() + " " + entry.isRegisterError() + " " + entry.shouldMigrate());
        }

        InstallationEntry fresh = new AutoValue_InstallationEntry.Builder().setTokenCreationEpochInMillis(0L)
                .setExpiresInSecs(0L).setRegistrationStatus(RegistrationStatus.NOT_GENERATED).build();
        // toBuilder starts from fresh's fields. fresh itself stays unchanged, as the next asserts
        // show.
        InstallationEntry registered = fresh.toBuilder().setRegistrationStatus(RegistrationStatus.REGISTERED)
                .setFirebaseInstallationId("fid").setExpiresInSecs(3600L).build();
        assertEquals(RegistrationStatus.NOT_GENERATED, fresh.getRegistrationStatus());
        assertNull(fresh.getFirebaseInstallationId());
        assertEquals("fid 3600 true", registered.getFirebaseInstallationId() + " " + registered.getExpiresInSecs()
                + " " + registered.isRegistered());
    }
}
