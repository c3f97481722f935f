/*
 * Full-screen dialog from dialog_root showing an OK button, a description text and a status image,
 * all left for the caller to fill in or wire. onCreate inflates the layout, copies the window
 * attributes, sets width and height to the display size and makes the window background
 * transparent before it looks up the views.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.vallanor.rdservice.R;

// root status dialog
public class RootDialog extends Dialog {
    /**
     * Null until onCreate runs on first show; descText and statusImage follow the same rule, so
     * set them up only after show().
     */
    public Button okButton;
    public TextView descText;
    public ImageView statusImage;

    public RootDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        // Called before setContentView because Android refuses feature requests once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_root);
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
        this.statusImage = (ImageView) findViewById(R.id.imgStatus);
    }
}
