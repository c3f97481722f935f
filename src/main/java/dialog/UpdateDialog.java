/*
 * Full-screen dialog from dialog_update that exposes title and description texts plus cancel and
 * update buttons for the caller to fill in and wire. onCreate keeps the window's existing
 * attributes, widens them to the default display size and clears the background before it looks up
 * the views.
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
import android.widget.TextView;

import com.vallanor.rdservice.R;

public class UpdateDialog extends Dialog {
    public TextView descText;
    public Button cancelButton;
    public Button updateButton;
    public TextView titleText;

    public UpdateDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature request made after content has
        // been added is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        layoutParams = new LayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        // Exceptions from sizing or lookups are caught here, so a failure partway leaves the later
        // fields null; for example, a ClassCastException at tvDesc leaves descText, cancelButton
        // and updateButton unset.
        try {
            Point point = new Point();
            display = windowManager.getDefaultDisplay();
            display.getSize(point);
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            getWindow().setAttributes(layoutParams);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.titleText = (TextView) findViewById(R.id.tvTitle);
            this.descText = (TextView) findViewById(R.id.tvDesc);
            this.cancelButton = (Button) findViewById(R.id.btnCancel);
            this.updateButton = (Button) findViewById(R.id.btnUpdate);
        } catch (Exception e) {

        }
    }
}
