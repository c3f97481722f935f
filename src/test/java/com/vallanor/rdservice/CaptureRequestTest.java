package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import check.RootDetector;
import request.PidData;

/** The CAPTURE intent a client app sends with PID_OPTIONS: the capture screen, then PID_DATA. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class CaptureRequestTest {
    /**
     * %s takes a Demo element after Opts; the two positions are asked for left index first, then
     * right.
     */
    static final String OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\" format=\"0\" pidVer=\"2.0\""
            + " timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_INDEX\" env=\"S\"/>%s</PidOptions>";

    @Before
    public void setUp() {
        TestHost.reset();
    }

    private static RDServiceActivity capture(Intent intent, String demo) {
        // The capture action a client app sends, with the filled-in options in PID_OPTIONS.
        return Robolectric.buildActivity(RDServiceActivity.class, intent.setAction("in.gov.uidai.rdservice.fp.CAPTURE")
                .putExtra("PID_OPTIONS", String.format(OPTIONS, demo))).setup().get();
    }

    /** The Pid XML in Data: after the 19-byte ts, AES-GCM under the session key (IV and AAD from ts). */
    private static String pidXml(PidData pid, byte[] sessionKey) throws Exception {
        // Data is 19 bytes of ts, then the ciphertext with its 16-byte tag; the IV is ts bytes 7
        // to 18, the AAD bytes 3 to 18.
        byte[] block = Base64.decode(pid.data.value, Base64.DEFAULT), ts = Arrays.copyOf(block, 19);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, ts, 7, 12));
        gcm.updateAAD(ts, 3, 16);
        // doFinal checks the tag and throws if the key, IV or AAD differ, so a wrong session key
        // fails here.
        return new String(gcm.doFinal(block, 19, block.length - 19), StandardCharsets.UTF_8);
    }

    private static PidData pidData(RDServiceActivity activity) throws Exception {
        return new Persister().read(PidData.class, shadowOf(activity).getResultIntent().getStringExtra("PID_DATA"));
    }

    /** Captures both fingers with the test image on the scanner and gives the returned PID data. */
    private PidData capturedPid(String demo) throws Exception {
        // This property points the scanner at the test image.
        System.setProperty("scanner.finger", getClass().getResource("/finger.pgm").getPath());
        RDServiceActivity activity = capture(new Intent(), demo);
        // The button shows once the first finger is taken; pressing it takes the second.
        TestHost.idleUntil(() -> activity.nextCaptureButton.getVisibility() == View.VISIBLE);
        activity.nextCaptureButton.performClick();
        assertTrue(TestHost.idleUntil(activity::isFinishing));
        return pidData(activity);
    }

    @Test
    public void twoFingersAreCapturedOneAfterTheOther() throws Exception {
        // The public half given to register is the key the session key is sealed with, so the
        // private half can open it below.
        KeyPair uidai = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==",
                Base64.encodeToString(uidai.getPublic().getEncoded(), Base64.NO_WRAP));
        System.setProperty("scanner.finger", getClass().getResource("/finger.pgm").getPath());
        RDServiceActivity activity = capture(new Intent(), "");

        assertTrue(TestHost.idleUntil(() -> activity.nextCaptureButton.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
        // After the left index is taken, the screen asks for the right one.
        assertEquals("Place right index finger on scanner", activity.statusView.getText().toString());
        assertEquals(View.VISIBLE, activity.rightIndexImage.getVisibility());
        assertEquals(View.GONE, activity.leftIndexImage.getVisibility());
        assertTrue(RDServiceActivity.capturing);
        activity.nextCaptureButton.performClick();
        assertTrue(TestHost.idleUntil(activity::isFinishing));

        PidData pid = pidData(activity);
        // errCode 0, two fingers, fType 0 and a score of 100 for each finger.
        assertEquals("0 2 0 100,100", String.join(" ", pid.resp.errCode, pid.resp.fCount, pid.resp.fType, pid.resp.qScore));
        // dc ends in the lowercased serial; mc is the certificate passed to register.
        assertEquals("0d1c2e3f-sim0001 Q0VSVA==", pid.deviceInfo.dc + " " + pid.deviceInfo.mc);
        assertEquals("X", pid.data.type);
        // The session key is sealed with the stage UIDAI key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, uidai.getPrivate());
        String xml = pidXml(pid, rsa.doFinal(Base64.decode(pid.skey.value, Base64.DEFAULT)));
        // The Bio elements follow the order posh names them in, left index before right.
        assertTrue(xml, xml.matches("<Pid ts=\"[^\"]+\" ver=\"2.0\"><Bios><Bio type=\"FMR\" posh=\"LEFT_INDEX\">[^<]+</Bio>"
                + "<Bio type=\"FMR\" posh=\"RIGHT_INDEX\">[^<]+</Bio></Bios></Pid>"));
        assertTrue(pid.hmac.length() > 0);
    }

    @Test
    public void demoAndItsOtpGoIntoThePid() throws Exception {
        // With no key given to register, skey holds the session key itself, as the decoding below
        // relies on.
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        PidData pid = capturedPid("<Demo lang=\"06\"><Pi name=\"Asha Rao\" gender=\"F\"/><Pv otp=\"123456\"/></Demo>");
        assertEquals("0", pid.resp.errCode);
        String xml = pidXml(pid, Base64.decode(pid.skey.value, Base64.DEFAULT));
        // Pi stays inside Demo, while the Pv holding the OTP is placed after Bios.
        assertTrue(xml, xml.matches("<Pid [^>]+><Demo lang=\"06\"><Pi name=\"Asha Rao\" gender=\"F\"/></Demo>"
                + "<Bios>.+</Bios><Pv otp=\"123456\"/></Pid>"));
    }

    @Test
    public void uncheckedHandsetIsRefusedByAttestation() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        // With this status the handset goes through attestation, which fails here and answers
        // errCode 10.
        new DeviceManager(TestHost.app()).setDeviceRootedStatus(3);
        RDServiceActivity activity = capture(new Intent(), "");
        assertTrue(TestHost.idleUntil(activity::isFinishing));

        PidData pid = pidData(activity);
        assertEquals("10", pid.resp.errCode);
        assertTrue(pid.resp.errInfo.startsWith("SafetyNet request failed"));
    }

    @Test
    public void testKeysBuildIsFoundRootedOnTheHandset() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        new DeviceManager(TestHost.app()).setDeviceRootedStatus(3);
        // test-keys in the build tags is caught by the root check, and its own code and message go
        // into Resp instead of the attestation failure.
        ShadowBuild.setTags("test-keys");
        PidData pid = pidData(capture(new Intent(), ""));
        assertEquals(RootDetector.TEST_KEYS + " " + RootDetector.getInstance().messageFor(RootDetector.TEST_KEYS),
                pid.resp.errCode + " " + pid.resp.errInfo);
    }

    @Test
    public void backWhileCapturingStopsTheCapture() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        RDServiceActivity activity = capture(new Intent(), "");
        // Waits until a capture is under way, so back is pressed during it and answers 730.
        assertTrue(TestHost.idleUntil(() -> RDServiceActivity.capturing));

        activity.onBackPressed();

        assertTrue(TestHost.idleUntil(activity::isFinishing));
        assertEquals("730", pidData(activity).resp.errCode);
    }

    @Test
    public void backWhileNotCapturingEndsTheSession() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        System.clearProperty("scanner.serial");
        int[] received = {-1};
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received[0] = resultCode;
            }
        };
        RDServiceActivity activity = capture(new Intent().putExtra("TYPE", 1).putExtra("KEY_RECEIVER", receiver), "");
        assertTrue(activity.progressDialogShown);

        activity.onBackPressed();

        // Back outside a capture sends result code 0 to the receiver; received starts at -1 so a
        // missing call fails.
        assertEquals(0, received[0]);
    }

    @Test
    public void scannerWithoutItsOwnSystemConfigUsesTheFirstOne() throws Exception {
        TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        // The scanner's row and device config move to id 2; the system config stays at id 1.
        DatabaseHelper.writeDatabase.execSQL("UPDATE TblScannerInfo SET Id = 2");
        DatabaseHelper.writeDatabase.execSQL("UPDATE TblDeviceConfig SET Id = 2");
        PidData pid = capturedPid("");
        // dpId still comes from the system config at id 1.
        assertEquals("0 VALLANOR.SIM", pid.resp.errCode + " " + pid.deviceInfo.dpId);
    }

    @Test
    public void stopBeforePermissionsAreGrantedDoesNotCrash() {
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // stop() right after setup runs onStop while the permission request is still open; _ready
        // stays false.
        RDServiceActivity activity = Robolectric.buildActivity(RDServiceActivity.class, new Intent()).setup().stop().get();
        assertFalse(activity._ready);
    }
}
