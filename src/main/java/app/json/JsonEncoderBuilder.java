/*
 * Collects the settings that a JSON writer needs: per-class maps of object encoders and value
 * encoders, a fallback encoder for classes found in neither map, and a flag for skipping null
 * fields. The constructor registers value encoders for String, Boolean and Date. It removes each
 * of those classes from the object map, so none of the three ends up in both maps. DateEncoder
 * writes a Date as a UTC timestamp string.
 */
package app.json;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.encoding.ObjectEncoder;
import app.encoding.ValueEncoder;
import app.encoding.ValueEncoderContext;
import zennerel.SelfBounded;

public final class JsonEncoderBuilder implements SelfBounded<JsonEncoderBuilder> {

    /**
     * Shared instance. The constructor it calls ignores its config argument, so passing null is
     * harmless.
     */
    public static final JsonEncoderBuilder.DateEncoder DATE_ENCODER = new DateEncoder(null);

    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;

    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;

    public ObjectEncoder<Object> fallbackEncoder;

    public boolean ignoreNulls;

    public JsonEncoderBuilder() {
        this.objectEncoders = new HashMap();
        this.valueEncoders = new HashMap();
        // Until callers replace it, any class without a registered encoder fails through
        // UnsupportedEncoder.
        this.fallbackEncoder = UnsupportedEncoder.INSTANCE;
        this.ignoreNulls = false;
        this.valueEncoders.put(String.class, PrimitiveEncoder.STRING_ENCODER);
        this.objectEncoders.remove(String.class);
        this.valueEncoders.put(Boolean.class, PrimitiveEncoder.BOOLEAN_ENCODER);
        this.objectEncoders.remove(Boolean.class);
        this.valueEncoders.put(Date.class, DATE_ENCODER);
        this.objectEncoders.remove(Date.class);
    }

    public static final class DateEncoder implements ValueEncoder {

        /**
         * The pattern gives millisecond precision and a literal Z suffix. That suffix is only
         * accurate because the static block below sets the zone to UTC.
         */
        public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        private DateEncoder() {}

        public DateEncoder(EncoderConfig encoderConfig) {
            this();
        }

        @Override
        public void encode(Object value, Object context) throws IOException {
            // The casts rely on the caller passing a Date and a ValueEncoderContext; any other
            // type throws ClassCastException.
            Date date = (Date)value;
            ValueEncoderContext valueEncoderContext = (ValueEncoderContext)context;
            valueEncoderContext.add(dateFormat.format(date));
        }

        static {
            // Runs once when the class loads, so the zone is already set before encode can first
            // format a date.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
}
