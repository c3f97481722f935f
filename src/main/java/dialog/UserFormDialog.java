/*
 * Non-cancelable full-screen form from dialog_user_form that collects full name, contact, email
 * and application text, with OK and cancel buttons. onCreate inflates the layout, sizes the window
 * to the default display with a transparent background and publishes each input through a public
 * field. Callers read the entered values and attach button handlers only after the dialog has been
 * shown.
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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vallanor.rdservice.R;

public class UserFormDialog extends Dialog {
    public Button okButton;

    public Button cancelButton;
    public EditText fullNameEdit;

    public EditText contactEdit;

    public EditText emailEdit;
    public EditText applicationEdit;

    public UserFormDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_form);
        // With cancelling disabled, neither the back key nor an outside tap closes the form; the
        // caller's OK or cancel handler must call dismiss.
        setCancelable(false);
        layoutParams = new WindowManager.LayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            // Copying first keeps the window's other attributes; if it fails, the untouched new
            // LayoutParams is applied instead.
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
        this.cancelButton = (Button) findViewById(R.id.btnCancel);
        this.fullNameEdit = (EditText) findViewById(R.id.edtFullName);
        this.contactEdit = (EditText) findViewById(R.id.edtContact);
        this.emailEdit = (EditText) findViewById(R.id.edtEmail);
        this.applicationEdit = (EditText) findViewById(R.id.edtApplication);
        LinearLayout llDialog = (LinearLayout) findViewById(R.id.lldialog);
    }
}
