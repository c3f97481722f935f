package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConverterHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int id = 0;
        StringToIntConverter converter = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((char)header) {
                case '\u0001':
                    id = SafeParcelReader.readInt(parcel, header);
                    break;
                case '\u0002':
                    converter = SafeParcelReader.createParcelable(parcel, header, StringToIntConverter.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zaa(id, converter);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zaa[size];
    }
}
