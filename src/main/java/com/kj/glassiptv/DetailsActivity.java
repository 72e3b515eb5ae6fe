/*
 * Requests a catalog entry through XtreamCatalog.requestCatalog, using the intent's id and series flag.
 * Until an entry is set, args stays null and onResume skips refreshing. Seasons appear as tabs,
 * and selectGroup copies one season's episodes into the list the adapter reads. The Resume button
 * comes from the last episode stored per series, combined with watched flags and positions in
 * ProviderStore. Playing sends every episode of the series to VodPlayerActivity as parallel url,
 * title and key arrays, and moves the title to the front of the Continue Watching list.
 */
package com.kj.glassiptv;

import app.tasks.ActionRunnable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActivityListAdapter;
import app.ui.CallbackDispatcher;
import app.ui.ChannelRow;
import app.ui.EpisodeDetails;
import app.ui.MediaItem;
import app.ui.PlaylistParser;
import app.ui.XtreamCatalog;
import app.ui.ProviderStore;
import app.ui.Skin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Detail page for a movie or a series, with seasons and episodes listed below
 * and the player launched from here.
 */
public class DetailsActivity extends Activity {

    public static final int FIRST_POSITION = 0;
    public MediaItem args;
    public TextView title, info, rating, cast, description;
    public ImageView poster, backdrop;
    public LinearLayout tabBar;
    public Button playButton, resumeButton;
    public View tabsDivider;
    public RecyclerView list;
    // Episode lists keyed by season.
    public EpisodeDetails groups;
    // Episodes of the selected season, shown by the adapter.
    public final ArrayList<ChannelRow> currentEpisodes = new ArrayList<>();
    /**
     * -1 matches no season, so the first selectGroup call always loads episodes.
     */
    public int selectedGroup = -1;
    public final ActivityListAdapter episodeAdapter = new ActivityListAdapter(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channeldetails);
        title = findViewById(R.id.title);
        info = findViewById(R.id.info);
        rating = findViewById(R.id.rating);
        cast = findViewById(R.id.cast);
        description = findViewById(R.id.description);
        poster = findViewById(R.id.poster);
        backdrop = findViewById(R.id.backdrop);
        playButton = findViewById(R.id.play);
        resumeButton = findViewById(R.id.resume);
        tabsDivider = findViewById(R.id.tabsDivider);
        tabBar = findViewById(R.id.tabBar);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(episodeAdapter);
        // With item animations off, replacing the whole episode list on a season switch redraws it
        // without animation.
        list.setItemAnimator(null);
        boolean isSeries = getIntent().getBooleanExtra("series", false);
        String id = getIntent().getStringExtra("id");
        XtreamCatalog.requestCatalog(this, isSeries, new CallbackDispatcher(this, id, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // args stays null until an entry has been set. After that, each return to this page
        // recomputes the buttons and passes the current episode count with the "p" argument to the
        // adapter, so rows can reflect positions changed while away.
        if (args != null) {
            updateButtons();
            episodeAdapter.notifyItemRangeChanged(0, currentEpisodes.size(), "p");
        }
    }

    /** Joins the non-empty metadata fields into the single info line under the title. */
    public static void appendSeparated(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) return;
        // The separator goes only between parts: appending "Drama", then null, then "HD" gives
        // "Drama   ·   HD".
        if (sb.length() > 0) sb.append("   \u00b7   ");
        sb.append(part);
    }

    /** The episode to offer from the Resume button: the last played one, or the next one
     * once the last has been finished. */
    public final ChannelRow findLastWatched() {
        // playEpisode stores this under "le_" plus the series id; the empty default means no
        // episode has been played yet.
        String last = getApplicationContext().getSharedPreferences("resume", 0)
                .getString("le_" + args.id, "");
        if (last.isEmpty() || groups == null) return null;
        // Episodes are searched in the flattened order of the season map, the same order
        // playEpisode uses, so the next episode may be the first of the following season.
        ArrayList<ChannelRow> all = collectEpisodes();
        for (int i = 0; i < all.size(); i++) {
            if (!all.get(i).label.equals(last)) continue;
            // A watched episode with no position left counts as finished: move on to the
            // next one, or offer nothing after the last episode.
            String key = "e" + last;
            boolean seen = ProviderStore.isWatched(this, key)
                    && ProviderStore.getResumePosition(this, key) == 0L;
            // With ten episodes, a finished episode at index 3 offers index 4; a finished one at
            // index 9 offers nothing, and the button is hidden.
            if (seen) return i + 1 < all.size() ? all.get(i + 1) : null;
            return all.get(i);
        }
        return null;
    }

    public final ArrayList<ChannelRow> collectEpisodes() {
        ArrayList<ChannelRow> all = new ArrayList<>();
        // Returns an empty list when no seasons are loaded, so callers never get null.
        if (groups != null) for (List<ChannelRow> g : groups.seasons.values()) all.addAll(g);
        return all;
    }

