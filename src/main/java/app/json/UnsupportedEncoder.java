/*
 * Serves as the last-resort object encoder: it always throws an EncodingException naming the
 * value's class.
 */
package app.json;

import app.encoding.EncodingException;
import app.encoding.ObjectEncoder;

public final class UnsupportedEncoder implements ObjectEncoder {

  public static final UnsupportedEncoder INSTANCE = new UnsupportedEncoder();

  @Override
  public final void encode(Object value, Object context) {
    // A null value would throw NullPointerException here before the message is built.
    throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
  }
}
