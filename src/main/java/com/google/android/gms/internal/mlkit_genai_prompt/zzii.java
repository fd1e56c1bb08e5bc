/*
 * Holds an immutable result, which toString labels LlmResult, made of a mandatory results value
 * and three optional parts: inferenceEventTraceResult, legionResultMetadata and thoughtProcess.
 * equals, hashCode and toString use that same order and accept any zzja as the other side.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

final class zzii extends zzja {
    private final zzop results;
    private final zzcm inferenceEventTraceResult;
    private final zzhw legionResultMetadata;
    private final zzop thoughtProcess;

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof zzja) {
            zzja that = (zzja) other;
            // results is compared directly because the constructor guarantees it is non-null. The
            // three optional parts use null-safe checks, where null matches only null.
            if (this.results.equals(that.zza())) {
                zzcm traceResult = this.inferenceEventTraceResult;
                if ((traceResult == null ? that.zzb() == null : traceResult.equals(that.zzb()))) {
                    zzhw resultMetadata = this.legionResultMetadata;
                    if ((resultMetadata == null ? that.zzc() == null : resultMetadata.equals(that.zzc()))) {
                        zzop thoughts = this.thoughtProcess;
                        if ((thoughts == null ? that.zzd() == null : thoughts.equals(that.zzd()))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same multiply-by-1000003 and XOR scheme as the other value classes, with 0 for
        // an absent optional part. For example, if results hashes to h, the running value is (h ^
        // 1000003) * 1000003 before the trace result is mixed in.
        int hashCode = (this.results.hashCode() ^ 1000003) * 1000003;
        zzcm traceResult = this.inferenceEventTraceResult;
        int thoughtsHash = 0;
        hashCode = (hashCode ^ (traceResult != null ? traceResult.hashCode() : 0)) * 1000003;
        zzhw resultMetadata = this.legionResultMetadata;
        hashCode = (hashCode ^ (resultMetadata != null ? resultMetadata.hashCode() : 0)) * 1000003;
        zzop thoughts = this.thoughtProcess;
        if (thoughts != null) {
            thoughtsHash = thoughts.hashCode();
        }
        return hashCode ^ thoughtsHash;
    }

    @Override
    public final String toString() {
        String resultsText = String.valueOf(this.results);
        zzop thoughts = this.thoughtProcess;
        zzhw resultMetadata = this.legionResultMetadata;
        zzcm traceResult = this.inferenceEventTraceResult;
        String traceResultText = String.valueOf(traceResult);
        String resultMetadataText = String.valueOf(resultMetadata);
        String thoughtsText = String.valueOf(thoughts);
        // Pre-sizes the builder from the four value lengths plus the label lengths: 46 for the
        // first two labels, then 23 and 17.
        return new StringBuilder(((((resultsText.length() + 46) + traceResultText.length()) + 23) + resultMetadataText.length()) + 17 + thoughtsText.length()).append("LlmResult{results=").append(resultsText).append(", inferenceEventTraceResult=").append(traceResultText).append(", legionResultMetadata=").append(resultMetadataText).append(", thoughtProcess=").append(thoughtsText).append("}").toString();
    }

    zzii(zzop results, zzcm inferenceEventTraceResult, zzhw legionResultMetadata, zzop thoughtProcess) {
        // Only results is mandatory, and a null fails at once with a NullPointerException. The
        // other three parts may be null and then print as "null".
        if (results == null) {
            throw new NullPointerException("Null results");
        }
        this.results = results;
        this.inferenceEventTraceResult = inferenceEventTraceResult;
        this.legionResultMetadata = legionResultMetadata;
        this.thoughtProcess = thoughtProcess;
    }

    @Override
    public final zzop zza() {
        return this.results;
    }

    @Override
    public final zzcm zzb() {
        return this.inferenceEventTraceResult;
    }

    @Override
    public final zzhw zzc() {
        return this.legionResultMetadata;
    }

    @Override
    public final zzop zzd() {
        return this.thoughtProcess;
    }
}
