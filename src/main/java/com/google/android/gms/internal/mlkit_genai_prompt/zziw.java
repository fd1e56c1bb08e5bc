/*
 * Gathers the settings for one generation request and turns them into a zzdd through zzz. zzy
 * hands out a zzie builder that already holds defaults, and subclasses expose the values through
 * the abstract getters. zzz adds the optional prefix, response schema and streaming callback,
 * converts every message by type, then copies the scalar settings onto a zzdc builder.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class zziw {
    /**
     * Applies defaults such as 0.1f, 3, 1.0f, true and zzop.zzk() before the caller sees the
     * builder, so any setting the caller leaves alone keeps these values.
     */
    public static zziv zzy() {
        zzie builder = new zzie();
        builder.zzb(0.1f);
        builder.zzc(3);
        builder.zze(zzop.zzk());
        builder.zzf(0);
        builder.zzg(0);
        builder.zzk(0);
        builder.zzl(0);
        builder.zzm(0);
        builder.zzj(true);
        builder.zzh(1);
        builder.zzn(123);
        builder.zzo(zzex.zza);
        builder.zzp(0);
        builder.zzd(1.0f);
        builder.zzs(false);
        builder.zzt(zzko.zza);
        return builder;
    }

    final zzdd zzz(final Context context, Executor executor) {
        zzdc builder = zzdd.zzb();
        zzis prefix = zzt();
        // Each optional part is added only when non-null. The prefix is validated and converted
        // with the same executor, so its session-id and cache-file checks can throw from here.
        if (prefix != null) {
            builder.zzp(prefix.zzh(executor));
        }
        zziz responseSchema = zzu();
        if (responseSchema != null) {
            builder.zzs(responseSchema.zzw());
        }
        zzjk streamingCallback = zzi();
        if (streamingCallback != null) {
            // The callback is wrapped together with this object in a zziu before the builder
            // receives it.
            builder.zzg(new zziu(this, streamingCallback));
        }
        Bundle bundle = new Bundle();
        zzol listBuilder = new zzol();
        List messages = zza();
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            zzip llmMessage = (zzip) messages.get(i);
            zzcu newBuilder;
            int type = llmMessage.zzk();
            // Converts in list order into listBuilder. Type 0 copies zzb(), and type 1 uses a
            // shared copy of the bitmap with zze(false). Type 2 carries only zza() and its type
            // code, while types 6, 7 and 8 copy the part value. A missing bitmap or part throws
            // NullPointerException, and any unlisted type throws UnsupportedOperationException.
            switch (type) {
                case 0:
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(0);
                    newBuilder.zzb(llmMessage.zzb());
                    listBuilder.zzd(newBuilder.zzj());
                    break;
                case 1:
                    llmMessage.zze();
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(1);
                    Bitmap bitmap = llmMessage.zzc();
                    if (bitmap != null) {
                        // Bitmap.asShared() yields a bitmap backed by shared memory, which is the
                        // one handed to the message builder.
                        newBuilder.zzc(bitmap.asShared());
                        newBuilder.zze(false);
                        listBuilder.zzd(newBuilder.zzj());
                        break;
                    }
                    throw null;
                case 2:
                    llmMessage.zzd();
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(2);
                    listBuilder.zzd(newBuilder.zzj());
                    break;
                case 3:
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(3);
                    llmMessage.zzf();
                    throw null;
                case 4:
                    llmMessage.zzg();
                    throw null;
                case 6:
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(6);
                    zzkh textPart = llmMessage.zzh();
                    if (textPart != null) {
                        newBuilder.zzf(textPart.zzf());
                        listBuilder.zzd(newBuilder.zzj());
                        break;
                    }
                    throw null;
                case 7:
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(7);
                    zzkl imagePart = llmMessage.zzi();
                    if (imagePart != null) {
                        newBuilder.zzg(imagePart.zze());
                        listBuilder.zzd(newBuilder.zzj());
                        break;
                    }
                    throw null;
                case 8:
                    newBuilder = zzcv.zzk();
                    newBuilder.zza(llmMessage.zza());
                    newBuilder.zzd(8);
                    zzko rolePart = llmMessage.zzj();
                    if (rolePart != null) {
                        newBuilder.zzh(rolePart.zzc());
                        listBuilder.zzd(newBuilder.zzj());
                        break;
                    }
                    throw null;
                default:
                    throw new UnsupportedOperationException("Unsupported type in LlmMessage: " + type);
            }
        }
        if (bundle.hasFileDescriptors()) {
            builder.zzl(bundle);
        }
        // The message list and scalar settings are copied after all messages convert. zzq and zzo
        // are fixed at 0 regardless of the getters, and zzn always takes zzdy.zza().
        builder.zza(listBuilder.zze());
        builder.zzb(zzb());
        builder.zzc(zzc());
        builder.zzr(zzd());
        builder.zzd(zze());
        builder.zze(zzf());
        builder.zzf(zzg());
        builder.zzh(zzj());
        builder.zzi(zzh());
        builder.zzj(zzk());
        builder.zzk(zzl());
        builder.zzq(0);
        builder.zzm(zzq());
        builder.zzn(zzdy.zza());
        builder.zzo(0);
        builder.zzt(zzv());
        // zzx().zzc() is passed only when zzx().zza() is non-empty; otherwise zzu receives null.
        builder.zzu(!zzx().zza().isEmpty() ? zzx().zzc() : null);
        return builder.zzw();
    }

    zziw() {
    }

    public abstract zzop zza();

    public abstract float zzb();

    public abstract int zzc();

    public abstract float zzd();

    public abstract zzop zze();

    public abstract int zzf();

    public abstract int zzg();

    public abstract int zzh();

    public abstract zzjk zzi();

    public abstract boolean zzj();

    public abstract int zzk();

    public abstract int zzl();

    public abstract int zzm();

    public abstract File zzn();

    public abstract File zzo();

    public abstract File zzp();

    public abstract int zzq();

    abstract zzex zzr();

    public abstract int zzs();

    public abstract zzis zzt();

    public abstract zziz zzu();

    public abstract boolean zzv();

    public abstract zzjl zzw();

    @Deprecated
    public abstract zzko zzx();
}
