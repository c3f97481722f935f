package com.google.android.gms.common.server.converter;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.server.response.FastJsonResponse.FieldConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.function.Consumer;

/** The creators read back what Play services' StringToIntConverter, zaa and zac write to a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ConverterCreatorTest {

    /**
     * Writes the object as Play services does and reads it back; without rewinding to 0 the
     * creator would start reading at the end.
     */
    private static Object readBack(Parcelable written, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    // The converter's own methods are reached through the interface it implements (zac: convert, zad: convert back).
    private static int convert(FieldConverter converter, String value) {
        return (Integer) converter.zac(value);
    }

    private static String convertBack(FieldConverter converter, int value) {
        return (String) converter.zad(value);
    }

    /** An object parcel holding the given fields between two fields no creator knows (9 and 10). */
    private static Parcel withUnknownFields(Consumer<Parcel> fields) {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader reserves the length that finishObjectHeader fills in; the creators use
        // it to find where the object ends.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        fields.accept(parcel);
        SafeParcelWriter.writeLong(parcel, 10, 42L);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds so createFromParcel starts at the header.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void readsWhatPlayServicesWrites() {
        StringToIntConverter converter = new StringToIntConverter().add("low", 1).add("high", 9);
        StringToIntConverter read = (StringToIntConverter) readBack(converter, new StringToIntConverterCreator());
        assertEquals(1, read.zaa);
        // Both directions of the mapping survive the round trip: "high" to 9 and 1 back to "low".
        assertEquals(9, convert(read, "high"));
        assertEquals("low", convertBack(read, 1));

        // The holder read back still converts 9 to "high", so the converter nested in it was read
        // as well.
        zaa holder = (zaa) readBack(zaa.zaa(converter), new ConverterHolderCreator());
        assertEquals(1, holder.zaa);
        assertEquals("high", convertBack(holder.zab(), 9));

        zac tagged = (zac) readBack(new zac("tag", 5), new TaggedStringCreator());
        assertEquals(1, tagged.zaa);
        assertEquals("tag", tagged.zab);
        assertEquals(5, tagged.zac);
    }

    @Test
    public void skipsUnknownFields() {
        // Fields 1 to 3 sit between the unknown 9 and 10, and still land in the right members.
        zac tagged = (zac) new TaggedStringCreator().createFromParcel(withUnknownFields(p -> {
            SafeParcelWriter.writeInt(p, 1, 1);
            SafeParcelWriter.writeString(p, 2, "tag", false);
            SafeParcelWriter.writeInt(p, 3, 5);
        }));
        assertEquals("tag", tagged.zab);
        assertEquals(5, tagged.zac);

        // A list with the one tagged entry is enough to give the converter its "tag" to 5 mapping.
        StringToIntConverter converter = (StringToIntConverter) new StringToIntConverterCreator().createFromParcel(
                withUnknownFields(p -> SafeParcelWriter.writeTypedList(p, 2, Collections.singletonList(tagged), false)));
        assertEquals(5, convert(converter, "tag"));

        // Field 2 of the holder is the converter itself, written as a nested parcelable.
        zaa holder = (zaa) new ConverterHolderCreator().createFromParcel(
                withUnknownFields(p -> SafeParcelWriter.writeParcelable(p, 2, converter, 0, false)));
        assertEquals("tag", convertBack(holder.zab(), 5));
    }
}
