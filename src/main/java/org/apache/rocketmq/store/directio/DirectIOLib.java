package org.apache.rocketmq.store.directio;

import net.smacke.jaydio.DirectIoLib;

/**
 * O_DIRECT access for one file system, over jaydio: its block size decides the aligned ranges.
 */
public class DirectIOLib {
    private final DirectIoLib lib;

    private DirectIOLib(DirectIoLib lib) {
        this.lib = lib;
    }

    /**
     * Null when the file system or kernel has no O_DIRECT support.
     */
    public static DirectIOLib getLibForPath(String path) {
        DirectIoLib lib = DirectIoLib.getLibForPath(path);
        // A null from jaydio stays null, so callers test support once; DirectRandomAccessFile
        // throws on it.
        return lib == null ? null : new DirectIOLib(lib);
    }

    public int blockStart(int value) {
        return lib.blockStart(value);
    }

    public int blockEnd(int value) {
        return lib.blockEnd(value);
    }

    public int blockSize() {
        return lib.blockSize();
    }
}
