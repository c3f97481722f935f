package com.vallanor.rdservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import dialog.FcmDialog;

/**
 * Shows the server's notice from the "SERVICO" extra ({message, link}); OK opens the link and
 * closes the screen.
 */
public class ServicoActivity extends AppCompatActivity {
    public FcmDialog noticeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the extra is missing, servico[0] throws after show(). The catch then leaves the
            // dialog up with no text and no OK handler.
            final String[] servico = getIntent().getStringArrayExtra("SERVICO");
            noticeDialog = new FcmDialog(this);
            noticeDialog.show();
            noticeDialog.descText.setText(servico[0]);
            noticeDialog.cancelButton.setVisibility(View.GONE);
            noticeDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        noticeDialog.dismiss();
                        // A second entry is needed for the link. Without one this throws inside
                        // the try and only the link is skipped.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(servico[1])));
                    } catch (Exception ignored) {
                    }
                    // Runs even when the link cannot be opened, so OK always closes the screen.
                    finish();
                }
            });
        } catch (Exception ignored) {
        }
    }
}
