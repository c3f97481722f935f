package app.encoding;

import java.io.IOException;

public interface ObjectEncoderContext {
    /**
     * Each write returns a context, so field writes can be chained.
     */
    ObjectEncoderContext encodeField(FieldDescriptor fieldDescriptor, Object value) throws IOException;

    ObjectEncoderContext encodeIntField(FieldDescriptor fieldDescriptor, int value) throws IOException;

    ObjectEncoderContext encodeLongField(FieldDescriptor fieldDescriptor, long value) throws IOException;
}
