/*
 * Dialog that shows the open-settings layout without a title bar and stretches its window to the
 * display's full width and height over a transparent background. It exposes its two buttons so the
 * caller can attach listeners.
 */
package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.vallanor.rdservice.R;

public class SettingsDialog extends Dialog {
    /**
     * Null until onCreate runs, which happens during the first show(), and they stay null if the
     * layout lookup throws.
     */
    public Button okButton, cancelButton;

    public SettingsDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.opensetting_dialog);
        try {
            // The existing window attributes are copied first so that only width and height
            // change; if the copy fails, the default params are used.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                layoutParams.copyFrom(this.getWindow().getAttributes());
            } catch (Exception ignored) {}
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            layoutParams.width = size.x;
            layoutParams.height = size.y;
            getWindow().setAttributes(layoutParams);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            okButton = findViewById(R.id.btnOk);
            cancelButton = findViewById(R.id.btnCancel);
        } catch (Exception ignored) {}
    }

}
