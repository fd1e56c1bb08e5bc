// Stand-in for libadb-android's AdbMdns. This machine has no phone advertising adb services over
// mDNS, so discovery runs and stops but finds nothing; pairing takes its port from the caller.
package io.github.muntashirakon.adb.android;

import android.content.Context;
import java.net.InetAddress;

public class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(InetAddress hostAddress, int port);
    }

    private volatile boolean running;

    public AdbMdns(Context context, String serviceType, OnAdbDaemonDiscoveredListener listener) {
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
