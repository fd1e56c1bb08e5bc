/*
 * A Parcelable.Creator that reads a zzat from a SafeParcelable stream. It takes two strings, a
 * Bundle and a byte array from fields 1 to 4 and passes them to the zzat constructor.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzau implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        String firstString = null;
        Bundle bundle = null;
        String secondString = null;
        byte[] bytes = null;
        // Fields may arrive in any order; the loop runs until the end offset returned by
        // validateObjectHeader.
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(readHeader)) {
                case 1:
                    firstString = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 2:
                    bundle = SafeParcelReader.createBundle(parcel, readHeader);
                    break;
                case 3:
                    secondString = SafeParcelReader.createString(parcel, readHeader);
                    break;
                case 4:
                    bytes = SafeParcelReader.createByteArray(parcel, readHeader);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel carrying extra fields can still be
                    // read.
                    SafeParcelReader.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than the end of the object.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        // Any field absent from the parcel is passed as null.
        return new zzat(firstString, bundle, secondString, bytes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzat[size];
    }
}
