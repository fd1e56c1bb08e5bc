/*
 * Translates an int status code into a zzaui constant through a chain of switches, each nested in
 * the default branch of the one before. The levels cover -112 to -100, then 2 to 18, then 20 and
 * 22 to 25, then 27 to 31, then 33 to 37, and finally 501 and 601 to 607. Any other code, such as
 * 0, 1, 19, 21, 26, 32, 38, 500 or -113, falls through every level to UNKNOWN_ERROR, so every int
 * input returns a constant without throwing.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

public final class zzbbi {
    /**
     * Pure lookup with no state or side effects: each listed code selects its own constant, and no
     * two codes share one.
     */
    public static zzaui zza(int code) {
        // Assigned exactly once, by whichever level matches first.
        zzaui status;
        // The first level covers the thirteen contiguous negative codes. For example, -106 gives
        // SAPI_STRUCTURED_OUTPUT_MAX_TOKENS_ERROR and -100 gives SAPI_REQUEST_TOO_SMALL.
        switch (code) {
            case -112:
                status = zzaui.SAPI_MAX_TURNS_EXCEEDED;
                break;
            case -111:
                status = zzaui.SAPI_INDEX_OUT_OF_BOUNDS_EXCEPTION;
                break;
            case -110:
                status = zzaui.SAPI_CLIENT_ARGUMENT_ERROR;
                break;
            case -109:
                status = zzaui.SAPI_TRANSACTION_TOO_LARGE_EXCEPTION;
                break;
            case -108:
                status = zzaui.SAPI_OUT_OF_MEMORY_EXCEPTION;
                break;
            case -107:
                status = zzaui.SAPI_AUDIO_BUFFER_OVERFLOW;
                break;
            case -106:
                status = zzaui.SAPI_STRUCTURED_OUTPUT_MAX_TOKENS_ERROR;
                break;
            case -105:
                status = zzaui.SAPI_STRUCTURED_OUTPUT_RESPONSE_ERROR;
                break;
            case -104:
                status = zzaui.SAPI_STRUCTURED_OUTPUT_REQUEST_ERROR;
                break;
            case -103:
                status = zzaui.SAPI_CACHE_PROCESSING_ERROR;
                break;
            case -102:
                status = zzaui.SAPI_INVALID_INPUT_IMAGE;
                break;
            case -101:
                status = zzaui.SAPI_AICORE_INCOMPATIBLE;
                break;
            case -100:
                status = zzaui.SAPI_REQUEST_TOO_SMALL;
                break;
            // Any code outside -112 to -100 drops to the next level, which tries the small
            // positive codes.
            default:
                // Covers 2 to 18 without gaps. Neither 0 nor 1 appears here or at any level below,
                // so both end as UNKNOWN_ERROR.
                switch (code) {
                    case 2:
                        status = zzaui.SAPI_BAD_DATA;
                        break;
                    case 3:
                        status = zzaui.SAPI_BAD_REQUEST;
                        break;
                    case 4:
                        status = zzaui.SAPI_REQUEST_PROCESSING_ERROR;
                        break;
                    case 5:
                        status = zzaui.SAPI_COMPUTE_ERROR;
                        break;
                    case 6:
                        status = zzaui.SAPI_IPC_ERROR;
                        break;
                    case 7:
                        status = zzaui.SAPI_CANCELLED;
                        break;
                    case 8:
                        status = zzaui.SAPI_NOT_AVAILABLE;
                        break;
                    case 9:
                        status = zzaui.SAPI_BUSY;
                        break;
                    case 10:
                        status = zzaui.SAPI_SERVICE_PROCESSING_ERROR;
                        break;
                    case 11:
                        status = zzaui.SAPI_RESPONSE_PROCESSING_ERROR;
                        break;
                    case 12:
                        status = zzaui.SAPI_REQUEST_TOO_LARGE;
                        break;
                    case 13:
                        status = zzaui.SAPI_SUSPENDED;
                        break;
                    case 14:
                        status = zzaui.SAPI_INTERNAL_ERROR;
                        break;
                    case 15:
                        status = zzaui.SAPI_RESPONSE_GENERATION_ERROR;
                        break;
                    case 16:
                        status = zzaui.SAPI_NOT_SUPPORTED;
                        break;
                    case 17:
                        status = zzaui.SAPI_SUSPENDED_STATELESS;
                        break;
                    case 18:
                        status = zzaui.SAPI_INTERNAL_ERROR_DOUBLE_MODEL_LOAD_ATTEMPT;
                        break;
                    // Codes above 18, codes below -112 and the values from -99 to 1 all continue
                    // down.
                    default:
                        // Covers 20 and 22 to 25; 19 and 21 match no case at any level.
                        switch (code) {
                            case 20:
                                status = zzaui.SAPI_MODEL_NOT_LOADED;
                                break;
                            case 22:
                                // The only constant chosen here that has no SAPI_ prefix.
                                status = zzaui.PERMISSION_DENIED;
                                break;
                            case 23:
                                status = zzaui.SAPI_UNAUTHENTICATED;
                                break;
                            case 24:
                                status = zzaui.SAPI_EXECUTION_TIMED_OUT;
                                break;
                            case 25:
                                status = zzaui.SAPI_RESOURCE_EXHAUSTED;
                                break;
                            // Falls through for 26 and for every code past 25.
                            default:
                                // Covers 27 to 31; 26 has no case and ends as UNKNOWN_ERROR.
                                switch (code) {
                                    case 27:
                                        status = zzaui.SAPI_PER_APP_BATTERY_USE_QUOTA_EXCEEDED;
                                        break;
                                    case 28:
                                        status = zzaui.SAPI_PER_DEVICE_BATTERY_USE_QUOTA_EXCEEDED;
                                        break;
                                    case 29:
                                        status = zzaui.SAPI_MODEL_LOAD_FAILED;
                                        break;
                                    case 30:
                                        status = zzaui.SAPI_BACKGROUND_USE_BLOCKED;
                                        break;
                                    case 31:
                                        status = zzaui.SAPI_INTERNAL_ERROR_RPC_CANCELLED;
                                        break;
                                    // 32 has no case at this level or below, so it reaches
                                    // UNKNOWN_ERROR.
                                    default:
                                        // Covers 33 to 37, the highest of the small codes; 38 up
                                        // to 500 matches nothing.
                                        switch (code) {
                                            case 33:
                                                status = zzaui.SAPI_INTERNAL_ERROR_RPC_ABORTED;
                                                break;
                                            case 34:
                                                status = zzaui.SAPI_INTERNAL_ERROR_RPC_UNKNOWN;
                                                break;
                                            case 35:
                                                status = zzaui.SAPI_POWER_SAVE_MODE_BLOCKED;
                                                break;
                                            case 36:
                                                status = zzaui.SAPI_INTERNAL_ERROR_SECURITY_KEY_UNAVAILABLE;
                                                break;
                                            case 37:
                                                status = zzaui.SAPI_NOT_SUPPORTED_SESSION_STATE_CACHING;
                                                break;
                                            default:
                                                // The last level holds the large codes: 501 on its
                                                // own and the contiguous run 601 to 607. Codes such
                                                // as 502, 600 or 608 are not matched.
                                                switch (code) {
                                                    case 501:
                                                        status = zzaui.SAPI_NOT_ENOUGH_DISK_SPACE;
                                                        break;
                                                    case 601:
                                                        status = zzaui.SAPI_BINDING_FAILURE;
                                                        break;
                                                    case 602:
                                                        status = zzaui.SAPI_SERVICE_DISCONNECTED;
                                                        break;
                                                    case 603:
                                                        status = zzaui.SAPI_BINDING_DIED;
                                                        break;
                                                    case 604:
                                                        status = zzaui.SAPI_NEEDS_SYSTEM_UPDATE;
                                                        break;
                                                    case 605:
                                                        status = zzaui.SAPI_NULL_BINDING;
                                                        break;
                                                    case 606:
                                                        status = zzaui.SAPI_FEATURE_NOT_FOUND;
                                                        break;
                                                    case 607:
                                                        status = zzaui.SAPI_APK_SERVING_GROUP_MISMATCH;
                                                        break;
                                                    // Catches every code left unmatched by all levels,
                                                    // so extreme values such as Integer.MIN_VALUE or
                                                    // Integer.MAX_VALUE also yield a constant.
                                                    default:
                                                        status = zzaui.UNKNOWN_ERROR;
                                                        break;
                                                }
                                        }
                                }
                        }
                }
        }
        // status is assigned on every path above, so this always returns one of the zzaui
        // constants named in the switches.
        return status;
    }
}
