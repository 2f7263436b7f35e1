package support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main class in a JVM of its own, for programs that end with System.exit. */
public final class Jvm {

    private Jvm() {
    }

    public static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** The command that runs a main class on this class path, with the opens RocketMQ's store classes need. */
    public static List<String> command(String classPath, String mainClass, String... args) {
        // RocketMQ's store classes reach into java.nio internals, which these opens allow on
        // recent JDKs.
        List<String> command = new ArrayList<>(Arrays.asList(java(), "--add-opens", "java.base/java.nio=ALL-UNNAMED",
                "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** Runs the class with the test class path and returns what it printed. */
    public static String run(Class<?> main, String... args) throws Exception {
        // Merges stderr into the output, so the result holds both streams and needs only one pipe
        // drained.
        Process process = new ProcessBuilder(command(System.getProperty("java.class.path"), main.getName(), args))
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // The loop stops at end of stream, which read reports as -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Waits only after the pipe is drained; waiting first could block on a full pipe.
        process.waitFor();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
