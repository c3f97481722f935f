/*
 * Serializes an ASN.1 object in DER form onto a caller-supplied stream, and turns any I/O failure
 * into an unchecked CMP exception whose message carries the exception text.
 */
package app.der;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.cert.cmp.CMPRuntimeException;

import app.device.register.ErrorTextBuilder;

public class DerEncoder {
    public static void writeDer(ASN1Encodable asn1Encodable, OutputStream os)
    {
        final DEROutputStream derOutputStream = new DEROutputStream(os);
        try {
            derOutputStream.writeObject(asn1Encodable);
            // Closing the DER stream also closes the caller's stream, so os cannot be written to
            // afterwards.
            derOutputStream.close();
        } catch (final IOException e) {
            throw new CMPRuntimeException( ErrorTextBuilder.appendException(e, new StringBuilder(
                    "unable to DER encode object: ")),e);
        }
    }
}
