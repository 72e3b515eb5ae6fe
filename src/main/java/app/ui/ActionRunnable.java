/*
 * Runs one of several small deferred UI and cache jobs, chosen by kind; target is the object the
 * job works on and arg is its single integer input. Kinds 0 to 5 save the theme choice, focus list
 * rows, reload cached channel and guide files, or set dialog progress. Any other kind treats
 * target as a FocusListener and turns the audio focus change in arg into player and FocusManager
 * calls. Instances never change after construction, so one can be posted again, and kind 1 posts a
 * fresh copy to retry.
 */
package app.ui;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.RecordingsActivity;
import com.kj.glassiptv.StreamingActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import playback.ExoPlayerHost;
import playback.FocusListener;
import playback.FocusManager;
import playback.PlayerSession;

import events.ChannelEvent;

public final class ActionRunnable implements Runnable {
    /**
     * Chooses the branch in run; values outside 0 to 5 fall to the audio focus branch, so the type
     * of target must match the kind or the cast throws.
     */
    public final int kind;
    public final Object target;
    /**
     * Its meaning depends on kind: a theme choice, a retry count, an adapter position, a cache
     * generation token, a progress value or a focus change code.
     */
    public final int arg;

    /**
     * Takes arg first and kind second, the reverse of the field order; swapping them at a call
     * site still compiles but runs the wrong branch.
     */
    public ActionRunnable(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Kind 4 with arg 0, so running it focuses the first row of the library list.
     */
    public ActionRunnable(StreamingActivity activity) {
        this.kind = 4;
        this.target = activity;
        this.arg = 0;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                PlayerActivity activity = (PlayerActivity) target;
                int choice = arg;
                // The choice is stored under "glass" before the theme is applied and the menu
                // redrawn.
                ProviderStore.getAppPrefs(activity).edit().putInt("glass", choice).apply();
                activity.applyTheme();
                activity.showSettingsMenu();
            }
            case 1 -> {
                RecentChannelsPanel panel = (RecentChannelsPanel) target;
                int retries = arg;
                // Nothing happens once the panel is hidden, which also ends the retry chain.
                if (panel.container.getVisibility() == View.VISIBLE) {
                    RecyclerView recycler = panel.recyclerView;
                    // While updates are pending no row is looked up, and the code below treats that
                    // like an absent first row.
                    RecyclerView.ViewHolder first = recycler.hasPendingAdapterUpdates() ? null : recycler.findViewHolderForAdapterPosition(0);
                    if (first != null) {
                        first.itemView.requestFocus();
                    } else if (retries > 0) {
                        // keep the panel open and try again once the list has its first row
                        panel.container.removeCallbacks(panel.hideTask);
                        // The hide timer is restarted at 12 s on every retry, so the panel cannot
                        // close while focus is still pending.
                        panel.container.postDelayed(panel.hideTask, 12000L);
                        // Each retry is a new runnable with one try fewer, 40 ms apart; starting
                        // from arg 3 this allows three more attempts over about 120 ms before the
                        // chain stops.
                        recycler.postDelayed(new ActionRunnable(retries - 1, 1, panel), 40L);
                    }
                }
            }
            case 2 -> {
                RecordingsActivity activity = (RecordingsActivity) target;
                int adapterPosition = arg;
                RecyclerView.ViewHolder row = activity.list.findViewHolderForAdapterPosition(adapterPosition);
                // A null row means nothing is focused and the request is silently dropped.
                if (row != null) row.itemView.requestFocus();
            }
            case 3 -> {
                ChannelRepository cache = (ChannelRepository) target;
                int token = arg;
                // A newer generation means another load started after this was posted, so the
                // stale restore stops before touching any provider.
                if (token != cache.generation) break;
                List<SourceConfig> items = cache.providers;
                boolean restored = false;
                for (SourceConfig cached : items) {
                    // A provider with no cache file, or with an unreadable one, simply keeps the
                    // channels it already has.
                    File file = cached.cacheFile("channels.bin");
                    boolean loadedChannels = false;
                    if (file.exists()) {
                        try {
                            boolean read = false;
                            // The 64 KiB buffer serves the many small readUTF and readInt calls;
                            // try-with-resources closes the stream even when a read throws.
                            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536))) {
                                // format 2: saved time, two header strings, group names, then the channel records
                                if (stream.readInt() == 2) {
                                    long savedAt = stream.readLong();
                                    String header = stream.readUTF();
                                    String name = stream.readUTF();
                                    ArrayList<String> groups = new ArrayList<>();
                                    int groupCount = stream.readInt();
                                    for (int g = 0; g < groupCount; g++) {
                                        groups.add(stream.readUTF());
                                    }
                                    int channelCount = stream.readInt();
                                    // channelCount also sizes the list, so a negative count throws
                                    // IllegalArgumentException and the catch below skips the file.
                                    ArrayList<ChannelInfo> channels = new ArrayList<>(channelCount);
                                    for (int c = 0; c < channelCount; c++) {
                                        // Per channel the reads are a string, an int, five
                                        // strings, an int and a string, and this exact order is
                                        // the file layout.
                                        channels.add(new ChannelInfo(stream.readUTF(), stream.readInt(), stream.readUTF(),
                                                stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readUTF(),
                                                stream.readInt(), stream.readUTF()));
                                    }
                                    // An empty channel list, like a wrong format number, leaves
                                    // read false and the provider is not restored.
                                    if (!channels.isEmpty()) {
                                        ChannelRepository.storeChannels(cached, channels, groups, name, header, savedAt);
                                        read = true;
                                    }
                                }
                            }
                            loadedChannels = read;
                        } catch (Exception e) {
                            // an unreadable cache file is skipped
                        }
                    }
                    restored |= loadedChannels;
                }
                // Lists are rebuilt and Loaded(10) posted once, after every provider has been
                // tried, not once per provider.
                if (restored) {
                    cache.rebuildChannelLists(token);
                    cache.postUi(new ChannelEvent(10));
                }
                // Guides are read in a second pass, after the channel pass has finished for every
                // provider.
                for (SourceConfig cached : items) {
                    // The generation is checked before each provider, and returning here also
                    // skips refreshAllGuides.
                    if (token != cache.generation) return;
                    File file = cached.cacheFile("epg.bin");
                    EpgGuide guide = null;
                    if (file.exists()) {
                        try {
                            EpgGuide read = null;
                            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536))) {
                                // format 1: saved time, source string, then the programmes of each channel
                                if (stream.readInt() == 1) {
                                    read = new EpgGuide();
                                    read.updatedAt = stream.readLong();
                                    read.source = stream.readUTF();
                                    int channelCount = stream.readInt();
                                    for (int c = 0; c < channelCount; c++) {
                                        String channelId = stream.readUTF();
                                        int count = stream.readInt();
                                        TitleKey[] programmes = new TitleKey[count];
                                        for (int p = 0; p < count; p++) {
                                            // Each programme is two longs then two strings, passed
                                            // to TitleKey in file order.
                                            programmes[p] = new TitleKey(stream.readLong(), stream.readLong(),
                                                    stream.readUTF(), stream.readUTF());
                                        }
                                        // A channel id that appears twice keeps only its last
                                        // programme array.
                                        read.schedules.put(channelId, programmes);
                                    }
                                }
                            }
                            guide = read;
                        } catch (Exception e) {
                            // an unreadable cache file is skipped
                        }
                    }
                    // A missing, unreadable or wrong-format guide leaves guide null and the
                    // provider's index untouched.
                    if (guide == null) continue;
                    cached.index = guide;
                    // Unlike channels, each restored guide gets its own rebuild and Loaded(9)
                    // event.
                    cache.rebuildGuide(token);
                    cache.postUi(new ChannelEvent(9));
                }
                // Called after both passes whether or not any file was read, unless the generation
                // changed during the guide pass.
                cache.refreshAllGuides();
            }
            case 4 -> {
                StreamingActivity activity = (StreamingActivity) target;
                int adapterPosition = arg;
                RecyclerView.ViewHolder row = activity.libraryList.findViewHolderForAdapterPosition(adapterPosition);
                if (row != null) row.itemView.requestFocus();
            }
            case 5 -> {
                ProgressDialog progressDialog = (ProgressDialog) target;
                int current = arg;
                progressDialog.setProgress(current);
            }
            // Every kind other than 0 to 5 lands here, so target must be a FocusListener.
            default -> {
                FocusListener focusListener = (FocusListener) target;
                FocusManager manager = focusListener.manager;
                int focusChange = arg;
                switch(focusChange) {
                    case -3:
                        // For -3 only the manager state changes; the player is not called.
                        manager.setState(3);
                        break;
                    case -2:
                        PlayerSession pausedSession = manager.session;
                        if (pausedSession != null) {
                            ExoPlayerHost exoPlayerHost = pausedSession.player;
                            boolean isPlaying = exoPlayerHost.isPlaying();
                            // Cases -2 and -1 give applyFocus the same pair, 2 with true while
                            // playing and 1 with false otherwise, and differ only in the first
                            // argument and in what the manager does afterwards.
                            int volume = 1;
                            if (isPlaying) {
                                volume = 2;
                            }
                            exoPlayerHost.applyFocus(0, volume, isPlaying);
                        }
                        manager.setState(2);
                        break;
                    case -1:
                        PlayerSession lostSession = manager.session;
                        if (lostSession != null) {
                            ExoPlayerHost exoPlayerHost = lostSession.player;
                            boolean isPlaying = exoPlayerHost.isPlaying();
                            int volume = 1;
                            if (isPlaying) {
                                volume = 2;
                            }
                            exoPlayerHost.applyFocus(-1, volume, isPlaying);
                        }
                        // After a -1 loss the manager is released, while -2 only moves it to state
                        // 2.
                        manager.release();
                        break;
                    case 1:
                        // On a gain the state is set before the player call, the reverse of the
                        // loss cases.
                        manager.setState(1);
                        PlayerSession gainedSession = manager.session;
                        if (gainedSession != null) {
                            ExoPlayerHost exoPlayerHost = gainedSession.player;
                            exoPlayerHost.applyFocus(1, 1, exoPlayerHost.isPlaying());
                        }
                        break;
                    default:
                        // Unknown codes are only logged and the manager state stays as it was.
                        Log.w("AudioFocusManager", "Unknown focus change type: " + focusChange);
                        break;
                }
            }
        }
    }
}
