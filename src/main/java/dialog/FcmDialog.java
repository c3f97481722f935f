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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallanor.rdservice.R;

public class FcmDialog extends Dialog {
    // ok button
    public Button okButton;
    //cancel button
    public Button cancelButton;
    // desc text
    public TextView descText;

    // Constructor
    public FcmDialog(Context context) {
        // The public view fields stay null until onCreate runs on the first show.
        super(context);
    }

    // on Create callback
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog is made as large as the default display, so its layout decides where the
        // visible card sits within a full-screen transparent window.
        LayoutParams layoutParams;
        Display display;
        // Must precede requestWindowFeature, which only works before setContentView.
        super.onCreate(savedInstanceState);
        // requestWindo feature No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set content view
        setContentView(R.layout.dialog_fcm);
        // set cancelable to false
        setCancelable(false);
        // create layout parameters
        layoutParams = new LayoutParams();
        // get window manager
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // try
        try {
            // copy parameters
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        // create new point
        Point point = new Point();
        // get default dispay
        display = windowManager.getDefaultDisplay();
        // get size
        display.getSize(point);
        // set width
        layoutParams.width = point.x;
        // set height
        layoutParams.height = point.y;
        // set Attribute
        getWindow().setAttributes(layoutParams);
        // set background drawable
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // get Ok button
        this.okButton = (Button) findViewById(R.id.btnOk);
        // get cancel button
        this.cancelButton = (Button) findViewById(R.id.btnCancel);
        // get description textview
        this.descText = (TextView) findViewById(R.id.tvDesc);
        // get ImageView
        ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
        // get Dialog view
        LinearLayout llDialog = (LinearLayout) findViewById(R.id.lldialog);
    }
}
