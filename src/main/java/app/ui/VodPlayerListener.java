/*
 * Reacts to events from the VodPlayerActivity player: it tracks the current episode and resume
 * data, remembers which user agent played, and on errors chooses between an alternate-URL restart,
 * a limited retry, a user agent switch or a final message. replayMode is the shared switch, and
 * once a playable state or a stop sets it, errors no longer take the restart or retry paths.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;

import com.kj.glassiptv.VodPlayerActivity;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VodPlayerListener implements Player.Listener {
    public final VodPlayerActivity activity;

    public VodPlayerListener(VodPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMediaItemTransition(MediaItem entry, int reason) {
        VodPlayerActivity activity = this.activity;
        int index = activity.player.getCurrentMediaItemIndex();
        // Each item change drops any pending seek and queued clearSizeRunnable, so neither acts on
        // the new item.
        activity.pendingSeekPosition = -1L;
        activity.uiHandler.removeCallbacks(activity.clearSizeRunnable);
        // For reason 1 the entry before the current index gets resume values 1 and 1; the bounds
        // checks skip this at index 0 or when keys is shorter.
        if (reason == 1) {
            int previous = index - 1;
            if (previous >= 0) {
                String[] keys = activity.keys;
                if (previous < keys.length) {
                    ProviderStore.saveResumePosition(activity, keys[previous], 1L, 1L);
                }
            }
        }
        if (index >= 0) {
            String[] titles = activity.titles;
            if (index < titles.length) {
                activity.sizeLabel.setText(titles[index]);
                String lastEpisode = activity.seriesId;
                if (lastEpisode != null) {
                    // The key loses its first character before it is stored under "le_" plus
                    // seriesId.
                    String key = activity.keys[index].substring(1);
                    ProviderStore.getResumePrefs(activity).edit().putString("le_" + lastEpisode, key).apply();
                }
            }
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        VodPlayerActivity activity = this.activity;
        if (state == 3) {
            activity.replayMode = true;
            activity.hintLabel.setVisibility(8);
            // The agent in use at state 3 is stored as the provider's "vod_ua", written only when
            // it differs from the stored value.
            String agent = activity.selectUserAgent();
            String key = activity.getProviderKey();
            String cachedAgent = ProviderStore.getProviderPrefs(activity, key).getString("vod_ua", "");
            if (!agent.equals(cachedAgent)) {
                Log.w("GlassIPTV", "vod plays with agent #" + activity.userAgentIndex);
                key = activity.getProviderKey();
                ProviderStore.getProviderPrefs(activity, key).edit().putString("vod_ua", agent).apply();
            }
        }
        if (state == 4) {
            // Progress is saved before finishing so the final position is kept.
            activity.saveProgress();
            activity.finish();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackError) {
        int port;
        InvalidResponseCodeException refusal = null;
        int depth = 0;
        Throwable chain = playbackError;
        // Searches at most six links of the cause chain for an InvalidResponseCodeException; without one, port
        // stays -1 and no HTTP code is logged.
        while (chain != null && depth < 6) {
            if (chain instanceof InvalidResponseCodeException) {
                refusal = (InvalidResponseCodeException) chain;
                break;
            }
            depth++;
            chain = chain.getCause();
        }
        if (refusal == null) {
            port = -1;
        } else {
            StringBuilder report = new StringBuilder();
            report.append("vod refused by host=").append(refusal.dataSpec.uri.getHost()).append(":").append(refusal.dataSpec.uri.getPort());
            report.append(" path-start=");
            report.append(refusal.dataSpec.uri.getPathSegments().isEmpty() ? "" : (String) refusal.dataSpec.uri.getPathSegments().get(0));
            for (Map.Entry value : refusal.headerFields.entrySet()) {
                String key = (String) value.getKey();
                // Header names containing "cookie" in any letter case are left out of the log.
                if (key != null && !key.toLowerCase(Locale.ROOT).contains("cookie")) {
                    report.append(" | ").append(key).append("=").append(value.getValue());
                }
            }
            String body = new String(refusal.responseBody, StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            // Whitespace runs become single spaces and the body is cut to 300 characters, so a
            // 1000-character page logs only its first 300.
            report.append(" | body=").append(body.length() > 300 ? body.substring(0, 300) : body);
            Log.w("GlassIPTV", report.toString());
            port = refusal.responseCode;
        }
        int code = playbackError.errorCode;
        Log.w("GlassIPTV", "vod error " + playbackError.getErrorCodeName() + (port > 0 ? " http " + port : "")
                + " with agent #" + this.activity.userAgentIndex);
        VodPlayerActivity activity = this.activity;
        // While replayMode is false and an alternate URL exists, hideSeekRunnable is reposted;
        // removing it first leaves only one copy queued.
        if (activity.altUrl != null && !activity.replayMode) {
            Handler bootstrapHandler = activity.uiHandler;
            VodPlayerTask bootstrapTask = activity.hideSeekRunnable;
            bootstrapHandler.removeCallbacks(bootstrapTask);
            bootstrapHandler.post(bootstrapTask);
            return;
        }
        VodPlayerActivity activity2 = this.activity;
        // Allows up to three retries, 2.5 s apart, for http URLs on codes 2008, 3003 or 3001,
        // counted in retryCount; 2008 also sets usesFallback.
        if (!activity2.replayMode && !activity2.hasAltUrl && activity2.retryCount < 3 && activity2.urls[0].startsWith("http")
                && (code == 2008 || code == 3003 || code == 3001)) {
            activity2.retryCount++;
            if (code == 2008) {
                activity2.usesFallback = true;
            }
            activity2.hintLabel.setText("Retrying…");
            activity2.hintLabel.setVisibility(0);
            VodPlayerActivity.postPositionUpdate(activity2, 2500L);
            return;
        }
        if (port == 401 || port == 403) {
            VodPlayerActivity activity3 = this.activity;
            int nextAgent = activity3.userAgentIndex + 1;
            ProviderStore.getUserAgent(activity3, activity3.getProviderKey());
            // A 401 or 403 moves to the next of five user agents: from index 3 it retries with 4
            // after 1.2 s, but at index 4 nextAgent is 5 and the message below is shown.
            if (nextAgent < 5) {
                this.activity.userAgentIndex++;
                this.activity.hintLabel.setText("Retrying…");
                this.activity.hintLabel.setVisibility(0);
                VodPlayerActivity.postPositionUpdate(this.activity, 1200L);
                return;
            }
        }
        // Codes 404 and 406 get the not-available text; otherwise the reason comes from code, else
        // from codeName with "ERROR_CODE_" removed, underscores as spaces and lower case.
        this.activity.hintLabel.setText(port != 406 && port != 404 ? "This title could not be played.\n"
                + (code != 2004 ? (code == 3001 || code == 3003 ? "The file format could not be read."
                        : (code == 4001 || code == 4004 || code == 4005
                                ? "This device cannot decode its video or audio format (DTS audio is a common cause)."
                                : playbackError.getErrorCodeName().replace("ERROR_CODE_", "").replace('_', ' ').toLowerCase(Locale.ROOT))) :
                    "The provider refused it (removed, or your connection limit is reached).")
                + "\n\nPress BACK to return." :
                    "This title isn't available from your provider right now\n(new releases are often listed before they can be played).\n\nPress BACK and pick another title.");
        this.activity.hintLabel.setVisibility(0);
    }

    @Override
    public final void onRenderedFirstFrame() {
        VodPlayerActivity activity = this.activity;
        // Later errors now skip the restart and retry paths, and the queued hideSeekRunnable is
        // dropped.
        activity.replayMode = true;
        activity.uiHandler.removeCallbacks(activity.hideSeekRunnable);
    }
}
