// Stand-in for libadb-android's AdbStream: the output of the stand-in adbd's shell process.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.InputStream;

public class AdbStream implements Closeable {
    private final Process process;

    AdbStream(Process process) {
        this.process = process;
    }

    public InputStream openInputStream() {
        return process.getInputStream();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
