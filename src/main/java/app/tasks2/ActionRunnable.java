/*
 * Runs one of a few deferred jobs that need two objects, chosen by mode: 10 serves one phone or
 * iPad connection, 14 connects the provider just saved on the setup screen, 15 hands a repository
 * event to every registered listener on the main thread. Modes 12 and 13 are the replay screen's.
 */
package app.tasks2;

import app.ui.AccountManager;
import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.ListenerRegistry;
import app.ui.PlaybackListener;
import app.ui.SourceConfig;

import com.kj.glassiptv.ReplayActivity;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class ActionRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int mode;

    public ActionRunnable(Object first, Object second, int mode) {
        this.first = first;
        this.second = second;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 10: {
                ((AccountManager) first).handleClient((Socket) second);
                break;
            }
            case 14: {
                ChannelRepository repo = (ChannelRepository) first;
                String id = (String) second;
                SourceConfig found = null;
                for (SourceConfig source : (List<SourceConfig>) repo.providers) {
                    if (source.sourceKey.equals(id)) {
                        found = source;
                        break;
                    }
                }
                // A provider configured only now is not loaded yet: a fresh load fetches it,
                // since its saved settings no longer match the cached label.
                if (found == null) {
                    repo.resetAndRefresh();
                } else if (repo.fetchChannels(found)) {
                    repo.loadGuide(found);
                }
                break;
            }
            case 15: {
                ChannelRepository repo = (ChannelRepository) first;
                ListenerRegistry event = (ListenerRegistry) second;
                // A copy, so a listener may unregister while it is called.
                for (Object listener : new ArrayList(repo.pendingList)) {
                    event.addListener((PlaybackListener) listener);
                }
                break;
            }
            case 12: {
                // Loads the replay URL; a probed playlist or an .m3u8 address is opened as HLS.
                ReplayActivity activity = (ReplayActivity) first;
                String url = (String) second;
                if (activity.player != null) {
                    activity.player.setMediaItem(new androidx.media3.common.MediaItem.Builder().setUri(url)
                            .setMimeType(activity.streamUnchecked || url.contains(".m3u8") ? "application/x-mpegURL" : null).build());
                    activity.player.prepare();
                    activity.player.play();
                }
                break;
            }
            case 13: {
                ((ReplayActivity) first).showMessage("Trying " + ((ChannelInfo) second).name + "\u2026");
                break;
            }
            default:
                break;
        }
    }
}
