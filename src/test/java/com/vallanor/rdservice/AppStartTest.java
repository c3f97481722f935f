package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does: HomeActivity with its permissions granted. Prints the texts
 * the home screen shows and saves a PNG of it (system property "home.png", default target/home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void homeScreenShowsVersionAndLocalUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these up front lets the home screen open without stopping to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("ManagementClient", 0).edit().putString("DiscoverStrPort", "11100").apply();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs what the screen posted during setup, so its texts are filled in before they are
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals("Ver : 1.0.4", home.versionText.getText().toString());
        assertEquals("http://127.0.0.1:11100", home.urlText.getText().toString());

        View root = home.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Home screen:\n" + texts);
        assertTrue(texts.toString().contains("Ver : 1.0.4"));

        // The bitmap takes the laid-out size of the decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("home.png", "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /**
     * Collects non-empty texts depth first; a hidden group is skipped with all its children, even
     * those marked visible.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
