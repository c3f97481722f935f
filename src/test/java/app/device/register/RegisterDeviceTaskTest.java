package app.device.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.vallanor.rdservice.RDSUpdateActivity;
import com.vallanor.rdservice.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import app.response.AppConfig;
import model.DeviceRecord;

/** RegisterDeviceTask's exits before the server, its follow-ups after a reply, and its update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class RegisterDeviceTaskTest {
    /**
     * The two actions these tests run the task with. Both pass the same early checks.
     */
    private static final String REGISTER = "903bZH1S42mMgxyNqs/hTA==", REINIT = "BNnpj5py/fbWZ9hApRRgaw==";
    private static final String UPDATE = "com.vallanor.rdservice.device.UPDATE", KEY_LOG = "com.vallanor.keystore.LOG";

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /** Executes the task as its callers do and lets onPostExecute run; gives doInBackground's result. */
    private static String run(RegisterDeviceTask task) throws Exception {
        // Clears earlier broadcasts, so lastBroadcast sees only this run's.
        shadowOf(TestHost.app()).clearBroadcastIntents();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // get() waits only for doInBackground. onPostExecute is posted to the main looper, so the
        // looper is idled next.
        String result = (String) task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Every exit stops the service and sends the UPDATE broadcast.
        assertFalse(new DeviceManager(TestHost.app()).isServiceStarted());
        assertNotNull(TestHost.lastBroadcast(UPDATE));
        return result;
    }

    @Test
    public void earlyExitsGiveTheirCodesTextsAndFlags() throws Exception {
        // With true the result is also shown as a toast. With false, no toast appears.
        RegisterDeviceTask task = new RegisterDeviceTask(TestHost.app(), REGISTER, true);
        assertEquals("Device not connected", run(task));
        assertEquals(518, task.resultCode);
        assertTrue(ShadowToast.showedToast("Device not connected"));

        TestHost.connectScanner("SIM300001");
        DatabaseHelper db = new DatabaseHelper(TestHost.app());
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network stops the task at the connectivity check with 500. The
        // network is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        task = new RegisterDeviceTask(TestHost.app(), REINIT, false);
        assertEquals("Error: Internet not available", run(task));
        assertEquals(500, task.resultCode);
        assertFalse(ShadowToast.showedToast("Error: Internet not available"));
        // Without its dialog the task leaves the scanner marked initialized.
        assertNotNull(db.getInitializedScanner());

        shadowOf(cm).setActiveNetworkInfo(network);
        task = new RegisterDeviceTask(TestHost.app(), REGISTER, true);
        // The stand-in scanner's make is not the one the task takes: it stops before any key work.
        assertEquals("Invalid Data", run(task));
        assertEquals(1503, task.resultCode);
        assertTrue(ShadowToast.showedToast("Invalid Data"));
        assertNull(TestHost.lastBroadcast(KEY_LOG));
        assertNull(db.getInitializedScanner());
    }

    @Test
    public void repliesLeadToTheirFollowUps() throws Exception {
        DeviceRecord scanner = TestHost.connectScanner("SIM300002");
        // Connecting the scanner runs its init flow. The activity that flow starts is drained
        // next, so later getNextStartedActivity calls see only the task's.
        assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Init Success")));
        shadowOf(TestHost.app()).getNextStartedActivity();
        RegisterDeviceTask task = new RegisterDeviceTask(TestHost.app(), REINIT, true);
        // Fields are set directly so onPostExecute can be driven without doInBackground.
        task.device = scanner;
        task.resultCode = 514;
        // A newer service version from the server also opens the store page.
        task.cachedRdsVersion = "1.0.10";
        // With code 514 this reply starts an activity with the action below, then the store page
        // for the newer version.
        task.onPostExecute("Please sync date time");
        assertEquals("C3Ldvz3T8bdpR74h3Brbog==", shadowOf(TestHost.app()).getNextStartedActivity().getAction());
        assertEquals("market://details?id=com.vallanor.rdservice", shadowOf(TestHost.app()).getNextStartedActivity().getDataString());

        // A changed key validity logs the failed key generation, drops the key and retries after 5 s.
        task.keyGenRequested = task.keyGenFailed = true;
        task.resultCode = 401;
        task.onPostExecute("key Validity Changed.");
        // The log holds make, model, level and serial number, then an empty field, "KG", "515" and
        // the message.
        assertArrayEquals(new String[]{scanner.make, scanner.model, scanner.level, scanner.serialNo, "", "KG", "515",
                "Key Generate Failed"}, TestHost.lastBroadcast(KEY_LOG).getStringArrayExtra("KeyStore_LOG"));
        // The retry counter is 2 after this reply.
        assertEquals(2, DeviceManager.registerRetryCount);
        assertFalse(ShadowToast.showedToast("Please wait for a moment..."));
        // The retry is delayed, so its toast appears only after 5 s of looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("Please wait for a moment..."));
        // The retried run ends with Invalid Data, like the early exit.
        assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Invalid Data")));

        // The third change in a row retries no more.
        DeviceManager.registerRetryCount = 3;
        int toasts = ShadowToast.shownToastCount();
        task.onPostExecute("key Validity Changed.");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void checkUpdateAvailableStartsUpdateScreenForNewerVersionOnly() {
        RegisterDeviceTask task = new RegisterDeviceTask(TestHost.app(), REINIT, true);
        task.sysConfig = new AppConfig();
        task.sysConfig.rdAppForceUpd = "1";
        // 1.0.10 counts as newer than 1.0.4 while these do not, so version parts compare as
        // numbers, not text.
        for (String notNewer : new String[]{"1.0.4", "1.0.3", "0.9.12"}) {
            task.sysConfig.rdAppVer = notNewer;
            task.checkUpdateAvailable();
            assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        }
        task.sysConfig.rdAppVer = "1.0.10";
        task.checkUpdateAvailable();
        Intent update = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(RDSUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The extras carry the force flag and the server version unchanged.
        assertEquals("1", update.getStringExtra("rdsIsForceUpdate"));
        assertEquals("1.0.10", update.getStringExtra("rdsServerVersion"));
    }
}
