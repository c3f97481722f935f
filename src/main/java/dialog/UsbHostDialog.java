/*
 * Full-screen dialog from dialog_usb_host with a description text and an OK button that closes it.
 * onCreate sizes the window to the default display, clears its background, looks up both views and
 * installs a click handler on OK that dismisses the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.vallanor.rdservice.R;

public class UsbHostDialog extends Dialog {
    public Button okButton;
    /**
     * Null until onCreate runs, so callers set its text after show().
     */
    public TextView descText;

    public UsbHostDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_usb_host);
        layoutParams = new LayoutParams();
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
        this.okButton = (Button) findViewById(R.id.btnOk);
        this.descText = (TextView) findViewById(R.id.tvDesc);
        // A view keeps only one click listener, so a caller that sets its own handler on okButton
        // after show() replaces this dismiss action.
        this.okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // An exception thrown while dismissing is caught here and not passed on to the
                    // click dispatch.
                    dismiss();
                } catch (Exception e) {

                }
            }
        });
    }
}
