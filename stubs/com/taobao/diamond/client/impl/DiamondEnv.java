package com.taobao.diamond.client.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import com.taobao.diamond.manager.ManagerListener;

/**
 * Stand-in for a config server environment (the server cannot be had): a local store of one file
 * per group and dataId, {@code <root>/<env>/<group>/<dataId>}. The root is the system property
 * {@code diamond.store.dir} (default {@code ~/diamond-store}); the env folder is {@code default}, or
 * the server list joined by {@code _}. A missing file reads as null, and a file is read without its
 * one final line break (as {@code echo} leaves it), since a value typed into the server has none.
 * Publishing writes the file and notifies the key's listeners; a daemon thread re-reads the watched
 * keys every second and notifies on a change, so an edit made elsewhere is pushed too.
 */
public class DiamondEnv {
    private static final CopyOnWriteArrayList<DiamondEnv> WATCHED = new CopyOnWriteArrayList<>();

    private final Path dir;
    private final Map<String, Watch> watches = new ConcurrentHashMap<>();

    static {
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                for (DiamondEnv env : WATCHED) {
                    env.poll();
                }
            }
        }, "diamond-stand-in-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public DiamondEnv(String[] serverIps) {
        String root = System.getProperty("diamond.store.dir",
                System.getProperty("user.home") + File.separator + "diamond-store");
        dir = new File(root, serverIps.length == 0 ? "default" : String.join("_", serverIps)).toPath();
    }

    private Path file(String dataId, String group) {
        return dir.resolve(group).resolve(dataId);
    }

    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        Path file = file(dataId, group);
        return Files.isRegularFile(file)
                ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceFirst("\\r?\\n\\z", "") : null;
    }

    public void addListeners(String dataId, String group, List<? extends ManagerListener> listeners) {
        watches.computeIfAbsent(group + '/' + dataId, key -> new Watch(dataId, group)).listeners.addAll(listeners);
        WATCHED.addIfAbsent(this);
    }

    public void removeListener(String dataId, String group, ManagerListener listener) {
        Watch watch = watches.get(group + '/' + dataId);
        if (watch != null) {
            watch.listeners.remove(listener);
        }
    }

    public boolean publishSingle(String dataId, String group, String content) {
        Path file = file(dataId, group);
        try {
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), ".publish", null);
            Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Watch watch = watches.get(group + '/' + dataId);
        if (watch != null) {
            watch.changedTo(content);
        }
        return true;
    }

    private void poll() {
        for (Watch watch : watches.values()) {
            try {
                watch.changedTo(getConfig(watch.dataId, watch.group, 0));
            } catch (IOException e) {
                // unreadable now: tried again on the next round
            }
        }
    }

    private final class Watch {
        final String dataId;
        final String group;
        final List<ManagerListener> listeners = new CopyOnWriteArrayList<>();
        String last;

        Watch(String dataId, String group) {
            this.dataId = dataId;
            this.group = group;
            try {
                last = getConfig(dataId, group, 0);
            } catch (IOException e) {
                last = null;
            }
        }

        /** Notifies the listeners when the content differs from what they last received. */
        synchronized void changedTo(String content) {
            if (content == null || Objects.equals(content, last)) {
                return;
            }
            last = content;
            for (ManagerListener listener : listeners) {
                Executor executor = listener.getExecutor();
                if (executor != null) {
                    executor.execute(() -> listener.receiveConfigInfo(content));
                } else {
                    try {
                        listener.receiveConfigInfo(content);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
