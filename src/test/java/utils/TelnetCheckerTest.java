/*
 * Checks TelnetChecker on loopback: it must return true while a ServerSocket on an OS-chosen port
 * is open, and false through the three-argument overload once that socket is closed.
 */
package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class TelnetCheckerTest {

    @Test
    public void trueForAListeningPortFalseForAClosedOne() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            assertTrue(TelnetChecker.telnetChecker("127.0.0.1", socket.getLocalPort()));
            closedPort = socket.getLocalPort();
        }
        assertFalse(TelnetChecker.telnetChecker("127.0.0.1", closedPort, 1000));
    }
}
