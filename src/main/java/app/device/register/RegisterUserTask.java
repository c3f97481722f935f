/*
 * Sends one user-info record to the management server in the background and reports the server's
 * error text. onPreExecute creates the serializer, doInBackground stamps the record with a
 * timestamp and serializes it to XML. It then sends it with the same request-key scheme as device
 * registration, and onPostExecute logs and toasts any non-empty message. An empty string means
 * success, so onPostExecute then does nothing.
 */
package app.device.register;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.StringWriter;

import app.device.CipherHelper;
import app.device.DeviceManager;
import app.device.ToastUtil;

import app.common.ErrorMessages;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import app.evdador.UserInfo;
import app.response.UserResponse;

public class RegisterUserTask extends AsyncTask {
    public String mode;
    public Context context;
    public DeviceManager prefs;
    public UserInfo request;
    public CipherHelper helper;
    public boolean showProgress;
    public Serializer serializer = null;

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.serializer = new Persister();
        // The fixed mode value selects the user-registration wording; any other mode gets the
        // generic wait message.
        if (this.mode.equalsIgnoreCase("7cBbNCt/Dms=")) {
            this.showToast("registering user info.\nPlease do not disconnect device.", this.showProgress);
        } else {
            this.showToast("Please wait for a moment...", this.showProgress);
        }

    }

    public RegisterUserTask(Context context, String mode, boolean showProgress, UserInfo request) {
        this.context = context;
        this.prefs = new DeviceManager(context);
        this.mode = mode;
        this.request = request;
        this.helper = new CipherHelper();
        this.showProgress = showProgress;
    }

    @Override
    public Object doInBackground(Object[] param) {
        try {
            this.prefs.setServiceStarted(true);
            // A null record is reported as not connected without contacting the server.
            if (this.request == null) {
                return "Device not connected";
            } else {
                // The timestamp pattern comes through the cipher helper; the formatted time is
                // written into the record and also passed to sendServiceRequest.
                String timestampFormat = this.helper.encrypt("NYypcW6cNl6LBZb1gvetkeQP+lFYqj+8");
                this.request.Ts = this.prefs.formatDate(timestampFormat);
                StringWriter writer = new StringWriter();
                this.serializer.write(this.request, writer);
                String xmlData = writer.toString();
                // The request key is the encrypted environment key followed by the encrypted mode.
                String key = this.helper.encrypt(this.prefs.getEnvironmentKey()) + this.helper.encrypt(this.mode);
                String[] responseError = new String[1];
                // The reply body or error text arrives in responseError[0]; a non-zero code
                // returns that text directly.
                int code = this.prefs.sendServiceRequest(true, this.request.Id, this.request.Ts, key, xmlData, 90000L, responseError, 20000);
                if (code != 0) {
                    return responseError[0];
                } else {
                    String response = responseError[0];
                    if (response.length() > 0) {
                        UserResponse registerResponse = this.serializer.read(UserResponse.class, response);
                        if (registerResponse != null) {
                            String errorCode = registerResponse.err;
                            String errorMsg = registerResponse.info;
                            // A missing or "0" err is success and returns the empty string;
                            // otherwise err "12" with info "bad" gives "12 :: bad".
                            if (errorCode == null || errorCode.equals("0")) {
                                return "";
                            }

                            errorMsg = errorCode + " :: " + errorMsg;
                            return errorMsg;
                        }
                    }

                    // An empty body or a null parsed reply gives the generic message 999.
                    return ErrorMessages.getMessage(999);
                }
            }
        } catch (Exception e) {
            this.prefs.writeErrorLog("Error while get register details :: " + e.toString());
            // Errors return "Error: " plus the exception text, replaced by a fixed unreachable
            // message when that text names SSLException.
            String errorMsg =ErrorTextBuilder.appendException(e, new StringBuilder("Error: "));
            if (errorMsg.contains("SSLException")) {
                errorMsg = "Management server not reachable";
            }

            return errorMsg;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        String errorMsg = (String)result;
        super.onPostExecute(errorMsg);
        // An empty result means success, so nothing is logged or shown.
        if(errorMsg.length() != 0){
            try {
                this.prefs.setServiceStarted(false);
                this.prefs.writeErrorLog("Register User Info response :: " + errorMsg);
                this.showToast(errorMsg, this.showProgress);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Shows a short toast only when showDialog is true; any failure is ignored.
     */
    public final void showToast(String message, boolean showDialog) {
        if (showDialog) {
            try {
                ToastUtil.makeText(this.context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }

        }

    }
}
