package org.apache.rocketmq.store.directio;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import com.sun.nio.file.ExtendedOpenOption;

/**
 * A file opened with O_DIRECT: writes go straight to the disk, bypassing the page cache. The JDK
 * opens it, since jaydio's open flags hold the x86 value of O_DIRECT only.
 */
public class DirectRandomAccessFile implements Closeable {
    private final DirectIOLib lib;
    private final FileChannel channel;

    public DirectRandomAccessFile(File file, String mode) throws IOException {
        this.lib = DirectIOLib.getLibForPath(file.getPath());
        if (lib == null) {
            throw new IOException("O_DIRECT is not supported for " + file);
        }
        Set<OpenOption> options = new HashSet<>();
        options.add(StandardOpenOption.READ);
        // Any mode but "r" opens for writing and creates a missing file; "r" opens read only.
        if (!"r".equals(mode)) {
            options.add(StandardOpenOption.WRITE);
            options.add(StandardOpenOption.CREATE);
        }
        // The JDK applies O_DIRECT itself, with the right flag value for the platform.
        options.add(ExtendedOpenOption.DIRECT);
        this.channel = FileChannel.open(file.toPath(), options);
    }

    /**
     * Writes the buffer's remaining bytes at the given file position, both block aligned, through a
     * block-aligned copy as O_DIRECT requires; returns the number of bytes written.
     */
    public int write(ByteBuffer src, long position) throws IOException {
        int blockSize = lib.blockSize();
        // The extra block lets alignedSlice skip to the next boundary. The remaining bytes must be
        // whole blocks: 8192 bytes with 4096 blocks allocate 12288 and keep at least 8192, but
        // 5000 bytes may keep only 4096 and overflow on put.
        ByteBuffer aligned = ByteBuffer.allocateDirect(src.remaining() + blockSize).alignedSlice(blockSize);
        // The duplicate leaves src's position where it was; flip limits the write to the copied
        // bytes.
        aligned.put(src.duplicate()).flip();
        return channel.write(aligned, position);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
