/*
 * Stand-in for the device attestation service that app.security.RootChecker asks (no registry
 * serves a client for it). Like a licence server's stand-in, it refuses every request, whatever
 * the nonce and API key, and nothing makes it pass.
 */
package attest;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AttestationClient {
    /**
     * The real service answers with the signed attestation (a JWS: header.payload.signature, the
     * payload holding nonce, apkPackageName, ctsProfileMatch, basicIntegrity and advice). This one
     * fails every request with an ApiException.
     */
    public static Task<String> attest(byte[] nonce, String apiKey) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Attestation request refused")));
    }
}
