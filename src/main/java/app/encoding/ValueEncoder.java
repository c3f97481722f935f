package app.encoding;

import java.io.IOException;

/**
 * Writes a value of type T as a single value through the ValueEncoderContext it is given.
 */
public interface ValueEncoder<T> {
    /**
     * context is declared as Object, so writing a value needs a cast to ValueEncoderContext.
     */
    void encode(T value, Object context) throws IOException;
}
