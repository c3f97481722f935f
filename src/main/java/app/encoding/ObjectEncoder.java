package app.encoding;

import java.io.IOException;

/**
 * Writes a value of type T as the fields of an object through the ObjectEncoderContext it is given.
 */
public interface ObjectEncoder<T> {
    /**
     * context is declared as Object, so writing fields needs a cast to ObjectEncoderContext.
     */
    void encode(T value, Object context) throws IOException;
}
