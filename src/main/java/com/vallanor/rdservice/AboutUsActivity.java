/*
 * Shows the about-us screen and turns taps on its phone, email and back views into a dial intent,
 * a mailto view intent or a back press. Both onCreate and onConfigurationChanged inflate the
 * layout, but click listeners are attached only by initViews. initViews first runs from
 * onPermissionsGranted, which then sets viewsReady, and after that each later layout reload
 * rewires the fresh views.
 */
package com.vallanor.rdservice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.permission.BasePermissionActivity;

public class AboutUsActivity extends BasePermissionActivity implements View.OnClickListener {
    public ImageView backButton;
    public TextView phoneButton, emailButton;
    /**
     * Stays false until the first permission grant, so the first onCreate leaves the views without
     * listeners until onPermissionsGranted wires them.
     */
    public boolean viewsReady = false;

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View view) {
        try {
            // One listener serves all three views and picks the action by view id; any exception
            // from starting an intent, such as no app to handle it, is swallowed here.
            switch (view.getId()) {
                case R.id.tvPhone:
                    startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + "00000000000")));
                    break;
                case R.id.tvEmail:
                    try {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                            // The body parameter is appended empty, so only the recipient and
                            // subject reach the mail app.
                            String uriText = "mailto:support@rdservice.example?subject=" + "VallanorRDService" + "&body=" + "";
                            Uri uri = Uri.parse(uriText);
                            emailIntent.setData(uri);
                            startActivity(emailIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                    }
                    break;
                case R.id.imgBack:
                    onBackPressed();
                    break;

                default:
                    break;
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating creates new view objects without listeners, so initViews must run again to
        // wire them.
        setContentView(R.layout.acitivity_aboutus);
        if (viewsReady)
            initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_aboutus);
        if (viewsReady)
            initViews();

    }

    /**
     * Each lookup and wiring step shares one try, so a missing view stops the wiring of any views
     * after it.
     */
    public final void initViews() {
        try {
            backButton = findViewById(R.id.imgBack);
            phoneButton = findViewById(R.id.tvPhone);
            emailButton = findViewById(R.id.tvEmail);
            backButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);
            emailButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        try {
            initViews();
        } catch (Exception ignored) {
        }
        // Set even if initViews threw, so later configuration changes will still try to wire the
        // views.
        viewsReady = true;
    }

}
