/*
 * Runnable that carries one of four jobs chosen by kind; target, query, payload and generation
 * mean different things for each kind. Kind 0 searches channels by name and by upcoming programme,
 * then hands the outcome back through the activity's handler as a kind 2 task. That task applies
 * it to the screen unless a newer search has started. Kind 1 schedules a recording of a given
 * length, and kind 3 stores a fetched channel list in XtreamCatalog's caches if the catalog
 * generation is unchanged.
 */
package app.ui;

import android.app.Dialog;
import android.text.BidiFormatter;

import com.kj.glassiptv.PlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.sorting.RankComparator;

import util.SearchOutcome;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int generation;
    public final Object query;
    public final Object payload;

    /**
     * Builds the kind 2 task that shows search results; gen must still equal searchEvent when
     * it runs.
     */
    public PlayerTask(PlayerActivity self, int gen, String query, SearchOutcome result) {
        this.kind = 2;
        this.target = self;
        this.generation = gen;
        this.query = query;
        this.payload = result;
    }

    @Override
    public final void run() {
        PlayerActivity self;
        switch (this.kind) {
            case 0:
                self = (PlayerActivity) this.target;
                List<ChannelInfo> all = (List) this.payload;
                String finalNeedle = (String) this.query;
                int gen = this.generation;
                SearchOutcome result = new SearchOutcome(1);
                // An empty normalized query gives no words, so an empty outcome is still posted.
                String[] words = XtreamCatalog.normalizeForSearch(finalNeedle).isEmpty() ? new String[0] : XtreamCatalog.normalizeForSearch(finalNeedle).split(" ");
                if (words.length != 0) {
                    long now = System.currentTimeMillis();
                    HashSet<String> seen = new HashSet<>();
                    for (ChannelInfo ch : all) {
                        if (SearchIndex.containsAllWords(XtreamCatalog.normalizeForSearch(ch.name), words)) {
                            // Channels are deduplicated by URL, and name matches come first in the
                            // outcome.
                            if (seen.add(ch.url)) {
                                result.channels.add(ch);
                            }
                        }
                    }
                    // Channels not matched by name may match by a programme within the next day.
                    ArrayList<SearchResult> hits = new ArrayList<>();
                    for (ChannelInfo ch2 : all) {
                        if (!seen.contains(ch2.url)) {
                            TitleKey[] sched = self.channelStore.guide.scheduleFor(ch2);
                            if (sched != null) {
                                // Starts at the programme at or before now, or at the first one if
                                // none has started, and stops at programmes starting a day or more
                                // ahead. Only the first matching programme that has not ended
                                // counts for each channel.
                                for (int i = Math.max(0, EpgGuide.findIndex(sched, now)); i < sched.length; i++) {
                                    TitleKey p = sched[i];
                                    if (p.timestamp >= now + 86400000L) {
                                        break;
                                    }
                                    if (p.expiresAt > now && SearchIndex.containsAllWords(p.getKey(), words)) {
                                        hits.add(new SearchResult(finalNeedle, ch2, p));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Programme hits are ordered by this comparator and added after all name
                    // matches; programs maps each such channel's URL to the programme that
                    // matched.
                    Collections.sort(hits, new RankComparator(16));
                    for (SearchResult s : hits) {
                        result.channels.add(s.channel);
                        result.programs.put(s.channel.url, s.program);
                    }
                }
                self.handler.post(new PlayerTask(self, gen, finalNeedle, result));
                return;
            case 1:
                self = (PlayerActivity) this.target;
                TitleKey program = (TitleKey) this.query;
                long now2 = System.currentTimeMillis();
                ChannelInfo ch3 = (ChannelInfo) this.payload;
                // generation holds the length in minutes here: 90 gives an end 5,400,000 ms after
                // now. The title is the programme's, or the channel name when there is none.
                self.startRecording(ch3, program != null ? program.rawTitle : ch3.name, now2, (this.generation * 60000L) + now2);
                return;
            case 2:
                self = (PlayerActivity) this.target;
                // Results from an older search, a closed search or a finishing activity are
                // dropped.
                if (this.generation != self.searchEvent) {
                    return;
                }
                if (self.searchQuery == null || self.isFinishing()) {
                    return;
                }
                String query = (String) this.query;
                self.searchQuery = query;
                SearchOutcome result2 = (SearchOutcome) this.payload;
                self.groupChannels = result2.channels;
                self.searchCache = result2.programs;
                self.channelAdapter.notifyDataSetChanged();
                // BidiFormatter wraps the query so right-to-left text does not reorder the
                // surrounding label.
                if (!query.isEmpty()) {
                    self.subtitleText.setText("Search “" + BidiFormatter.getInstance().unicodeWrap(query) + "”   ·   " + (self.groupChannels.isEmpty() ? "nothing found" : self.groupChannels.size() + " found"));
                }
                // 4 is View.INVISIBLE, so the panel keeps its layout space.
                self.nowPlayingPanel.setVisibility(4);
                if (!self.groupChannels.isEmpty()) {
                    self.channelList.scrollToPosition(0);
                }
                // Focus moves only when a search asked for it and RecordingManager's dialog is not
                // showing: to the first result, or back to the search box when nothing matched.
                if (self.searchPending) {
                    Dialog d = RecordingManager.activeDialog;
                    if (d == null || !d.isShowing()) {
                        if (!self.groupChannels.isEmpty()) {
                            self.focusRow(self.channelList, 0);
                        } else {
                            self.searchBox.requestFocus();
                        }
                    }
                }
                self.searchPending = false;
                return;
            default:
                // The key is released before any check, so a later request for it can run even
                // when this result is thrown away.
                XtreamCatalog.seenKeys.remove((String) this.query);
                ChannelList channelList = (ChannelList) this.target;
                // Empty lists, and lists fetched before the catalog generation changed, are not
                // cached.
                if (channelList == null || channelList.channels.isEmpty() || this.generation != XtreamCatalog.generation) {
                    return;
                }
                XtreamCatalog.cachedGroups.put((String) this.query, channelList);
                XtreamCatalog.cacheKeys.put((String) this.query, (String) this.payload);
                if (XtreamCatalog.refreshTask == null) {
                    return;
                }
                XtreamCatalog.refreshTask.run();
                return;
        }
    }

    /**
     * Builds the kind 3 task: host becomes the cache key and key the string stored with it.
     */
    public PlayerTask(String host, ChannelList channels, int epoch, String key) {
        this.kind = 3;
        this.query = host;
        this.target = channels;
        this.generation = epoch;
        this.payload = key;
    }

    public PlayerTask(PlayerActivity self, Object result, Object query, int gen, int tag) {
        this.kind = tag;
        this.target = self;
        this.payload = result;
        this.query = query;
        this.generation = gen;
    }
}
