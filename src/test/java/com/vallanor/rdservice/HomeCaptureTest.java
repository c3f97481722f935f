package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The home screen's Capture button: a test capture through the scanner's StartCapture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class HomeCaptureTest {
    /**
     * Rebuilt for every test after reset, so no static state from an earlier test reaches this
     * screen.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        TestHost.reset();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private String capture() throws InterruptedException {
        home.captureButton.performClick();
        // The capture answers off the main thread; the first non-empty status is taken as its
        // answer, success or error.
        assertTrue(TestHost.idleUntil(() -> home.statusText.getText().length() > 0));
        return home.statusText.getText().toString();
    }

    /** A 40x30 binary PGM of vertical ridges, gray 96 and 160: a contrast (standard deviation) of 32. */
    private static String fingerImage() throws Exception {
        File file = File.createTempFile("finger", ".pgm");
        file.deleteOnExit();
        byte[] pixels = new byte[40 * 30];
        // Width 40 is a multiple of 4, so every row starts in step: columns 0-1 are 96 and 2-3 are
        // 160. The mean is 128 and every pixel is 32 from it, so the deviation is 32.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) (i % 4 < 2 ? 96 : 160);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header gives width, height and the largest gray value, then one whitespace
            // before the raw bytes. That is one byte per pixel, since 255 fits a byte.
            out.write("P5 40 30 255\n".getBytes());
            out.write(pixels);
        }
        return file.getPath();
    }

    @Test
    public void captureShowsQualityAndImageOrTheScannersError() throws Exception {
        TestHost.connectScanner("SIM0001");
        assertTrue(TestHost.idleUntil(() -> home.serialNoText.getText().length() > 0));

        // The simulated scanner reads the finger from this property; reset clears it.
        System.setProperty("scanner.finger", fingerImage());
        assertEquals("Capture Success. Quality: 50", capture());
        assertTrue(TestHost.idleUntil(() -> home.fingerImage.getDrawable() instanceof BitmapDrawable));
        Bitmap image = ((BitmapDrawable) home.fingerImage.getDrawable()).getBitmap();
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());

        // a finger the scanner cannot read ends the capture at once with its error
        File smudge = File.createTempFile("smudge", ".pgm");
        // createTempFile leaves the file empty, so there is no header for the scanner to read.
        smudge.deleteOnExit();
        System.setProperty("scanner.finger", smudge.getPath());
        assertEquals("Error Code: -1307, Error Desc: Capture failed: finger image not readable", capture());
    }

    @Test
    public void captureWithoutScannerSaysItIsNotConnected() throws Exception {
        // No scanner was connected in this test, so the capture stops at the screen's own message.
        assertEquals("Device not connected", capture());
    }
}
