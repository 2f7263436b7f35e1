/*
 * Tests mapped files that write into a buffer borrowed from a transient store pool and then commit
 * it to the file. The tests check what becomes readable, where commits stop, and when the buffer
 * goes back to the pool. Each test gets a fresh pool of two buffers and a new 16384-byte file in
 * its own temporary folder. Messages are appended through one helper, so every message is 1000
 * bytes and positions are multiples of it. The other two kinds tested add a flush on commit and
 * writing with O_DIRECT, the latter checked through Linux /proc.
 */
package org.apache.rocketmq.store.logfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.rocketmq.store.PutMessageContext;
import org.apache.rocketmq.store.SelectDirectedBufferResult;
import org.apache.rocketmq.store.SelectMappedBufferResult;
import org.apache.rocketmq.store.TransientStorePool;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.StoreMessages;

public class BufferedMappedFileTest {
    private static final int FILE_SIZE = 16384;
    /** Each message is 1000 bytes: 91 fixed bytes, a 908-byte body and the one-letter topic. */
    private static final int MESSAGE_SIZE = 1000;

    private TransientStorePool pool;
    private String fileName;

    @Before
    public void setUp() throws Exception {
        MessageStoreConfig config = new MessageStoreConfig();
        // Enabling the pool lets each file take a write buffer from it, and each buffer is as
        // large as the commit log file size set below.
        config.setTransientStorePoolEnable(true);
        config.setTransientStorePoolSize(2);
        config.setMappedFileSizeCommitLog(FILE_SIZE);
        pool = new TransientStorePool(config);
        pool.init();
        // O_DIRECT needs a disk file system, so the files stay under target/ rather than a tmpfs
        Files.createDirectories(Paths.get("target"));
        Path dir = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "mapped");
        // The name is twenty zeros, a file starting at offset 0.
        fileName = new File(dir.toFile(), "00000000000000000000").getPath();
    }

    @After
    public void tearDown() {
        // Frees the pool's buffers after each test, since setUp builds a new pool.
        pool.destroy();
    }

    private static void append(DefaultMappedFile file, int count) {
        for (int i = 0; i < count; i++) {
            // Topic T, queue 0, queue offset i and a 908-byte body give 1000 bytes each, so
            // message i starts at i * 1000.
            assertTrue(file.appendMessage(StoreMessages.message("T", 0, i, 0, new byte[908], null),
                    StoreMessages.APPEND, new PutMessageContext("T-0")).isOk());
        }
    }

    private static byte[] bytes(ByteBuffer buffer, int size) {
        byte[] bytes = new byte[size];
        // Reads from a duplicate so the caller's buffer position stays where it was.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void readsOnlyCommittedDataAndCommitsAlignedPagesAtMessageBoundaries() throws Exception {
        BufferedMappedFile file = new BufferedMappedFile(fileName, FILE_SIZE, pool);
        append(file, 9);
        assertEquals(9 * MESSAGE_SIZE, file.getWrotePosition());
        assertEquals(0, file.getReadPosition());
        // Appended data sits only in the write buffer, so nothing is readable until a commit.
        assertNull(file.selectMappedBuffer(0));

        // 9000 written bytes hold two whole pages; the walk stops at the message crossing 4096
        assertEquals(4 * MESSAGE_SIZE, file.commit(1));
        SelectMappedBufferResult committed = file.selectMappedBuffer(0);
        assertEquals(4 * MESSAGE_SIZE, committed.getSize());
        committed.release();
        // Offset 3000 is the fourth message's total size field, 1000, which shows the committed
        // part ends on a message boundary.
        assertEquals(MESSAGE_SIZE, committed.getByteBuffer().getInt(3 * MESSAGE_SIZE));

        // the next commit carries the rest, including what was copied past the boundary
        assertEquals(9 * MESSAGE_SIZE, file.commit(0));
        SelectMappedBufferResult mapped = file.selectMappedBuffer(0);
        SelectDirectedBufferResult direct = file.selectDirectBuffer(0);
        assertEquals(9 * MESSAGE_SIZE, direct.getSize());
        assertArrayEquals(bytes(direct.getByteBuffer(), direct.getSize()), bytes(mapped.getByteBuffer(), mapped.getSize()));
        for (int i = 0; i < 9; i++) {
            // Byte 20 of a message is its queue offset field, which the append helper set to i.
            assertEquals(i, mapped.getByteBuffer().getLong(i * MESSAGE_SIZE + 20));
        }
        direct.release();
        mapped.release();
        // Selecting at the end of the committed data gives an empty result rather than null.
        assertEquals(0, file.selectDirectBuffer(9 * MESSAGE_SIZE).getSize());

        // the write buffer goes back to the pool only once the whole file is dispatched
        assertEquals(1, pool.availableBufferNums());
        // Dispatching up to 9000 falls short of the file's 16384 bytes, so the buffer stays out.
        file.releaseDirectBuffer(9 * MESSAGE_SIZE);
        assertEquals(1, pool.availableBufferNums());
        file.releaseDirectBuffer(FILE_SIZE);
        assertEquals(2, pool.availableBufferNums());
        // With the buffer returned, there is nothing left to select directly.
        assertNull(file.selectDirectBuffer(0));
    }

    @Test
    public void syncCommitAlsoFlushes() throws Exception {
        SyncBufferedMappedFile file = new SyncBufferedMappedFile(fileName, FILE_SIZE, pool);
        append(file, 2);
        assertEquals(0, file.getFlushedPosition());
        // Commit returns 2000 for two messages, and flush reports the same position.
        assertEquals(2 * MESSAGE_SIZE, file.commit(0));
        assertEquals(2 * MESSAGE_SIZE, file.flush(0));
    }

    @Test
    public void directedCommitWritesWithODirectAndFlushesWithIt() throws Exception {
        DirectedMappedFile file = new DirectedMappedFile(fileName, FILE_SIZE, pool);
        // The check runs right after construction, so the file must already be opened with
        // O_DIRECT before any commit.
        assertTrue("no descriptor of " + fileName + " has O_DIRECT", openedWithODirect(fileName));
        append(file, 5);
        assertEquals(5 * MESSAGE_SIZE, file.commit(0));
        // The flushed position follows each commit without flush being called.
        assertEquals(5 * MESSAGE_SIZE, file.getFlushedPosition());
        append(file, 2);
        assertEquals(7 * MESSAGE_SIZE, file.commit(0));
        assertEquals(7 * MESSAGE_SIZE, file.getFlushedPosition());

        SelectDirectedBufferResult direct = file.selectDirectBuffer(0);
        byte[] onDisk = Files.readAllBytes(Paths.get(fileName));
        byte[] written = new byte[direct.getSize()];
        // Only the committed 7000 bytes are compared; the rest of the file on disk is not checked.
        System.arraycopy(onDisk, 0, written, 0, written.length);
        assertArrayEquals(bytes(direct.getByteBuffer(), direct.getSize()), written);
        direct.release();
    }

    /** Reads the open flags of this process's descriptors of the file for O_DIRECT (its value is per arch). */
    private static boolean openedWithODirect(String path) throws Exception {
        // Both values are octal, matching the octal flags field in fdinfo.
        long oDirect = System.getProperty("os.arch").startsWith("aarch64") ? 0200000 : 040000;
        // Descriptor links point at canonical paths, so the target is made canonical before
        // comparing.
        String target = new File(path).getCanonicalPath();
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : (Iterable<Path>) fds::iterator) {
                try {
                    if (!Files.readSymbolicLink(fd).toString().equals(target)) {
                        continue;
                    }
                    List<String> info = Files.readAllLines(Paths.get("/proc/self/fdinfo", fd.getFileName().toString()));
                    for (String line : info) {
                        // The flags field follows the six characters of "flags:" and is parsed in
                        // base 8 before the bit test.
                        if (line.startsWith("flags:") && (Long.parseLong(line.substring(6).trim(), 8) & oDirect) != 0) {
                            return true;
                        }
                    }
                } catch (java.io.IOException closedMeanwhile) {
                    // a descriptor of another file closed while listing
                }
            }
        }
        // Reached when no descriptor of the file carries the flag, or none is open.
        return false;
    }
}
