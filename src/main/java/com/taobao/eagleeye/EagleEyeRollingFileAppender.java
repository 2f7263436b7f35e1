package com.taobao.eagleeye;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Appends to a file and rolls it over when a line would take it past its size: file.1 is the
 * newest backup, and backups past maxBackupIndex are dropped.
 */
class EagleEyeRollingFileAppender extends EagleEyeAppender {
    private final File file;
    private final long maxFileSize;
    private final int maxBackupIndex;
    private OutputStream out;

    EagleEyeRollingFileAppender(String filePath, long maxFileSize, int maxBackupIndex) {
        this.file = new File(filePath);
        this.maxFileSize = maxFileSize;
        this.maxBackupIndex = maxBackupIndex;
    }

    @Override
    public synchronized void append(String log) {
        byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
        try {
            if (file.length() > 0 && file.length() + bytes.length > maxFileSize) {
                rollOver();
            }
            if (out == null || !file.exists()) {
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file, true);
            }
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            System.err.println("[EagleEye] failed to write " + file + ": " + e);
        }
    }

    private void rollOver() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
        new File(file.getPath() + "." + maxBackupIndex).delete();
        for (int i = maxBackupIndex - 1; i >= 1; i--) {
            new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
        }
        if (maxBackupIndex > 0) {
            file.renameTo(new File(file.getPath() + ".1"));
        } else {
            file.delete();
        }
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
