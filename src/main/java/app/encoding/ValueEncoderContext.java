package app.encoding;

import java.io.IOException;

public interface ValueEncoderContext {
    ValueEncoderContext add(String str) throws IOException;

    ValueEncoderContext addBoolean(boolean value) throws IOException;
}
