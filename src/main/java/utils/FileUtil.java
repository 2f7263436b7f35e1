package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Copies a class path resource to a temporary file and returns its absolute path, or null when
     * there is no such resource.
     */
    public static String copyFileFromResource(String name) {
        // A null stream is allowed here; only a non-null one is closed.
        try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            File file = File.createTempFile("checker-", "-" + name);
            // The copy is removed only when the JVM exits normally.
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Read and copy failures are rethrown unchecked, so callers declare nothing.
            throw new UncheckedIOException(e);
        }
    }
}
