package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringToIntConverterCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int id = 0;
        ArrayList entries = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((char)header) {
                case '\u0001':
                    id = SafeParcelReader.readInt(parcel, header);
                    break;
                case '\u0002':
                    entries = SafeParcelReader.createTypedList(parcel, header, zac.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringToIntConverter(id, entries);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverter[size];
    }
}
