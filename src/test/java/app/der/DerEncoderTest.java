package app.der;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.cert.cmp.CMPRuntimeException;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** writeDer writes an ASN.1 object in DER to the caller's stream, and turns a write failure into a CMPRuntimeException. */
public class DerEncoderTest {

    @Test
    public void writesDefiniteLengthDer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // BER would write this sequence with indefinite lengths (0x30 0x80 ... 0x00 0x00).
        DerEncoder.writeDer(new BERSequence(new BEROctetString(new byte[] {1, 2})), out);
        // 0x30 is the SEQUENCE tag with length 4. It holds 0x04, the OCTET STRING tag, with length
        // 2 and the bytes 1, 2.
        assertArrayEquals(new byte[] {0x30, 4, 0x04, 2, 1, 2}, out.toByteArray());
    }

    @Test
    public void writeFailureIsWrappedWithItsMessage() {
        IOException failure = new IOException("disk full");
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every write fails, so the first byte written raises the failure.
                throw failure;
            }
        };
        CMPRuntimeException e = assertThrows(CMPRuntimeException.class,
                () -> DerEncoder.writeDer(new ASN1Integer(5), broken));
        // The message is a fixed prefix followed by the cause's toString().
        assertEquals("unable to DER encode object: java.io.IOException: disk full", e.getMessage());
        // The same IOException instance is kept as the cause.
        assertSame(failure, e.getCause());
    }
}
