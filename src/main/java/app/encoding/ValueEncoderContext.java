package app.encoding;

import java.io.IOException;

public interface ValueEncoderContext {
    /**
     * Both methods return a context, so calls can be chained.
     */
    ValueEncoderContext add(String value) throws IOException;

    ValueEncoderContext addBoolean(boolean value) throws IOException;
}
