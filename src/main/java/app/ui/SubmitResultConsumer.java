/*
 * Applies a submission received by WebSetupServer to the SetupActivity held in its store, then
 * starts connecting. Action 0 carries the form fields as a map, and action 1 an uploaded playlist
 * file. Any request still pending is finished first with a replacement notice, so only the newest
 * submission holds pendingRequest and receives the outcome.
 */
package app.ui;

import com.kj.glassiptv.SetupActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class SubmitResultConsumer implements Consumer {
    public final Object payload;

    public final int action;
    public final WebSetupServer webSetupServer;

    public SubmitResultConsumer(WebSetupServer webSetupServer, HashMap map) {
        this.action = 0;
        this.webSetupServer = webSetupServer;
        this.payload = map;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        WebSetupServer webSetupServer = this.webSetupServer;
        int i = this.action;
        PendingResult pendingResult = (PendingResult) obj;
        switch (i) {
            case 0:
                SetupHolder setupHolder = webSetupServer.store;
                setupHolder.getClass();
                SetupActivity setupActivity = (SetupActivity) setupHolder.setup;
                setupActivity.finishPendingRequest("Replaced by a newer submission.", false);
                setupActivity.pendingRequest = pendingResult;
                Map map = (Map) this.payload;
                String str = (String) map.get("type");
                // Unknown type or format values are ignored, and the form keeps its current
                // choice.
                if ("m3u".equals(str) || "xtream".equals(str)) {
                    setupActivity.providerType = str;
                }
                String format = (String) map.get("format");
                if ("ts".equals(format) || "m3u8".equals(format)) {
                    setupActivity.streamFormat = format;
                }
                // The server, user, playlist and guide fields are overwritten only when the key is
                // present, and are trimmed.
                if (map.containsKey("server")) {
                    setupActivity.serverInput.setText(((String) map.get("server")).trim());
                }
                if (map.containsKey("user")) {
                    setupActivity.userInput.setText(((String) map.get("user")).trim());
                }
                // The password is set only when non-empty and is not trimmed, so a blank password
                // leaves the field unchanged and spaces inside a password are kept.
                String password = (String) map.get("pass");
                if (password != null && !password.isEmpty()) {
                    setupActivity.passwordInput.setText(password);
                }
                if (map.containsKey("m3u")) {
                    setupActivity.m3uInput.setText(((String) map.get("m3u")).trim());
                }
                if (map.containsKey("epg")) {
                    setupActivity.epgInput.setText(((String) map.get("epg")).trim());
                }
                setupActivity.updateFormVisibility();
                // saveAndConnect runs only after every field has been filled in and the visibility
                // updated.
                setupActivity.saveAndConnect();
                break;
            default:
                SetupHolder setupHolder2 = webSetupServer.store;
                setupHolder2.getClass();
                SetupActivity setupActivity2 = (SetupActivity) setupHolder2.setup;
                setupActivity2.finishPendingRequest("Replaced by a newer submission.", false);
                setupActivity2.pendingRequest = pendingResult;
                setupActivity2.providerType = "m3u";
                setupActivity2.m3uInput.setText("file://" + ((File) this.payload).getAbsolutePath());
                setupActivity2.updateFormVisibility();
                setupActivity2.saveAndConnect();
                break;
        }
    }

    public SubmitResultConsumer(WebSetupServer webSetupServer, File file, long j) {
        this.action = 1;
        this.webSetupServer = webSetupServer;
        this.payload = file;
    }
}
