/*
 * Full-screen dialog holding proxy controls: an on/off switch, host, port, user name and password
 * fields, and OK, clear and test buttons. onCreate inflates dialog_proxy_setting, stretches the
 * window to the default display size and publishes the widgets through public fields. Callers can
 * read and wire these fields only after the dialog has been shown.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.vallanor.rdservice.R;

public class ProxySettingDialog extends Dialog {
    public Button okButton;
    public Button clearButton;
    public Button testProxyButton;
    public EditText proxyIpEdit;
    public EditText proxyPasswordEdit;
    public EditText proxyPortEdit;
    public Switch proxySwitch;

    public EditText userNameEdit;
    public ImageView backgroundImage;

    public ProxySettingDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutParams layoutParams;
        Display display;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_proxy_setting);
        // The back key closes this dialog without any button press, so none of the button handlers
        // may run before it disappears.
        setCancelable(true);
        layoutParams = new LayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            // Keeps the window's existing attributes, so only width and height change below; if
            // copying fails, the defaults of a new LayoutParams are applied instead.
            layoutParams.copyFrom(this.getWindow().getAttributes());
        } catch (Exception e) {

        }
        Point point = new Point();
        display = windowManager.getDefaultDisplay();
        // Fills point with the display size in pixels, for example 1080 by 2160, which then
        // becomes the window's width and height.
        display.getSize(point);
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.okButton = (Button) findViewById(R.id.btnOk);
        this.clearButton = (Button) findViewById(R.id.btnClear);
        this.testProxyButton = (Button) findViewById(R.id.btnTestProxy);
        // The view under cbProxy is cast to Switch; any other widget type there would throw
        // ClassCastException from onCreate.
        this.proxySwitch = (Switch) findViewById(R.id.cbProxy);
        this.proxyIpEdit = (EditText) findViewById(R.id.edtProxyIp);
        this.proxyPortEdit = (EditText) findViewById(R.id.edtproxyPort);
        this.userNameEdit = (EditText) findViewById(R.id.edtUserName);
        this.proxyPasswordEdit = (EditText) findViewById(R.id.edtProxyPassword);
        LinearLayout llDialog = (LinearLayout) findViewById(R.id.lldialog);
        this.backgroundImage = (ImageView) findViewById(R.id.imgBack);
    }
}
