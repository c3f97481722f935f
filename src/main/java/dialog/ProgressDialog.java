/*
 * Shows a non-cancelable, full-screen dialog built from the dialog_progress layout and exposes its
 * message view for callers to fill in. The window is sized to the default display and given a
 * transparent background in onCreate, which runs when the dialog is first shown, so messageText is
 * null until then.
 */
package dialog;

import android.app.Activity;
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
import android.widget.TextView;

import com.vallanor.rdservice.R;

public class ProgressDialog extends Dialog {
    /**
     * Set at the end of onCreate; it stays null if any earlier step throws, because the outer
     * catch ends onCreate without rethrowing.
     */
    public TextView messageText;

    public ProgressDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        try {
            // Must come before setContentView, because Android rejects a window feature request
            // once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_progress);
            setCancelable(false);
            layoutParams = new WindowManager.LayoutParams();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                layoutParams.copyFrom(this.getWindow().getAttributes());
            } catch (Exception e) {

            }
            Point point = new Point();
            display = windowManager.getDefaultDisplay();
            display.getSize(point);
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            getWindow().setAttributes(layoutParams);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.messageText = (TextView) findViewById(R.id.tvMessage);
        } catch (Exception e) {

        }
    }
}
