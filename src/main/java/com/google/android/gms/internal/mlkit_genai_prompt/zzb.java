package com.google.android.gms.internal.mlkit_genai_prompt;

public final class zzb extends zzbes implements zzbfr {
    static final zzb zzb;

    @Override
    protected final Object zzb(int methodIndex, Object firstArg, Object secondArg) {
        switch (methodIndex - 1) {
            case 2:
                return zzQ(zzb, "\u0001\u0000", null);
            case 3:
                return new zzb();
            case 4:
                return new zza(null);
            case 5:
                return zzb;
            default:
                return null;
        }
    }

    private zzb() {
    }

    static {
        zzb instance = new zzb();
        zzb = instance;
        zzbes.zzP(zzb.class, instance);
    }
}
