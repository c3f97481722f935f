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
import android.widget.Spinner;

import com.vallanor.rdservice.R;

// dialog to Change configured Env
public class EnvChangeDialog extends Dialog {
    // used to Select Environment
    public Spinner envSpinner;
    // Ok button
    public Button okButton;
    // cancel button
    public Button cancelButton;

    // constructor
    public EnvChangeDialog(Context context) {
        // Uses the theme of the given context; onCreate runs later, when the dialog is first
        // shown.
        super(context);
    }

    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        // Must run before requestWindowFeature and setContentView below, since window features can
        // only be requested before content is set.
        super.onCreate(savedInstanceState);
        // request Window feature
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set contentView
        setContentView(R.layout.dialog_env_change);
        // set to not cancelable
        setCancelable(false);
        // create layout paramerts
        layoutParams = new WindowManager.LayoutParams();
        // get Window Manager
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // A failed copy leaves default attributes, so the width and height set below still apply
        // on their own.
        try {
            // copy Layout parameters
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        // Create Point
        Point point = new Point();
        // get defaultd display
        display = windowManager.getDefaultDisplay();
        // get size
        display.getSize(point);
        // set width
        layoutParams.width = point.x;
        // set heigth
        layoutParams.height = point.y;
        // set layout paramerts
        getWindow().setAttributes(layoutParams);
        // The transparent background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // get view of Ok, Cancel , environment spinner
        okButton = (Button) findViewById(R.id.btnOk);
        // These lookups return null if the layout lacks the id, so callers must check before
        // attaching listeners.
        this.cancelButton = (Button) findViewById(R.id.btnCancel);
        this.envSpinner = (Spinner) findViewById(R.id.spin_env);
    }
}
