/*
 * Full-screen dialog from dialog_time_sync whose only exposed control is an OK button. Its
 * onCreate copies the current window attributes, overrides width and height with the default
 * display size in pixels and clears the window background, so the layout alone defines what is
 * visible.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.vallanor.rdservice.R;

// Time sync dialog
public class TimeSyncDialog extends Dialog {
    // OK button
    public Button okButton;

    public TimeSyncDialog(Context context) {
        super(context);
    }

    // On Create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time_sync);
        layoutParams = new LayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        Point point = new Point();
        display = windowManager.getDefaultDisplay();
        // Writes the display size into point; a 1080 by 1920 display gives a 1080 by 1920 window.
        display.getSize(point);
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Assigned only in onCreate, so callers attach a click handler after show(); the dialog
        // still closes on the back key.
        this.okButton = (Button) findViewById(R.id.btnOk);
    }
}
