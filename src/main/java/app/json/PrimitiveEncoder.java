package app.json;

import java.io.IOException;

import app.encoding.ValueEncoder;
import app.encoding.ValueEncoderContext;

/**
 * Writes a single value through a ValueEncoderContext, either as a String or as a Boolean,
 * depending on the type code fixed when the instance is created. The two shared instances cover
 * the codes 0 and 1.
 */
public final class PrimitiveEncoder implements ValueEncoder {
  public static final PrimitiveEncoder STRING_ENCODER = new PrimitiveEncoder(0);
  public static final PrimitiveEncoder BOOLEAN_ENCODER = new PrimitiveEncoder(1);
  public final int type;

  public PrimitiveEncoder(int type) {
    this.type = type;
  }

  @Override
  public final void encode(Object value, Object context) throws IOException {
    // Code 0 writes a string. Every other code, not only 1, casts the value to Boolean.
    switch (this.type) {
      case 0:
        ((ValueEncoderContext) context).add((String) value);
        return;
      default:
        ((ValueEncoderContext) context).addBoolean((Boolean) value);
        return;
    }
  }
}
