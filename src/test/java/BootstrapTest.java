/*
 * Runs the Bootstrap command line in-process with standard output captured, and checks that no
 * command, or an unknown option, prints the greeting and the usage of both the consume and pull
 * commands.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BootstrapTest {

    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is restored in finally, so an exception from main does not leave later tests
        // writing into this buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            Bootstrap.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void noCommandAndAnUnknownOptionPrintTheUsage() throws Exception {
        for (String[] args : new String[][]{{}, {"consume", "--nosuch", "1"}}) {
            String out = run(args);
            assertTrue(out, out.startsWith("Hello Check Tool!"));
            assertTrue(out, out.contains("Usage: java -jar KafkaChecker.jar"));
            assertTrue(out, out.contains("consume") && out.contains("pull"));
            assertTrue(out, out.contains("Usage: consume [options]") && out.contains("Usage: pull [options]"));
        }
    }
}
