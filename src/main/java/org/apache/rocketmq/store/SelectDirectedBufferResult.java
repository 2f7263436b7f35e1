package org.apache.rocketmq.store;

import java.nio.ByteBuffer;

import org.apache.rocketmq.store.logfile.MappedFile;

/**
 * A slice of a mapped file's write buffer; release() gives back the hold taken on the file.
 */
public class SelectDirectedBufferResult extends SelectMappedBufferResult {

    /**
     * Only the type differs from the parent; every argument is passed on unchanged.
     */
    public SelectDirectedBufferResult(long startOffset, ByteBuffer byteBuffer, int size, MappedFile mappedFile) {
        super(startOffset, byteBuffer, size, mappedFile);
    }
}
