/*
 * Checks whether a host's TCP port accepts a connection by connecting a shared static TelnetClient
 * and disconnecting at once, returning false on any IOException. Both methods are synchronized
 * because they share that single client.
 */
package utils;

import java.io.IOException;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetChecker {
    private static final TelnetClient TC = new TelnetClient();

    static {
        TC.setConnectTimeout(10_000);
    }

    public static synchronized boolean telnetChecker(String host, int port) {
        return telnetChecker(host, port, 10_000);
    }

    public static synchronized boolean telnetChecker(String host, int port, int connectTimeoutMs) {
        try {
            // The timeout set on each call replaces the static default of 10,000 ms.
            TC.setConnectTimeout(connectTimeoutMs);
            boolean res = false;
            if (TC.isConnected()) {
                System.out.println("tc is connect before use");
                TC.disconnect();
            }
            TC.connect(host, port);
            if (TC.isConnected()) {
                res = true;
                TC.disconnect();
            }
            return res;
        } catch (IOException e) {
            return false;
        }
    }

}
