/*
 * Background jobs of the player screen. ProviderTask (kind 6) is the connection check run on the
 * first stall of an Xtream channel: it asks the provider's player_api.php for the account and
 * posts the connections in use and the plan's limit to the main thread, where
 * ConnectionCountConsumer explains a full plan.
 */
package app.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public final class BackgroundTasks {
    public static final class ProviderTask implements Runnable {
        public final ChannelRepository repository;
        public final SharedPreferences prefs;
        public final ConnectionCountConsumer callback;
        public final int kind;

        public ProviderTask(ChannelRepository repository, SharedPreferences prefs, ConnectionCountConsumer callback, int kind) {
            this.repository = repository;
            this.prefs = prefs;
            this.callback = callback;
            this.kind = kind;
        }

        @Override
        public void run() {
            String server = PlaylistParser.normalizeServer(prefs.getString("server", ""));
            String url = server + "/player_api.php?username=" + Uri.encode(prefs.getString("user", ""))
                    + "&password=" + Uri.encode(prefs.getString("pass", ""));
            try {
                JSONObject info = new JSONObject(HttpFetcher.readText(url)).getJSONObject("user_info");
                int active = info.optInt("active_cons", 0);
                int max = info.optInt("max_connections", 0);
                repository.mainHandler.post(new BiConsumerTask(callback, active, max));
            } catch (Exception e) {
                Log.w("GlassIPTV", "connection check failed: " + e);
            }
        }
    }
}
