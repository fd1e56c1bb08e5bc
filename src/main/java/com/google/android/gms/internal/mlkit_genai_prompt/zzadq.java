/*
 * Forwards each DownloadStatus emitted by a Kotlin flow to the matching DownloadCallback method,
 * passing along the bytes to download, the bytes downloaded so far or the failure carried by that
 * status.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.DownloadStatus;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

final class zzadq implements FlowCollector {
    final DownloadCallback zza;

    zzadq(DownloadCallback downloadCallback) {
        this.zza = downloadCallback;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        DownloadStatus downloadStatus = (DownloadStatus) value;
        // The order of this array fixes the case numbers of the switch below: started is 0,
        // progress 1, failed 2 and completed 3.
        Object[] statusClasses = new Object[]{DownloadStatus.DownloadStarted.class, DownloadStatus.DownloadProgress.class, DownloadStatus.DownloadFailed.class, DownloadStatus.DownloadCompleted.class};
        if (downloadStatus != null) {
            // Find which status subtype was emitted; stays at the array length when none matches.
            int index;
            for (index = 0; index < statusClasses.length; index++) {
                Object candidate = statusClasses[index];
                // Class entries match through isInstance, so a subclass of a listed status also
                // matches; the first match wins.
                if (candidate instanceof Class ? ((Class) candidate).isInstance(downloadStatus) : candidate.equals(downloadStatus)) {
                    break;
                }
            }
            switch (index) {
                case 0:
                    this.zza.onDownloadStarted(((DownloadStatus.DownloadStarted) downloadStatus).getBytesToDownload());
                    // Every handled status returns Unit.INSTANCE at once, without suspending.
                    return Unit.INSTANCE;
                case 1:
                    this.zza.onDownloadProgress(((DownloadStatus.DownloadProgress) downloadStatus).getTotalBytesDownloaded());
                    return Unit.INSTANCE;
                case 2:
                    this.zza.onDownloadFailed(((DownloadStatus.DownloadFailed) downloadStatus).getE());
                    return Unit.INSTANCE;
                case 3:
                    this.zza.onDownloadCompleted();
                    return Unit.INSTANCE;
                default:
                    break;
            }
        }
        // Reached for a null status or for a subtype not in the array; both end in
        // NoWhenBranchMatchedException.
        throw new NoWhenBranchMatchedException();
    }
}
