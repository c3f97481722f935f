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
import android.widget.TextView;

import com.vallanor.rdservice.R;

// expire dialog
public class ExpireDialog extends Dialog {
    // OK button
    public Button okButton;

    // constructor
    public ExpireDialog(Context context) {
        // The OK button field stays null until onCreate has run, so callers must show the dialog
        // before using it.
        super(context);
    }

    // onCreate callback
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        // Runs first so the window exists before features and content are set.
        super.onCreate(savedInstanceState);
        // request Window feature No Title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set content View
        setContentView(R.layout.dialog_expire);
        // set cancelable to false
        setCancelable(false);
        // create Layout parameters
        layoutParams = new WindowManager.LayoutParams();
        // get Window manager
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // If copying fails, the default attributes are kept and the size below is still applied.
        try {
            // copy Layout Parameters
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        // Any failure from here on is swallowed, which can leave okButton null while the dialog
        // still shows.
        try {
            // create new point
            Point point = new Point();
            // get default display
            display = windowManager.getDefaultDisplay();
            // get device width and height
            display.getSize(point);
            // set width
            layoutParams.width = point.x;
            // set height
            layoutParams.height = point.y;
            // set layout parameters
            getWindow().setAttributes(layoutParams);
            // A transparent window background lets the layout supply its own look and rounded
            // corners.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // get OK button view
            this.okButton = (Button) findViewById(R.id.btnOk);
            // get Description id view
            TextView tvDesc = (TextView) findViewById(R.id.tvDesc);

        } catch (Exception e) {

        }
    }
}
