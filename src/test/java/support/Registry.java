package support;

import java.io.File;
import java.nio.file.Files;

import noderegistry.NodeRegistry;

/** The node registry stand-in on a free port, with the JVM's HTTP proxy pointed at it. */
public final class Registry {

    private Registry() {
    }

    /** Starts it over a node file holding this JSON array; returns the file, to change later. */
    public static File start(String nodes) throws Exception {
        File file = Files.createTempFile("nodes", ".json").toFile();
        Files.write(file.toPath(), nodes.getBytes());
        int port = NodeRegistry.start(0, file).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return file;
    }
}
