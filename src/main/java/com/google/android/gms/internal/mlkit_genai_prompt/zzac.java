/*
 * Collects the settings for a zzdo through chained setters, then builds the zzdo in zzu(). Each
 * setter stores one value and returns this builder, and a later call to the same setter replaces
 * the earlier value. Only the int passed to zza is required; every other field stays null until it
 * is set. zzu() checks that every name in the zzi list is a key of the zzt map, passes each
 * non-null list through zzop.zzq, and turns the zzt map into a Bundle with one nested Bundle per
 * key before calling the zzdo constructor.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class zzac extends zzdn {
    private int zza;
    private String zzb;
    private String zzc;
    private Boolean zzd;
    private List zze;
    private zzdo zzf;
    private Long zzg;
    private Long zzh;
    private List zzi;
    private Long zzj;
    private Long zzk;
    private Double zzl;
    private Double zzm;
    private Long zzn;
    private Long zzo;
    private String zzp;
    private List zzq;
    private List zzr;
    private String zzs;
    /**
     * zzu() reads the keys as String and the values as zzdo, so any other types here cause a
     * ClassCastException at build time.
     */
    private Map zzt;
    // Becomes 1 once the required type has been set.
    private byte zzu;

    @Override
    public final zzdn zzd(boolean value) {
        this.zzd = value;
        return this;
    }

    @Override
    public final zzdn zzg(long value) {
        this.zzg = value;
        return this;
    }

    @Override
    public final zzdn zzh(long value) {
        this.zzh = value;
        return this;
    }

    @Override
    public final zzdn zzj(long value) {
        this.zzj = value;
        return this;
    }

    @Override
    public final zzdn zzk(long value) {
        this.zzk = value;
        return this;
    }

    @Override
    public final zzdn zzl(double value) {
        // Stored boxed, so a value that was never set stays null and is distinct from 0.0.
        this.zzl = Double.valueOf(value);
        return this;
    }

    @Override
    public final zzdn zzm(double value) {
        this.zzm = Double.valueOf(value);
        return this;
    }

    @Override
    public final zzdn zzn(long value) {
        this.zzn = value;
        return this;
    }

    @Override
    public final zzdn zzo(long value) {
        this.zzo = value;
        return this;
    }

    @Override
    public final zzdo zzu() {
        // zza is the only setter that sets the zzu marker, so building without calling it fails
        // even when every other field is set.
        if (this.zzu != 1) {
            throw new IllegalStateException("Missing required properties: type");
        }
        int type = this.zza;
        String textB = this.zzb;
        String textC = this.zzc;
        Boolean flag = this.zzd;
        List listE = this.zze;
        zzdo nestedSchema = this.zzf;
        Long longG = this.zzg;
        Long longH = this.zzh;
        List requiredNames = this.zzi;
        Long longJ = this.zzj;
        Long longK = this.zzk;
        Double doubleL = this.zzl;
        Double doubleM = this.zzm;
        Long longN = this.zzn;
        Long longO = this.zzo;
        String textP = this.zzp;
        List listQ = this.zzq;
        List listR = this.zzr;
        String textS = this.zzs;
        Map properties = this.zzt;
        // A null or empty zzi list skips the check, so properties may be absent when nothing is
        // required.
        if (!(requiredNames == null || requiredNames.isEmpty())) {
            if (properties != null) {
                // The first name missing from the map stops the build. For example, zzi of [a, b]
                // checked against a map holding only a throws for 'b'. An empty but non-null map
                // fails here on its first name and never reaches the null branch below.
                for (String name : (List<String>) requiredNames) {
                    if (!properties.containsKey(name)) {
                        // The capacity is the length of the name plus room for the fixed message
                        // text.
                        StringBuilder sb = new StringBuilder(String.valueOf(name).length() + 50);
                        sb.append("Required property '");
                        sb.append(name);
                        sb.append("' is not present in properties.");
                        throw new IllegalArgumentException(sb.toString());
                    }
                }
            } else {
                throw new IllegalArgumentException("Required property is set but properties are null or empty.");
            }
        }
        Bundle propertiesBundle = null;
        // Null lists stay null instead of being passed on, so zzop.zzq only ever receives a
        // non-null list.
        zzop immutableE = listE == null ? null : zzop.zzq(listE);
        zzop immutableRequired = requiredNames == null ? null : zzop.zzq(requiredNames);
        zzop immutableQ = listQ == null ? null : zzop.zzq(listQ);
        zzop immutableR = listR == null ? null : zzop.zzq(listR);
        // An empty map leaves the bundle null, just as a null map does.
        if (!(properties == null || properties.isEmpty())) {
            propertiesBundle = new Bundle();
            for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
                zzdo propertySchema = (zzdo) entry.getValue();
                String key = (String) entry.getKey();
                // Each property schema goes through zzad.zza into its own Bundle under the key
                // "schema_data". That Bundle is then stored under the property name, so the outer
                // Bundle has exactly one entry per map key.
                Bundle schemaBundle = new Bundle();
                zzad.zza(propertySchema, schemaBundle, "schema_data");
                propertiesBundle.putBundle(key, schemaBundle);
            }
        }
        // The arguments follow the field order zza through zzt, with the four lists and the map
        // replaced by the values prepared above.
        zzdo result = new zzdo(type, textB, textC, flag, immutableE, nestedSchema, longG, longH, immutableRequired, longJ, longK, doubleL, doubleM, longN, longO, textP, immutableQ, immutableR, textS, propertiesBundle);
        return result;
    }

    @Override
    public final zzdn zza(int type) {
        this.zza = type;
        // Marks the required type as set; zzu() checks for exactly 1.
        this.zzu = 1;
        return this;
    }

    @Override
    public final zzdn zzb(String value) {
        this.zzb = value;
        return this;
    }

    @Override
    public final zzdn zzc(String value) {
        this.zzc = value;
        return this;
    }

    @Override
    final zzdn zze(List list) {
        this.zze = list;
        return this;
    }

    @Override
    public final zzdn zzf(zzdo schema) {
        this.zzf = schema;
        return this;
    }

    @Override
    public final zzdn zzi(List list) {
        this.zzi = list;
        return this;
    }

    @Override
    public final zzdn zzp(String value) {
        this.zzp = value;
        return this;
    }

    @Override
    public final zzdn zzq(List list) {
        this.zzq = list;
        return this;
    }

    @Override
    public final zzdn zzr(List list) {
        this.zzr = list;
        return this;
    }

    @Override
    public final zzdn zzs(String value) {
        this.zzs = value;
        return this;
    }

    @Override
    public final zzdn zzt(Map map) {
        this.zzt = map;
        return this;
    }
}
