// Stand-in for libadb-android's AbsAdbConnectionManager and, behind it, the phone's own adbd: a key
// is authorised by pairing with a well-formed six-digit code, an authorised key connects on the
// loopback address, and a "shell:" stream runs its command in the phone's shell (standin.PhoneShell).
package io.github.muntashirakon.adb;

import android.content.Context;
import java.io.IOException;
import java.net.ConnectException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import standin.PhoneShell;

public abstract class AbsAdbConnectionManager {
    /** The stand-in adbd's list of authorised keys, as its adb_keys file would hold them. */
    private static final Set<String> AUTHORIZED_KEYS = ConcurrentHashMap.newKeySet();

    private String hostAddress = "127.0.0.1";
    private volatile boolean connected;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setHostAddress(String host) {
        hostAddress = host;
    }

    public void setApi(int api) {
    }

    public void setTimeout(long timeout, TimeUnit unit) {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean pair(String host, int port, String pairingCode) throws IOException {
        checkReachable(host, port);
        if (pairingCode == null || !pairingCode.matches("[0-9]{6}")) return false;
        AUTHORIZED_KEYS.add(publicKeyId());
        return true;
    }

    public boolean connect(String host, int port) throws IOException {
        checkReachable(host, port);
        connected = AUTHORIZED_KEYS.contains(publicKeyId());
        return connected;
    }

    /** The phone advertises its wireless debugging port; here adbd is always on the loopback. */
    public boolean autoConnect(Context context, long timeoutMillis) throws IOException {
        return connect(hostAddress, 5555);
    }

    public void disconnect() {
        connected = false;
    }

    public AdbStream openStream(String destination) throws IOException {
        if (!connected) throw new IOException("Not connected to adbd");
        if (!destination.startsWith("shell:")) throw new IOException("Unsupported service: " + destination);
        return new AdbStream(PhoneShell.start(destination.substring("shell:".length())));
    }

    private void checkReachable(String host, int port) throws IOException {
        if (!("127.0.0.1".equals(host) || "localhost".equals(host)) || port <= 0 || port > 65535) {
            throw new ConnectException("Connection refused: " + host + ":" + port);
        }
    }

    private String publicKeyId() {
        return Base64.getEncoder().encodeToString(getCertificate().getPublicKey().getEncoded());
    }
}
