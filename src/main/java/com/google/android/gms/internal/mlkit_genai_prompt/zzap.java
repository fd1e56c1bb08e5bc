/*
 * Reads a byte array stored under a key in a Bundle and rebuilds a zzaq from it with zzaq.CREATOR;
 * if the key holds no array, it throws NullPointerException.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

final class zzap {
    public static final zzaq zza(Bundle bundle, String key) {
        Parcelable.Creator<zzaq> creator = zzaq.CREATOR;
        byte[] byteArray = bundle.getByteArray(key);
        zzaq result = null;
        if (byteArray == null) {
            throw new NullPointerException();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(byteArray, 0, byteArray.length);
            parcel.setDataPosition(0);
            result = creator.createFromParcel(parcel);
        } finally {
            // Runs in finally, so the obtained Parcel is recycled even if parsing throws.
            parcel.recycle();
        }
        return result;
    }
}
