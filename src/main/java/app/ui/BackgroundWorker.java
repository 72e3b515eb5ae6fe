/*
 * Runs one of two loops on a worker thread for as long as the server's running flag stays set.
 * Kind 0 accepts connections on port 8091 and hands each one to the server's executor as an
 * ActionRunnable. Any other kind closes sessions that have been idle too long.
 */
package app.ui;

import android.os.SystemClock;

import app.tasks2.ActionRunnable;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/** Runs one of the server's background loops while the server is running. */
public final class BackgroundWorker implements Runnable {
    public final AccountManager server;

    // 0: accept loop, otherwise: session housekeeping
    public final int kind;

    public BackgroundWorker(AccountManager server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override public final void run() {
        AccountManager server = this.server;
        switch (kind) {
            case 0:
                while (server.running) {
                    // A failure to open the socket or to accept ends that socket; while still
                    // running, the loop waits three seconds and opens a new one, publishing it on
                    // the server each time.
                    try (ServerSocket socket = new ServerSocket(8091)) {
                        server.serverSocket = socket;
                        while (server.running) {
                            Socket client = socket.accept();
                            server.executor.execute(new ActionRunnable(server, client, 10));
                        }
                    } catch (IOException e) {
                        if (server.running) SystemClock.sleep(3000);
                    }
                }
                break;
            default:
                while (server.running) {
                    SystemClock.sleep(5000);
                    long now = SystemClock.uptimeMillis();
                    for (DownloadTask session : (ArrayList<DownloadTask>) server.sessions()) {
                        long idle = now - session.lastActiveAt;
                        int retryCount = session.retryCount;
                        // The idle limit grows with the session's retryCount: 0 allows 30 s, 1
                        // allows 150 s, anything higher one hour. For example, a session with
                        // retryCount 1 idle for 200000 ms is closed on the next five-second sweep.
                        long limit = retryCount == 0 ? 30_000
                                : retryCount == 1 ? 150_000 : 60L * 60_000;
                        if (idle > limit) server.closeSession(session, null);
                    }
                }
                break;
        }
    }
}
