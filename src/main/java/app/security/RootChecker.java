package app.security;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import attest.AttestationClient;

/**
 * Asks the attestation service whether the handset is intact. Answers come on the main thread:
 * onError with the service's status code (2: Play services outdated, others: request failed) or
 * with 1000 / 1001 / 1002 when the answer can't be checked / doesn't match the request / has a bad
 * signature; else onResult with the answer's verdicts.
 */
public class RootChecker {
    /**
     * These are raised here after the service has answered, so they are separate from the
     * service's own status codes.
     */
    public static final int SIGNATURE_ERROR = 1000, VALIDATION_FAILED = 1001, SIGNATURE_FAILED = 1002;

    public interface Callback {
        void onError(int code, String msg);

        void onResult(boolean ctsProfileMatch, boolean basicIntegrity, String advice);
    }

    public final String apiKey;

    public RootChecker(String apiKey) {
        this.apiKey = apiKey;
    }

    public void check(final Activity activity, final Callback callback) {
        // A fresh 24-byte random nonce for each call. The answer must echo it back, which ties the
        // answer to this request.
        final byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        // Listeners added without an executor run on the main thread.
        AttestationClient.attest(nonce, apiKey).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    verify(activity, nonce, task.getResult(), callback);
                } else {
                    Exception e = task.getException();
                    // Failures that are not ApiException are reported as NETWORK_ERROR. msg is the
                    // exception's text.
                    callback.onError(e instanceof ApiException ? ((ApiException) e).getStatusCode()
                            : CommonStatusCodes.NETWORK_ERROR, String.valueOf(e));
                }
            }
        });
    }

    /** Checks the JWS signature against the certificate it carries, then the nonce and package. */
    public final void verify(Context context, byte[] nonce, String jws, Callback callback) {
        JSONObject payload;
        try {
            // A JWS has the form header.payload.signature. Fewer than three parts throws, which is
            // reported as SIGNATURE_ERROR.
            String[] parts = jws.split("\\.");
            JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), "UTF-8"));
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                    Base64.decode(header.getJSONArray("x5c").getString(0), Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert);
            // The signed bytes are the two encoded parts joined by a dot, exactly as they appear
            // in the JWS, not the decoded JSON.
            signature.update((parts[0] + "." + parts[1]).getBytes("UTF-8"));
            if (!signature.verify(Base64.decode(parts[2], Base64.URL_SAFE))) {
                callback.onError(SIGNATURE_FAILED, "Response signature validation: fail");
                return;
            }
            // The payload is parsed only after the signature has passed.
            payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
        } catch (Exception e) {
            callback.onError(SIGNATURE_ERROR, e.toString());
            return;
        }
        // The nonce is compared in Base64 without line breaks. A missing nonce or package name
        // reads as "" and fails, since 24 bytes encode to 32 characters.
        if (!Base64.encodeToString(nonce, Base64.NO_WRAP).equals(payload.optString("nonce"))
                || !context.getPackageName().equals(payload.optString("apkPackageName"))) {
            callback.onError(VALIDATION_FAILED, "Response validation: fail");
            return;
        }
        // A missing verdict reads as false, and missing advice reads as "".
        callback.onResult(payload.optBoolean("ctsProfileMatch"), payload.optBoolean("basicIntegrity"), payload.optString("advice"));
    }
}
