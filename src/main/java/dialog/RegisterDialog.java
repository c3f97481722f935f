/*
 * Full-screen dialog from dialog_register that exposes OK and cancel buttons for callers to wire
 * up after showing it. No setCancelable call is made, so the default Dialog behaviour applies and
 * the back key can close it.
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

public class RegisterDialog extends Dialog {
    public Button okButton;
    public Button cancelButton;

    public RegisterDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_register);
        layoutParams = new LayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        // Any exception from sizing or view lookup is caught here, which leaves later fields such
        // as cancelButton null, so callers should check them before use.
        try {
            Point point = new Point();
            display = windowManager.getDefaultDisplay();
            display.getSize(point);
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            getWindow().setAttributes(layoutParams);
            // Transparent so that only the layout's own drawing shows, without the default dialog
            // frame behind it.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.okButton = (Button) findViewById(R.id.btnOk);
            this.cancelButton = (Button) findViewById(R.id.btnCancel);
        } catch (Exception e) {

        }
    }
}
