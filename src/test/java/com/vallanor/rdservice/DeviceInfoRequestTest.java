package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import app.device.DeviceManager;
import app.keystore.KeyStoreManager;
import dialog.RootDialog;
import info.DeviceInfo;
import info.RdServiceInfo;
import model.DeviceRecord;

/** The INFO intent a client app sends: DEVICE_INFO and RD_SERVICE_INFO. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class DeviceInfoRequestTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    private static RDServiceActivity info(Intent intent) {
        return Robolectric.buildActivity(RDServiceActivity.class, intent).setup().get();
    }

    private static Intent infoIntent() {
        return new Intent("in.gov.uidai.rdservice.fp.INFO");
    }

    private static <T> T read(Class<T> type, String xml) throws Exception {
        return new Persister().read(type, xml);
    }

    @Test
    public void registeredScannerIsReadyWithItsDeviceInfo() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        Intent result = shadowOf(info(infoIntent())).getResultIntent();

        assertEquals("READY", read(RdServiceInfo.class, result.getStringExtra("RD_SERVICE_INFO")).status);
        DeviceInfo deviceInfo = read(DeviceInfo.class, result.getStringExtra("DEVICE_INFO"));
        // dc ends in the lowercased serial; mc is the certificate passed to register.
        assertEquals("VALLANOR.SIM VALLANOR.SIM.001 1.0.4 0d1c2e3f-sim0001 SIM1 Q0VSVA==", String.join(" ",
                deviceInfo.dpId, deviceInfo.rdsId, deviceInfo.rdsVer, deviceInfo.dc, deviceInfo.mi, deviceInfo.mc));
        // add_info lists srno, sysid and ts in this order; ts changes each run, so only its name
        // is checked.
        assertEquals("srno=SIM0001", deviceInfo.add_info.params.get(0).name + "=" + deviceInfo.add_info.params.get(0).value);
        assertEquals("sysid=5f3a9c0d1e2b4a67", deviceInfo.add_info.params.get(1).name + "=" + deviceInfo.add_info.params.get(1).value);
        assertEquals("ts", deviceInfo.add_info.params.get(2).name);
    }

    @Test
    public void productionNeedsTheDeviceKey() throws Exception {
        // With env P the answer stays NOTREADY with an empty mc even after the device key pair is
        // made.
        DeviceRecord scanner = TestHost.register(TestHost.connectScanner("SIM0001"), "P", "Q0VSVA==", null);
        // Registration makes the device key pair as RegisterDeviceTask does; the key store it names is hidden.
        new KeyStoreManager(TestHost.app())
                .createKeyPair(new DeviceManager(TestHost.app()).hashValue(scanner.serialNo, scanner.model), 43200);
        Intent result = shadowOf(info(infoIntent())).getResultIntent();

        assertEquals("NOTREADY", read(RdServiceInfo.class, result.getStringExtra("RD_SERVICE_INFO")).status);
        assertEquals("", read(DeviceInfo.class, result.getStringExtra("DEVICE_INFO")).mc);
    }

    @Test
    public void noScannerIsNotReadyAndLooksForOne() throws Exception {
        Intent result = shadowOf(info(infoIntent())).getResultIntent();

        assertEquals("NOTREADY", read(RdServiceInfo.class, result.getStringExtra("RD_SERVICE_INFO")).status);
        assertEquals("", read(DeviceInfo.class, result.getStringExtra("DEVICE_INFO")).dc);
        // With no registered scanner, INFO also broadcasts FIND_DEVICE.
        assertNotNull(TestHost.lastBroadcast("com.vallanor.mfs100.FIND_DEVICE"));
    }

    @Test
    public void typedRequestAnswersTheResultReceiver() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        Bundle[] received = new Bundle[1];
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received[0] = resultData;
            }
        };
        // With TYPE and KEY_RECEIVER the answer goes to the receiver instead of the result intent,
        // and holds only RD_SERVICE_INFO.
        RDServiceActivity activity = info(infoIntent().putExtra("TYPE", 1).putExtra("KEY_RECEIVER", receiver));

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals("READY", read(RdServiceInfo.class, received[0].getString("RD_SERVICE_INFO")).status);
        assertNull(received[0].getString("DEVICE_INFO"));
    }

    @Test
    public void uncheckedHandsetIsRefusedByAttestationAndShowsTheResult() throws Exception {
        new DeviceManager(TestHost.app()).setDeviceRootedStatus(3);
        RDServiceActivity activity = info(infoIntent());
        // Attestation answers later, so this waits until the result dialog exists.
        TestHost.idleUntil(() -> activity.rootResultDialog != null);

        RootDialog dialog = (RootDialog) ShadowDialog.getLatestDialog();
        // The dialog text is the message for attestation result 10.
        assertEquals(new DeviceManager(TestHost.app()).getSafetyNetMessage(10), dialog.descText.getText().toString());
        // After OK the INFO answer is NOTREADY.
        dialog.okButton.performClick();
        assertEquals("NOTREADY", read(RdServiceInfo.class,
                shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO")).status);
    }
}
