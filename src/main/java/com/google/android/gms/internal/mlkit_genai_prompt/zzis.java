/*
 * Describes a reusable prompt prefix and turns it into a zzcy through zzh. Subclasses supply the
 * prefix messages (zza), a cache file to read (zzb), a cache file to write (zzd), an int (zzc), a
 * zzeu (zze) and an optional session id (zzf). zzh first validates how these combine, then wraps
 * the write file, converts each message and hands everything to a zzcx builder.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public abstract class zzis {
    /**
     * The regex allows only ASCII letters, digits, underscore, dot and hyphen. Because zzh uses
     * matches(), the whole id must fit the pattern, not just a part of it.
     */
    private static final Pattern SESSION_ID_PATTERN = Pattern.compile("[a-zA-Z0-9_.-]+");

    /**
     * Pre-sets the messages to zzop.zzk() and zzc to 0, so callers need not set either.
     */
    public static zzir zzg() {
        zzib builder = new zzib();
        builder.zza(zzop.zzk());
        builder.zzc(0);
        return builder;
    }

    /**
     * All checks run before zzhs.zza wraps the write descriptor, so a rejected argument stops the
     * call before anything is wrapped or converted.
     */
    public final zzcy zzh(Executor executor) {
        ParcelFileDescriptor cacheFileToRead = zzb();
        String sessionId;
        // With no prefix messages, a read cache file is allowed only when zznd.zzb is false for
        // the session id. With prefix messages, a read cache file must be present.
        if (zza().isEmpty()) {
            zznc.zzb(cacheFileToRead != null ? !zznd.zzb(zzf()) : true, "promptPrefix is required when cacheFileToRead is not null and sessionId is null or empty.");
        } else {
            zznc.zzf(cacheFileToRead, "cacheFileToRead is required when promptPrefix is not empty.");
        }
        if (cacheFileToRead != null) {
            long statSize = cacheFileToRead.getStatSize();
            long statSize2 = cacheFileToRead.getStatSize();
            // Rejects read cache files larger than 209,715,200 bytes. A file of exactly that size
            // passes because the test is strictly greater-than.
            if (statSize > 209715200) {
                throw new IllegalArgumentException(zznd.zzc("Cache file should be less than %s bytes: %s", Integer.valueOf(209715200), Long.valueOf(statSize2)));
            }
        }
        sessionId = zzf();
        // A null session id skips every check. A non-null id must be non-blank, at most 128
        // characters, fully match SESSION_ID_PATTERN and not be "." or "..". For example,
        // "run-1.a" passes, "a/b" fails the pattern and a 129-character id fails the length check.
        if (sessionId != null) {
            zznc.zzb(!sessionId.trim().isEmpty(), "sessionId must not be blank.");
            if (sessionId.length() > 128) {
                throw new IllegalArgumentException(zznd.zzc("sessionId must be at most %s characters long: %s", Integer.valueOf(128), Integer.valueOf(sessionId.length())));
            }
            zznc.zzc(SESSION_ID_PATTERN.matcher(sessionId).matches(), "sessionId may only contain [a-zA-Z0-9_.-]: %s", sessionId);
            zznc.zzc((sessionId.equals(".") || sessionId.equals("..")) ? false : true, "sessionId must not be \".\" or \"..\": %s", sessionId);
        }
        int thinkingBudget = zzc();
        ParcelFileDescriptor writeDescriptor = zzd();
        zzby cacheFileToWrite = null;
        // The write descriptor is wrapped only when present, using the caller's executor and
        // zze(). Otherwise the builder receives null for it.
        if (writeDescriptor != null) {
            cacheFileToWrite = zzhs.zza(writeDescriptor, executor, zze());
        }
        zzcx newBuilder = zzcy.zzd();
        List prefixMessages = zza();
        List arrayList = new ArrayList();
        int size = prefixMessages.size();
        // Converts messages in order by their zzk() type. Type 0 copies zzb(), and types 6, 7 and
        // 8 copy the value from zzh, zzi or zzj. Every kind also gets zza() and its type code on a
        // fresh zzcu. A missing payload throws NullPointerException and any other type throws
        // IllegalArgumentException, so one bad message fails the whole prefix.
        for (int i = 0; i < size; i++) {
            zzip llmMessage = (zzip) prefixMessages.get(i);
            int type = llmMessage.zzk();
            switch (type) {
                case 0: {
                    zzcu messageBuilder = zzcv.zzk();
                    messageBuilder.zza(llmMessage.zza());
                    messageBuilder.zzd(0);
                    String text = llmMessage.zzb();
                    if (text == null) {
                        throw null;
                    }
                    messageBuilder.zzb(text);
                    arrayList.add(messageBuilder.zzj());
                    break;
                }
                case 6: {
                    zzcu messageBuilder = zzcv.zzk();
                    messageBuilder.zza(llmMessage.zza());
                    messageBuilder.zzd(6);
                    zzkh textPart = llmMessage.zzh();
                    if (textPart == null) {
                        throw null;
                    }
                    messageBuilder.zzf(textPart.zzf());
                    arrayList.add(messageBuilder.zzj());
                    break;
                }
                case 7: {
                    zzcu messageBuilder = zzcv.zzk();
                    messageBuilder.zza(llmMessage.zza());
                    messageBuilder.zzd(7);
                    zzkl imagePart = llmMessage.zzi();
                    if (imagePart == null) {
                        throw null;
                    }
                    messageBuilder.zzg(imagePart.zze());
                    arrayList.add(messageBuilder.zzj());
                    break;
                }
                case 8: {
                    zzcu messageBuilder = zzcv.zzk();
                    messageBuilder.zza(llmMessage.zza());
                    messageBuilder.zzd(8);
                    zzko rolePart = llmMessage.zzj();
                    if (rolePart == null) {
                        throw null;
                    }
                    messageBuilder.zzh(rolePart.zzc());
                    arrayList.add(messageBuilder.zzj());
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported type for prefix message: " + type);
            }
        }
        newBuilder.zza(arrayList);
        newBuilder.zzb(cacheFileToRead);
        newBuilder.zzc(thinkingBudget);
        newBuilder.zzd(cacheFileToWrite);
        newBuilder.zze(sessionId);
        return newBuilder.zzf();
    }

    zzis() {
    }

    public abstract int zzc();

    public abstract zzeu zze();

    public abstract ParcelFileDescriptor zzb();

    public abstract ParcelFileDescriptor zzd();

    public abstract zzop zza();

    public abstract String zzf();
}
