/*
 * Holds a parcelable metadata record, printed by toString as FeatureMetadata. It carries
 * capability, locale, modality and locale-pair lists, a zzdj lifecycle, a token limit and a zzaj
 * embedding metadata. The constructor replaces each null argument with a default, and equals,
 * hashCode, toString and writeToParcel then all read the same stored fields. CREATOR is a zzao,
 * used to read instances back from parcels.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;
import java.util.Objects;

public final class zzan extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzan> CREATOR = new zzao();
    private final zzop zza;
    private final zzop zzb;
    private final zzdj zzc;
    private final zzop zzd;
    private final zzop zzf;
    private final int zzg;
    private final zzaj zzh;
    @Deprecated
    private final int zze;

    /**
     * embeddingVersion is used only when embeddingMetadata is null or its zza() is not positive.
     */
    zzan(List capabilities, List locales, zzdj lifecycle, List modalities, int embeddingVersion, List localePairs, int tokenLimit, zzaj embeddingMetadata) {
        this.zza = capabilities != null ? zzop.zzq(capabilities) : zzop.zzk();
        this.zzb = locales != null ? zzop.zzq(locales) : zzop.zzk();
        this.zzc = lifecycle == null ? new zzdj(0L, 0L, 0L) : lifecycle;
        this.zzd = modalities != null ? zzop.zzq(modalities) : zzop.zzk();
        this.zzf = localePairs != null ? zzop.zzq(localePairs) : zzop.zzk();
        // Negative limits are clamped to zero, so -5 becomes 0 while 4096 is kept.
        this.zzg = Math.max(0, tokenLimit);
        // Metadata that is missing, or whose zza() is 0 or less, is rebuilt through a zzv builder.
        // The calls run in the order shown and end with embeddingVersion and the zzb() of the old
        // metadata, or null when there was none; zzc() then produces the replacement.
        if (embeddingMetadata == null || embeddingMetadata.zza() <= 0) {
            zzv builder = new zzv();
            builder.zza(0);
            builder.zzb(zzop.zzk());
            builder.zza(embeddingVersion);
            builder.zzb(embeddingMetadata != null ? embeddingMetadata.zzb() : null);
            embeddingMetadata = builder.zzc();
        }
        this.zzh = embeddingMetadata;
        // Read after the replacement above, so it reflects the rebuilt metadata rather than the
        // argument.
        this.zze = this.zzh.zza();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzan)) {
            return false;
        }
        zzan other = (zzan) obj;
        // Compares every field except zze, the same set that hashCode hashes, so equal objects get
        // equal hashes.
        if (this.zzg != other.zzg || !Objects.equals(this.zza, other.zza) || !Objects.equals(this.zzb, other.zzb) || !Objects.equals(this.zzc, other.zzc) || !Objects.equals(this.zzd, other.zzd) || !Objects.equals(this.zzf, other.zzf) || !Objects.equals(this.zzh, other.zzh)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.zza, this.zzb, this.zzc, this.zzd, this.zzf, Integer.valueOf(this.zzg), this.zzh});
    }

    @Override
    public final String toString() {
        zzaj embeddingMetadata = this.zzh;
        zzop localePairs = this.zzf;
        zzop modalities = this.zzd;
        zzdj lifecycle = this.zzc;
        zzop locales = this.zzb;
        String capabilitiesText = String.valueOf(this.zza);
        int capabilitiesLength = String.valueOf(capabilitiesText).length();
        String localesText = String.valueOf(locales);
        int localesLength = String.valueOf(localesText).length();
        String lifecycleText = String.valueOf(lifecycle);
        int lifecycleLength = String.valueOf(lifecycleText).length();
        String modalitiesText = String.valueOf(modalities);
        int modalitiesLength = String.valueOf(modalitiesText).length();
        String localePairsText = String.valueOf(localePairs);
        int localePairsLength = String.valueOf(localePairsText).length();
        int tokenLimit = this.zzg;
        // The capacity adds each field's text length to the lengths of the fixed labels, so the
        // builder normally never has to grow.
        StringBuilder stringBuilder = new StringBuilder(((((((((((capabilitiesLength + 57) + localesLength) + 17) + lifecycleLength) + 22) + modalitiesLength) + 23) + localePairsLength) + 13) + String.valueOf(tokenLimit).length()) + 20);
        stringBuilder.append("FeatureMetadata{supportedCapabilities=");
        stringBuilder.append(capabilitiesText);
        stringBuilder.append(", supportedLocales=");
        stringBuilder.append(localesText);
        stringBuilder.append(", modelLifecycle=");
        stringBuilder.append(lifecycleText);
        stringBuilder.append(", supportedModalities=");
        stringBuilder.append(modalitiesText);
        stringBuilder.append(", supportedLocalePairs=");
        stringBuilder.append(localePairsText);
        stringBuilder.append(", tokenLimit=");
        stringBuilder.append(tokenLimit);
        stringBuilder.append(", embeddingMetadata=");
        stringBuilder.append(String.valueOf(embeddingMetadata));
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        List capabilities = this.zza;
        // Field ids 1 to 8 define the layout on the wire. Readers match fields by id, so
        // renumbering a field breaks parcels exchanged with other code.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeIntegerList(parcel, 1, capabilities, false);
        SafeParcelWriter.writeStringList(parcel, 2, this.zzb, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.zzc, flags, false);
        SafeParcelWriter.writeIntegerList(parcel, 4, this.zzd, false);
        SafeParcelWriter.writeInt(parcel, 5, this.zze);
        SafeParcelWriter.writeStringList(parcel, 6, this.zzf, false);
        SafeParcelWriter.writeInt(parcel, 7, this.zzg);
        SafeParcelWriter.writeParcelable(parcel, 8, this.zzh, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Returns the stored capability list; the constructor substitutes zzop.zzk() when the argument
     * was null.
     */
    public final zzop zza() {
        return this.zza;
    }
}
