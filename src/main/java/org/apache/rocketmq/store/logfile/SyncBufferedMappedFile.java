/*
 * Makes each commit durable at once: after the parent copies the staged bytes, the mapped buffer
 * is forced to disk, and flush then just reports the committed position as flushed.
 */
package org.apache.rocketmq.store.logfile;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.rocketmq.store.TransientStorePool;

public class SyncBufferedMappedFile extends BufferedMappedFile {

    public SyncBufferedMappedFile(final String fileName, final int fileSize, final TransientStorePool transientStorePool) throws IOException {
        super(fileName, fileSize, transientStorePool);
    }

    @Override
    protected void commit0(ByteBuffer byteBuffer, int nextCommittedPos) throws IOException {
        super.commit0(byteBuffer, nextCommittedPos);
        this.getMappedByteBuffer().force();
    }

    @Override
    public int flush(int flushLeastPages) {
        this.flushedPosition.set(this.committedPosition.get());
        return this.flushedPosition.get();
    }
}
