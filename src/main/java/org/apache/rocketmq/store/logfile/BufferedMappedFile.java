/*
 * Stages appends in a direct buffer borrowed from a TransientStorePool, then copies the staged
 * bytes across on commit. appendMessageBuffer returns the borrowed buffer, commit decides how far
 * to copy and calls commit0 to do the copy, and getReadPosition exposes only the committed prefix
 * to readers. selectDirectBuffer serves reads straight from the staged buffer until
 * releaseDirectBuffer or cleanup hands the buffer back to the pool. Subclasses change only how
 * commit0 moves the bytes and how flushing is reported.
 */
package org.apache.rocketmq.store.logfile;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.rocketmq.store.SelectDirectedBufferResult;
import org.apache.rocketmq.store.TransientStorePool;

public class BufferedMappedFile extends DefaultMappedFile {
    private ByteBuffer writeBuffer = null;
    private TransientStorePool transientStorePool = null;
    /**
     * Shared result with no buffer, returned by selectDirectBuffer when the position is out of
     * range or hold fails.
     */
    private static final SelectDirectedBufferResult EMPTY = new SelectDirectedBufferResult(0, null, 0, null);

    // Bytes past the committed position that were already written to keep the page alignment.
    private int commitCompensation = 0;

    public BufferedMappedFile(final String fileName, final int fileSize,
                              final TransientStorePool transientStorePool) throws IOException {
        super(fileName, fileSize);
        assert transientStorePool != null;
        this.writeBuffer = transientStorePool.borrowBuffer();
        this.transientStorePool = transientStorePool;

        // With no free buffer in the pool, destroy(0) is tried up to 100 times, stopping at the
        // first success, and the constructor then throws whatever the outcome.
        if (writeBuffer == null) {
            log.error("The d pool doesn't has enough write buffer for " + fileName);
            int times = 0;
            while (times++ < 100 && !this.destroy(0)) {
            }
            throw new RuntimeException("The specific transient store pool doesn't has enough write buffer for " + fileName);
        }
    }

    @Override
    protected ByteBuffer appendMessageBuffer() {
        // The parent's own buffer is still reached through super in commit0, where it is the copy
        // target; this override returns the staged buffer instead.
        return this.writeBuffer;
    }

    @Override
    public int commit(final int commitLeastPages) {
        if (this.isAbleToCommit(commitLeastPages)) {
            if (this.hold()) {
                // The copy resumes after any bytes the previous commit already copied past
                // committedPosition, while committedPosition itself stays on a message boundary.
                int lastCommittedPosition = committedPosition.get() + commitCompensation;
                //1. Calculate how many bytes to commit.
                int value = this.wrotePosition.get() - this.wrotePosition.get() % OS_PAGE_SIZE;
                // Search for the fine-grained commit offset, commitOffset maybe equals to wrotePosition.
                int newValue = -1;
                // The fine-grained search runs only for periodic commits on a file that is not
                // full and has new whole pages. It walks length-prefixed messages from
                // committedPosition up to one page below the aligned write position and stops at
                // the first message that does not fit. Example with 4096-byte pages, wrotePosition
                // 10000, committedPosition 0 and 3000-byte messages: value 8192 drops to 4096, the
                // message at 3000 would end past it, so newValue is 3000.
                if (commitLeastPages != 0 && !isFull() && value > lastCommittedPosition) {
                    value -= OS_PAGE_SIZE;
                    ByteBuffer byteBuffer = writeBuffer.slice();
                    int i = committedPosition.get();
                    while (i <= value) {
                        byteBuffer.position(i);
                        if (value - i < 4) {
                            newValue = i;
                            break;
                        }

                        int msgLen = byteBuffer.getInt();
                        if (value - i < msgLen) {
                            newValue = i;
                            break;
                        }
                        i += msgLen;
                        // A zero length ends the walk without finding a boundary.
                        if (msgLen == 0) {
                            newValue = -1;
                            break;
                        }
                    }
                    //restore
                    value += OS_PAGE_SIZE;
                    // If no boundary was found, because the walk ran past value or met a zero
                    // length, the commit covers everything written.
                    if (newValue == -1) {
                        value = wrotePosition.get();
                    }
                } else {
                    // Forced commits (commitLeastPages 0) and full files commit up to
                    // wrotePosition.
                    value = wrotePosition.get();
                }

                //2. Commit for the validate position.
                if (value - committedPosition.get() > 0) {
                    try {
                        ByteBuffer byteBuffer = this.appendMessageBuffer().slice();
                        byteBuffer.position(lastCommittedPosition);
                        byteBuffer.limit(value);
                        // committedPosition moves to newValue when a boundary was found, otherwise
                        // to value. The bytes between the two are kept in commitCompensation so
                        // they are not copied again; in the example, bytes 0 to 8192 are copied,
                        // committedPosition becomes 3000 and the compensation is 5192.
                        commit0(byteBuffer, newValue == -1 ? value : newValue);
                        commitCompensation = newValue == -1 ? 0 : value - newValue;
                    } catch (Throwable e) {
                        log.error("Error occurred when commit data to FileChannel.", e);
                    }
                }
                // Balances the hold above; the committed position is returned whether or not
                // anything was copied.
                this.release();
            } else {
                log.warn("In commit, hold failed, commit offset = " + this.committedPosition.get());
            }
        }

        return this.committedPosition.get();
    }

