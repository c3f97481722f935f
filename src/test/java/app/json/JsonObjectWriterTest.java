package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.encoding.EncodingException;
import app.encoding.FieldDescriptor;
import app.encoding.ObjectEncoder;
import app.encoding.ObjectEncoderContext;

/** A caller writes values as JSON through the encoders and fallback of a JsonEncoderBuilder. */
@RunWith(RobolectricTestRunner.class)
public class JsonObjectWriterTest {

    static final class Point {
        final int x = 3;
        final String tag = "t";
    }

    private static String write(JsonEncoderBuilder builder, Object value) throws IOException {
        StringWriter out = new StringWriter();
        // Built straight from the builder's maps, fallback and ignoreNulls. Flushing pushes the
        // output into out before it is read.
        new JsonObjectWriter(out, builder.objectEncoders, builder.valueEncoders, builder.fallbackEncoder,
                builder.ignoreNulls).encodeValue(value, false).writer.flush();
        return out.toString();
    }

    @Test
    public void writesEveryKnownKind() throws IOException {
        JsonEncoderBuilder builder = new JsonEncoderBuilder();
        // Fields are written in call order. The cast is needed to reach encodeIntField.
        builder.objectEncoders.put(Point.class, (ObjectEncoder<Point>) (p, ctx) -> ((ObjectEncoderContext) ctx)
                .encodeIntField(new FieldDescriptor("x"), p.x).encodeField(new FieldDescriptor("tag"), p.tag));
        // LinkedHashMap keeps insertion order, and the expected string depends on it.
        Map<String, Object> map = new LinkedHashMap<>();
        // The quote inside the value is escaped as \".
        map.put("s", "a\"b");
        map.put("b", true);
        map.put("n", 12);
        map.put("d", 1.5);
        map.put("ints", new int[] {1, 2});
        // Byte arrays are written as Base64 text, so {1, 2, 3} gives "AQID". Int arrays become
        // JSON arrays.
        map.put("bytes", new byte[] {1, 2, 3});
        map.put("list", Arrays.asList("a", null));
        // Enum values are written by name.
        map.put("map", Collections.singletonMap("unit", TimeUnit.SECONDS));
        map.put("point", new Point());
        // Dates are written in UTC as ISO-8601 with milliseconds.
        map.put("when", new Date(1893456000000L)); // 2030-01-01T00:00:00Z
        // Without ignoreNulls, a null value is written as null.
        map.put("nil", null);
        assertEquals("{\"s\":\"a\\\"b\",\"b\":true,\"n\":12,\"d\":1.5,\"ints\":[1,2],\"bytes\":\"AQID\","
                + "\"list\":[\"a\",null],\"map\":{\"unit\":\"SECONDS\"},\"point\":{\"x\":3,\"tag\":\"t\"},\"when\":\"2030-01-01T00:00:00.000Z\",\"nil\":null}",
                write(builder, map));

        // With ignoreNulls, a null entry is dropped together with its key.
        builder.ignoreNulls = true;
        Map<String, Object> withNull = new LinkedHashMap<>();
        withNull.put("nil", null);
        withNull.put("n", 1);
        assertEquals("{\"n\":1}", write(builder, withNull));
    }

    @Test
    public void unknownTypesAndNonStringKeysThrow() {
        JsonEncoderBuilder builder = new JsonEncoderBuilder();
        EncodingException unknown = assertThrows(EncodingException.class,
                () -> write(builder, Collections.singletonMap("k", new Object())));
        assertEquals("Couldn't find encoder for type java.lang.Object", unknown.getMessage());
        // The exception comes from the fallback UnsupportedEncoder itself.
        assertEquals(UnsupportedEncoder.class.getName(), unknown.getStackTrace()[0].getClassName());

        EncodingException key = assertThrows(EncodingException.class,
                () -> write(builder, Collections.singletonMap(1, "v")));
        assertEquals("Only String keys are currently supported in maps, got 1 of type class java.lang.Integer instead.",
                key.getMessage());
    }
}
