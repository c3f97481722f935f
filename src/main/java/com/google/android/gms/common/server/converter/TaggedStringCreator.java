package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TaggedStringCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int id = 0;
        String value = null;
        int number = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((char)header) {
                case '\u0001':
                    id = SafeParcelReader.readInt(parcel, header);
                    break;
                case '\u0002':
                    value = SafeParcelReader.createString(parcel, header);
                    break;
                case '\u0003':
                    number = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zac(id, value, number);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zac[size];
    }
}