    protected void commit0(ByteBuffer byteBuffer, int nextCommittedPos) throws IOException {
        // Copies the staged range into the parent's buffer at the same position, so offsets agree
        // in both buffers.
        ByteBuffer commitedBuffer = super.appendMessageBuffer().slice();
        commitedBuffer.position(byteBuffer.position());
        commitedBuffer.put(byteBuffer);
        this.committedPosition.set(nextCommittedPos);
    }

    /**
     * @param commitLeastPages The least pages of the data to submit
     */
    protected boolean isAbleToCommit(final int commitLeastPages) {
        int committedPos = committedPosition.get();
        int writePos = wrotePosition.get();
        // A full file commits any pending bytes regardless of the page threshold.
        if (isFull()) {
            return writePos > committedPos;
        }

        if (commitLeastPages > 0) {
            // Counts crossed page boundaries, not bytes. With 4096-byte pages, committed 4000 and
            // written 4200 give 1 - 0 = 1, which is enough for commitLeastPages 1 although only
            // 200 bytes are new.
            return writePos / OS_PAGE_SIZE - committedPos / OS_PAGE_SIZE >= commitLeastPages;
        }

        return writePos > committedPos;
    }

    @Override
    public boolean cleanup(final long currentRef) {
        // The null check skips the return when releaseDirectBuffer already handed the buffer back
        // and nulled the field, so that buffer is not returned again here.
        if (this.writeBuffer != null) {
            this.transientStorePool.returnBuffer(this.writeBuffer);
        }

        return super.cleanup(currentRef);
    }

    @Override
    public int getReadPosition() {
        // Readers see only committed bytes; data that is only in the staged buffer stays invisible
        // to them.
        return committedPosition.get();
    }

    public void releaseDirectBuffer(final int dispatchedPos) {
        if (this.writeBuffer == null) {
            return;
        }

        // The staged buffer goes back to the pool only once dispatch reaches the file size; from
        // then on selectDirectBuffer returns null.
        if (dispatchedPos >= this.fileSize) {
            this.transientStorePool.returnBuffer(this.writeBuffer);
            this.writeBuffer = null;
        }
    }

    public SelectDirectedBufferResult selectDirectBuffer(final int pos) {
        if (this.writeBuffer == null) {
            return null;
        }
        int readPosition = this.getReadPosition();
        // Valid positions lie in [0, readPosition). The slice runs from pos up to the committed
        // position, and the reference taken by hold is not released here but travels with the
        // returned result.
        if (pos < readPosition && pos >= 0) {
            if (this.hold()) {
                ByteBuffer byteBuffer = this.writeBuffer.slice();
                byteBuffer.position(pos);
                int size = readPosition - pos;
                ByteBuffer byteBufferNew = byteBuffer.slice();
                byteBufferNew.limit(size);
                return new SelectDirectedBufferResult(this.fileFromOffset + pos, byteBufferNew,
                        size, this);
            }
        }

        return EMPTY;
    }
}
