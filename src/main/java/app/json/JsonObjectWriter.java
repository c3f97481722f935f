/*
 * Writes objects as JSON through an Android JsonWriter, choosing the form of each value from its
 * runtime type. encodeValue does the dispatch: it handles null, numbers, arrays, collections and
 * maps itself, then tries the objectEncoders map for the exact class, then valueEncoders, then
 * enum names, and finally the fallback encoder. Registered encoders receive this same writer as
 * their ObjectEncoderContext or ValueEncoderContext. Their callbacks (encodeField, add, addBoolean
 * and the others) lead back into encodeNamedField and encodeValue, so nested structures all go
 * into one JsonWriter. Many writes first call ensureActive, which throws once active is false.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import app.encoding.EncodingException;
import app.encoding.FieldDescriptor;
import app.encoding.ObjectEncoder;
import app.encoding.ObjectEncoderContext;
import app.encoding.ValueEncoder;
import app.encoding.ValueEncoderContext;

public final class JsonObjectWriter implements ObjectEncoderContext, ValueEncoderContext {
  public final JsonWriter writer;
  public final ObjectEncoder<Object> fallbackEncoder;

  public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;

  public final Map<Class<?>, ValueEncoder<?>> valueEncoders;

  public final boolean ignoreNulls;
  /**
   * Checked by ensureActive; once this is false, every guarded write throws IllegalStateException.
   */
  public boolean active = true;

  public JsonObjectWriter(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder, boolean ignoreNulls) {
    this.writer = new JsonWriter(writer);
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
    this.ignoreNulls = ignoreNulls;
  }

  @Override
  public ObjectEncoderContext encodeField(FieldDescriptor fieldDescriptor, Object value) throws IOException {
    // Delegates to encodeNamedField, so ignoreNulls applies here, but it does not apply to the int
    // and long variants below.
    return encodeNamedField(fieldDescriptor.name, value);
  }

  @Override
  public ObjectEncoderContext encodeIntField(FieldDescriptor fieldDescriptor, int value) throws IOException {
    String name = fieldDescriptor.name;
    ensureActive();
    writer.name(name);
    ensureActive();
    writer.value(value);
    return this;
  }

  @Override
  public ObjectEncoderContext encodeLongField(FieldDescriptor fieldDescriptor, long value) throws IOException {
    String name = fieldDescriptor.name;
    ensureActive();
    writer.name(name);
    ensureActive();
    writer.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(String value) throws IOException {
    ensureActive();
    writer.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext addBoolean(boolean value) throws IOException {
    ensureActive();
    writer.value(value);
    return this;
  }

  /**
   * inline is true when the object's fields should be merged into the JSON object that is already
   * open, rather than wrapped in their own braces. For example, an object whose encoder writes a
   * field "a" produces {"a":1} when inline is false. When inline is true it produces only "a":1,
   * inside the caller's object.
   */
  public JsonObjectWriter encodeValue(Object obj, boolean inline) {
    try {
      // Types that cannot supply fields to an enclosing object are rejected for inline use. Maps
      // are not in this list and still open their own object.
      if (inline && (obj == null || obj.getClass().isArray() || (obj instanceof Collection) || (obj instanceof Date) || (obj instanceof Enum) || (obj instanceof Number))) {
        throw new EncodingException(String.format("%s cannot be encoded inline", obj == null ? null : obj.getClass()));
      } else if (obj == null) {
        writer.nullValue();
        return this;
      } else if (obj instanceof Number) {
        // This check comes before the array and encoder checks, so Number subclasses always become
        // JSON numbers and no registered encoder is consulted for them.
        writer.value((Number) obj);
        return this;
      } else if (obj.getClass().isArray()) {
        // A byte array becomes one Base64 string without line breaks, not a JSON array. For
        // example, the bytes {1,2,3} are written as "AQID".
        if (obj instanceof byte[]) {
          byte[] bytes = (byte[]) obj;
          ensureActive();
          writer.value(Base64.encodeToString(bytes, Base64.NO_WRAP));
          return this;
        }
        // Primitive arrays are written element by element. For example, int[]{1,2} is written as
        // [1,2].
        writer.beginArray();
        if (obj instanceof int[]) {
          for (int value : (int[]) obj) {
            writer.value(value);
          }
        } else if (obj instanceof long[]) {
          for (long value : (long[]) obj) {
            ensureActive();
            writer.value(value);
          }
        } else if (obj instanceof double[]) {
          for (double value : (double[]) obj) {
            writer.value(value);
          }
        } else if (obj instanceof boolean[]) {
          for (boolean value : (boolean[]) obj) {
            writer.value(value);
          }
        } else if (obj instanceof Number[]) {
          for (Number number : (Number[]) obj) {
            encodeValue(number, false);
          }
        } else {
          // Any other array is cast to Object[]; each element is encoded in turn and may be a
          // nested array, map or object.
          for (Object element : (Object[]) obj) {
            encodeValue(element, false);
          }
        }
        writer.endArray();
        return this;
      } else if (obj instanceof Collection) {
        writer.beginArray();
        for (Object item : (Collection) obj) {
          encodeValue(item, false);
        }
        writer.endArray();
        return this;
      } else if (obj instanceof Map) {
        writer.beginObject();
        // Each entry becomes a named field, so a map value of null is dropped when ignoreNulls is
        // true. With ignoreNulls true, {"a":null} is written as {}.
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
          Object key = entry.getKey();
          try {
            encodeNamedField((String) key, entry.getValue());
          } catch (ClassCastException e) {
            // A non-String key fails the cast in the call above and is reported with its value and
            // its class.
            throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), e);
          }
        }
        writer.endObject();
        return this;
      } else {
        // The lookup uses the exact runtime class, so a subclass of a registered class falls
        // through to the checks below.
        ObjectEncoder objectEncoder = objectEncoders.get(obj.getClass());
        if (objectEncoder != null) {
          if (!inline) {
            writer.beginObject();
          }
          objectEncoder.encode(obj, this);
          if (!inline) {
            writer.endObject();
          }
          return this;
        }
        ValueEncoder valueEncoder = valueEncoders.get(obj.getClass());
        if (valueEncoder != null) {
          // Value encoders write a single value through add or addBoolean, so no braces are opened
          // around them.
          valueEncoder.encode(obj, this);
          return this;
        } else if (obj instanceof Enum) {
          String name = ((Enum) obj).name();
          ensureActive();
          writer.value(name);
          return this;
        } else {
          if (!inline) {
            writer.beginObject();
          }
          fallbackEncoder.encode(obj, this);
          if (!inline) {
            writer.endObject();
          }
          return this;
        }
      }
    } catch (Throwable thrown) {
      // encodeValue declares no checked exceptions, so IOException and the others escape here
      // unchanged and unwrapped.
      throw sneakyThrow(thrown);
    }
  }

  public JsonObjectWriter encodeNamedField(String name, Object value) throws IOException {
    // When ignoreNulls is true and value is null, neither the name nor the value is written.
    if (!ignoreNulls || value != null) {
      ensureActive();
      writer.name(name);
      // null is handled here instead of in encodeValue because encodeValue is called with inline
      // false and would accept it either way; this path avoids a second dispatch.
      if (value == null) {
        writer.nullValue();
        return this;
      }
      return encodeValue(value, false);
    }
    return this;
  }

  public final void ensureActive() {
    if (!active) {
      throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