    /** Refreshes the two action buttons from the stored playback position. */
    public final void updateButtons() {
        if (args.isSeries) {
            ChannelRow ep = findLastWatched();
            if (ep == null) {
                resumeButton.setVisibility(View.GONE);
            } else {
                long pos = ProviderStore.getResumePosition(this, "e" + ep.label);
                // A positive position marks a partly watched episode and shows its time. Zero
                // means the episode is next up. The season and episode numbers come from count and
                // position.
                resumeButton.setText(pos > 0
                        ? "▶  Resume S" + ep.count + " E" + ep.position + " from "
                        + ProviderStore.formatDuration(pos)
                        : "▶  Continue with S" + ep.count + " E" + ep.position);
                resumeButton.setVisibility(View.VISIBLE);
            }
        } else {
            long pos = ProviderStore.getResumePosition(this, args.getKey());
            // For a movie the text is set even when the button is hidden, and Play reads "Play
            // from start" whenever a resume point exists.
            resumeButton.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
            resumeButton.setText("▶  Resume from " + ProviderStore.formatDuration(pos));
            playButton.setText(pos > 0 ? "Play from start" : "▶  Play");
        }
    }

    /** Shows the episodes of the given season and marks its tab; optionally scrolls
     * back to the first episode. */
    public final void selectGroup(int group, boolean rebuild) {
        // Reselecting the current season skips the reload, but rebuild can still scroll back to
        // the first episode.
        if (group != selectedGroup) {
            selectedGroup = group;
            currentEpisodes.clear();
            List<ChannelRow> ge = groups.seasons.get(group);
            if (ge != null) currentEpisodes.addAll(ge);
            episodeAdapter.notifyDataSetChanged();
            for (int child = 0; child < tabBar.getChildCount(); child++) {
                View tab = tabBar.getChildAt(child);
                // Each tab's tag is compared with the season as an Integer, so only the matching
                // tab is marked selected.
                tab.setSelected(Integer.valueOf(group).equals(tab.getTag()));
            }
        }
        if (rebuild && !currentEpisodes.isEmpty()) {
            list.scrollToPosition(0);
            list.post(new ActionRunnable(this, 7));
        }
    }

    public final void playEpisode(ChannelRow ep, boolean resume) {
        ArrayList<ChannelRow> episodes = collectEpisodes();
        // An episode missing from the list gives index -1, which is clamped to 0 so playback
        // starts at the first episode.
        int start = Math.max(0, episodes.indexOf(ep));

        // The whole series becomes the playlist, so "next episode" keeps playing.
        String[] urls = new String[episodes.size()];
        String[] titles = new String[episodes.size()];
        String[] keys = new String[episodes.size()];
        for (int i = 0; i < episodes.size(); i++) {
            ChannelRow e = episodes.get(i);
            // Credentials are looked up per episode from the provider its label carries, so each
            // episode is built from its own provider's base and path parts.
            String[] creds = XtreamCatalog.loadServerCredentials(this, ProviderStore.getProviderId(e.label));
            // For example, base b, parts u and p, a stripped label 123 and iconUrl mkv give
            // b/series/u/p/123.mkv once u and p are path-encoded.
            urls[i] = creds[0] + "/series/" + PlaylistParser.urlEncodePath(creds[1]) + "/"
                    + PlaylistParser.urlEncodePath(creds[2]) + "/"
                    + ProviderStore.stripProviderPrefix(e.label) + "." + e.iconUrl;
            titles[i] = args.title + "  \u00b7  S" + e.count + " E" + e.position
                    + (e.subtitle.isEmpty() ? "" : "  \u00b7  " + e.subtitle);
            keys[i] = "e" + e.label;
        }
        // Only the starting episode's saved position is used; playing without resume starts at 0.
        long resumeMs = resume ? ProviderStore.getResumePosition(this, keys[start]) : 0L;
        // Remembers the chosen episode for the series' Resume button.
        ProviderStore.getResumePrefs(this).edit().putString("le_" + args.id, ep.label).apply();
        launchPlayer(urls, titles, keys, start, resumeMs);
    }

    public final void launchPlayer(String[] urls, String[] titles, String[] keys, int start, long resumeMs) {
        // Moves this title to the front of the Continue Watching list, capped at 40 entries.
        ArrayList<String> cw = ProviderStore.getContinueWatching(this,
                args.isSeries ? "s" : "m");
        // Removing first keeps ids unique: replaying the entry at position 5 moves it to 0 instead
        // of listing it twice.
        cw.remove(args.id);
        cw.add(0, args.id);
        while (cw.size() > 40) cw.remove(cw.size() - 1);
        SharedPreferences.Editor cwEd =
                getApplicationContext().getSharedPreferences("resume", 0).edit();
        // The ids are stored newline-joined under cw_s for series or cw_m for movies, in the same
        // "resume" preferences.
        cwEd.putString("cw_" + (args.isSeries ? "s" : "m"), TextUtils.join("\n", cw));
        cwEd.apply();

        // seriesId is null for movies; index and start tell the player which entry to open and
        // from which millisecond.
        startActivity(new Intent(this, VodPlayerActivity.class)
                .putExtra("urls", urls).putExtra("titles", titles).putExtra("keys", keys)
                .putExtra("index", start).putExtra("start", resumeMs)
                .putExtra("seriesId", args.isSeries ? args.id : null));
    }

}
