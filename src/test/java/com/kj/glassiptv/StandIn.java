package com.kj.glassiptv;

import java.net.Socket;

/** Starts the stand-in servers (stubs/server) on 127.0.0.1:8480 once, unless they already run. */
public final class StandIn {
    public static final String BASE = "http://127.0.0.1:8480";

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 8480)) {
            return;
        } catch (Exception notRunning) {
            standin.StandInServer.main(new String[] {"8480"});
        }
    }
}
