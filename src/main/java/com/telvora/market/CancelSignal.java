/*
 * Lets another thread abort a download by setting a flag, disconnecting the registered
 * HttpURLConnection and interrupting the download thread. The fields are volatile, so values set
 * by attach and cancel are seen across threads.
 */
package com.telvora.market;

import java.net.HttpURLConnection;

/**
 * Отмена долгой загрузки на уровне сокета и потока (interrupt).
 */
final class CancelSignal {

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private volatile Thread downloadThread;

    void attach(HttpURLConnection conn, Thread thread) {
        this.connection = conn;
        this.downloadThread = thread;
        // Covers a cancel that came before attach: the new connection is torn down at once.
        if (cancelled) {
            disconnectQuietly(conn);
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    void detach(HttpURLConnection conn) {
        // Clears only if the same connection is still attached. The thread reference is kept.
        if (connection == conn) {
            connection = null;
        }
    }

    void cancel() {
        // The flag is never reset, so one instance serves a single download.
        cancelled = true;
        HttpURLConnection c = connection;
        Thread t = downloadThread;
        disconnectQuietly(c);
        if (t != null) {
            t.interrupt();
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    void throwIfCancelled() throws DownloadCancelledException {
        if (cancelled) {
            throw new DownloadCancelledException();
        }
    }

    private static void disconnectQuietly(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.disconnect();
        } catch (Exception ignored) {}
    }
}
