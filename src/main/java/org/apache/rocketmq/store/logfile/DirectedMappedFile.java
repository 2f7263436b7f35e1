/*
 * Commits staged bytes straight to disk with direct I/O instead of copying them into the parent's
 * buffer. commit0 widens the range chosen by BufferedMappedFile.commit to whole blocks of the
 * direct I/O library, writes it through a DirectRandomAccessFile opened on the same file, and
 * marks the data as both committed and flushed. flush therefore only mirrors the committed
 * position. cleanup closes the direct file descriptor only when the parent's cleanup reports
 * success.
 */
package org.apache.rocketmq.store.logfile;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.rocketmq.store.TransientStorePool;
import org.apache.rocketmq.store.directio.DirectIOLib;
import org.apache.rocketmq.store.directio.DirectRandomAccessFile;

public class DirectedMappedFile extends BufferedMappedFile {
    private DirectRandomAccessFile directRandomAccessFile;
    private DirectIOLib directIOLib;

    public DirectedMappedFile(final String fileName, final int fileSize,
                              final TransientStorePool transientStorePool) throws IOException {
        super(fileName, fileSize, transientStorePool);
        this.directRandomAccessFile = new DirectRandomAccessFile(this.file, "rw");
        this.directIOLib = DirectIOLib.getLibForPath(this.file.toString());
    }

    @Override
    protected void commit0(ByteBuffer byteBuffer, int nextCommittedPos) throws IOException {
        // Direct I/O works on whole blocks, so the start is mapped with blockStart and the end
        // with blockEnd. Bytes inside those blocks but outside the committed range are written
        // with whatever the staged buffer holds there.
        int blockStartPosition = directIOLib.blockStart(byteBuffer.position());
        int blockEndPosition = directIOLib.blockEnd(byteBuffer.limit());
        byteBuffer.position(blockStartPosition);
        byteBuffer.limit(blockEndPosition);
        int toWrite = blockEndPosition - blockStartPosition;
        if (toWrite <= 0) {
            log.info("No need to commit any data to directed file, blockStartPosition = {}, blockEndPosition = {}",
                    blockStartPosition, blockEndPosition);
        }
        while (toWrite > 0) {
            int result = directRandomAccessFile.write(byteBuffer, blockStartPosition);
            // A zero or negative result aborts with an IOException, which
            // BufferedMappedFile.commit catches and logs, leaving the committed position
            // unchanged.
            if (result <= 0) {
                throw new IOException(String.format("Error occurred when commit data to directed file, error code = %s", result));
            }
            if (result == toWrite) {
                break;
            } else {
                log.warn("Current direct io not finished, retry in current method call, blockStartPosition: {}, blockEndPosition: {}",
                        blockStartPosition, blockEndPosition);
                // After a partial write the loop restarts at the block holding the next unwritten
                // byte, so a block that was only partly written is written again in full.
                blockStartPosition = directIOLib.blockStart(blockStartPosition + result);
                toWrite = blockEndPosition - blockStartPosition;
                byteBuffer.position(blockStartPosition);
                byteBuffer.limit(blockEndPosition);
            }
        }
        this.committedPosition.set(nextCommittedPos);
        // Equal to flush
        this.flushedPosition.set(nextCommittedPos);
    }

    @Override
    public boolean cleanup(final long currentRef) {
        boolean cleanupOver = super.cleanup(currentRef);
        if (cleanupOver) {
            try {
                this.directRandomAccessFile.close();
            } catch (IOException e) {
                log.warn("Close the direct file descriptor exception", e);
            }
        }

        return cleanupOver;
    }

    @Override
    public int flush(int flushLeastPages) {
        // Nothing is buffered beyond the direct write in commit0, so flushing only copies the
        // committed position.
        this.flushedPosition.set(this.committedPosition.get());
        return this.flushedPosition.get();
    }
}
