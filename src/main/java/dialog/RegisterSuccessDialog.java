/*
 * Full-screen dialog from dialog_register_success with a single OK button, keeping the default
 * cancelable behaviour. The button field is filled in onCreate, which runs on first show, so a
 * click handler can be set only after that.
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

public class RegisterSuccessDialog extends Dialog {
    public Button okButton;

    public RegisterSuccessDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_register_success);
        layoutParams = new LayoutParams();
        // The display size is read through the window manager service of the dialog's own context.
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
        // Applies the copied attributes with width and height replaced by the display size, for
        // example 720 by 1280.
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.okButton = (Button) findViewById(R.id.btnOk);
    }
}
