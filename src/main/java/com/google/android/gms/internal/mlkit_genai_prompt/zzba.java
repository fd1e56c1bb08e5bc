/*
 * A Parcelable.Creator that reads a zzaz from a SafeParcelable stream. It takes two strings from
 * fields 1 and 2 and two zzdo values, each read with zzdo.CREATOR, from fields 3 and 4.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzba implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        String firstString = null;
        String secondString = null;
        zzdo firstSchema = null;
        zzdo secondSchema = null;
        // Reads headers until the end offset from validateObjectHeader, so the order of fields in
        // the parcel does not matter.
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(readHeader)) {
                case 1:
                    firstString = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 2:
                    secondString = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 3:
                    firstSchema = SafeParcelReader.createParcelable(parcel, readHeader, zzdo.CREATOR);
                    break;
                case 4:
                    secondSchema = SafeParcelReader.createParcelable(parcel, readHeader, zzdo.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped rather than rejected, so extra fields do not break
                    // reading.
                    SafeParcelReader.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than the end of the object.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        // Fields missing from the parcel reach the constructor as null.
        return new zzaz(firstString, secondString, firstSchema, secondSchema);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaz[size];
    }
}
