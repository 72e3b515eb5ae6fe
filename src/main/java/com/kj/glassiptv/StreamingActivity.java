/*
 * Search screen that takes a typed title, looks it up in a background task, and keeps a list of
 * installed apps that match known providers. Text edits reach onQueryChanged, which ignores
 * unchanged or too-short queries. Otherwise it bumps searchGeneration and submits a SearchTask to
 * a single-thread executor, passing the query, the tmdb_key preference, both catalog lists and
 * that generation. searchCatalogs, buildSeriesItem and describeOffer turn catalog matches into
 * result groups and readable offer labels. onResume rescans installed launchers and refreshes the
 * adapters only when the sorted list differs, and onDestroy drops pending main-thread callbacks
 * and stops the executor.
 */
package com.kj.glassiptv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sorting.RankComparator;
import app.ui.StreamAdapter;
import app.ui.StreamingCallback;
import app.ui.SearchTask;
import app.ui.StreamingTask;
import app.ui.ActivityEditorListener;
import app.ui.ProviderStore;
import app.ui.RecordingManager;
import app.ui.DelayedSearchWatcher;
import app.ui.MediaItem;
import app.ui.ChannelList;
import app.ui.XtreamCatalog;
import app.ui.WebSetupServer;
import app.ui.Skin;
import app.ui.TagEntry;
import app.ui.SyncStatus;
import app.ui.ChannelGroup;
import app.ui.ProviderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamingActivity extends Activity {
    public EditText searchField;
    public RecyclerView resultsList;
    public TextView statusText;
    public TextView whereToWatchLabel;
    public RecyclerView libraryList;
    /**
     * Current search results; replaced with a fresh empty list when the query drops below two
     * characters, and handed to ProviderUtils.matchProviderApps when the launcher list changes.
     */
    public List appResults = new ArrayList();
    /**
     * Holds the provider launchers found by onResume, in sorted order so the next scan can be
     * compared with it entry by entry.
     */
    public ArrayList libraryResults = new ArrayList();
    public final StreamAdapter resultsAdapter = new StreamAdapter(this, 0);
    public final StreamAdapter libraryAdapter = new StreamAdapter(this, 1);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so searches run one at a time in submission order; shutdownNow in
     * onDestroy discards any still queued.
     */
    public final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Incremented on every accepted query change, short queries included, and passed to each
     * SearchTask, so a task started for an earlier query carries a number that no longer equals
     * this field.
     */
    public int searchGeneration;
    /**
     * Starts empty, so a first edit that trims to nothing is treated as unchanged and does
     * nothing.
     */
    public String lastQuery = "";
    public ChannelList libraryFilter;
    public ChannelList appFilter;
    public final StreamingTask pageListener = new StreamingTask(this, 0);

    public static final int initialMode;

    static {
        initialMode = 0;
    }

    /**
     * Chooses between a short hint when a tmdb_key is saved and setup steps that show this
     * device's local address, falling back to the literal placeholder when
     * WebSetupServer.localIpAddress returns null.
     */
    public final String emptyHint() {
        String address = WebSetupServer.localIpAddress();
        String shownAddress = "<TV address>";
        if (address != null) {
            shownAddress = address;
        }

        return !ProviderStore.getAppPrefs(this).getString("tmdb_key", "").isEmpty() ? "Type a movie or show name above.\nYou'll see every app that has it — and your IPTV library." : "Type a movie or show name above.\n\nRight now only your IPTV library is searched.\nTo also see which apps have it (Hulu, Disney+, Netflix, Prime Video, Max…), add a free TMDB key:\n☰ → Settings on the TV, then open http://" + shownAddress + ":8090 on your phone.";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so whatever it applies is already in place
        // when the layout's views are created.
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        this.setContentView(2131492870);
        // The title database addresses are settings (defaults: TMDB's own), so a stand-in can
        // take its place.
        ProviderUtils.tmdbBaseUrl = ProviderStore.getAppPrefs(this).getString("tmdb_url", this.getString(R.string.tmdb_base_url));
        ProviderUtils.tmdbImageUrl = ProviderStore.getAppPrefs(this).getString("tmdb_image_url", this.getString(R.string.tmdb_image_url));
        this.searchField = this.findViewById(2131362009);
        this.whereToWatchLabel = this.findViewById(2131362007);
        this.statusText = this.findViewById(2131362010);
        this.resultsList = this.findViewById(2131362006);
        this.libraryList = this.findViewById(2131362008);
        this.resultsList.setLayoutManager(new LinearLayoutManager(this));
        this.resultsList.setAdapter(this.resultsAdapter);
        // A null item animator turns off change animations, so a refresh redraws rows in place.
        this.resultsList.setItemAnimator(null);
        this.libraryList.setLayoutManager(new LinearLayoutManager(this));
        this.libraryList.setAdapter(this.libraryAdapter);
        this.libraryList.setItemAnimator(null);
        this.searchField.addTextChangedListener(new DelayedSearchWatcher(this, 2));
        this.searchField.setOnEditorActionListener(new ActivityEditorListener(this, 2));
        RecordingManager.attachKeypad(this, null, this.searchField, new StreamingTask(this, 1), false);
        this.whereToWatchLabel.setText("Where to watch");
        this.statusText.setText(this.emptyHint());
        // Both catalog requests, one with false and one with true, are made only when logins
        // exist; searchCatalogs skips any catalog list that is still null.
        if (XtreamCatalog.hasLogins(this)) {
            XtreamCatalog.requestCatalog(this, false, new StreamingCallback(this, 0));
            XtreamCatalog.requestCatalog(this, true, new StreamingCallback(this, 1));
        }

        this.searchField.requestFocus();
    }

    @Override
    public final void onDestroy() {
        // Drops every pending mainHandler callback, and shutdownNow interrupts a running search
        // and discards queued ones, so none of them run against a destroyed screen.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.searchExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        RecordingManager.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Wraps a catalog match as an offer whose name is a fixed label ending in Series or Movies
     * and whose type field (offer) is "IPTV", which describeOffer returns unchanged through its
     * default branch.
     */
    public static SyncStatus buildSeriesItem(MediaItem item) {
        SyncStatus offer = new SyncStatus();
        StringBuilder label = new StringBuilder("Behemoth ");
        if (item.isSeries) {
            label.append("Series");
        } else {
            label.append("Movies");
        }

        offer.name = label.toString();
        offer.offer = "IPTV";
        offer.item = item;
        return offer;
    }

    /**
     * Looks the query up in both catalogs, keeping at most 25 matches from each.
     */
    public static ArrayList searchCatalogs(String query, ChannelList firstCatalog, ChannelList secondCatalog) {
        ArrayList results = new ArrayList<>();
        ChannelList[] catalogs = {firstCatalog, secondCatalog};
        for (int i = 0; i < 2; i++) {
            ChannelList catalog = catalogs[i];
            if (catalog != null) {
                // count advances only after a result is added, so the check stops the 26th: a
                // catalog with 40 matches yields 25 groups, and both catalogs together give at
                // most 50.
                int count = 0;
                for (MediaItem item : (ArrayList<MediaItem>) XtreamCatalog.searchItems(catalog, query)) {
                    if (count >= 25) {
                        break;
                    }
                    // Every match becomes its own group with exactly one offer, so a title found
                    // in both catalogs appears twice.
                    ChannelGroup result = new ChannelGroup();
                    result.tv = item.isSeries;
                    result.title = item.title;
                    result.posterUrl = item.category;
                    result.providers.add(buildSeriesItem(item));
                    results.add(result);
                    count++;
                }
            }
        }
        return results;
    }

    /**
     * Reads the offer type from the offer field: the five known types map to short phrases,
     * "Included" also naming the shortened provider from name, and anything else, such as
     * "IPTV", is returned as is. A null type makes the string switch throw NullPointerException.
     */
    public static String describeOffer(SyncStatus offer) {
        String type = offer.offer;
        switch (type) {
            case "With ads":
                return "free with ads";
            case "Buy":
                return "buy";
            case "Free":
                return "free";
            case "Rent":
                return "rent";
            case "Included":
                return "included with " + shortenProviderName(offer.name);
            default:
                return offer.offer;
        }
    }

    /**
     * Rewrites five spelled-out "Plus" names to the "+" form, replacing every occurrence in turn;
     * other names pass through unchanged, and a null name throws.
     */
    public static String shortenProviderName(String name) {
        return name.replace("Disney Plus", "Disney+").replace("Paramount Plus", "Paramount+")
                .replace("Apple TV Plus", "Apple TV+").replace("AMC Plus", "AMC+").replace("MGM Plus", "MGM+");
    }

    @Override
    public final void onResume() {
        super.onResume();
        ProviderUtils.installedApps = null;
        ArrayList launchers = new ArrayList();
        Iterator iterator = ((ArrayList) ProviderUtils.getInstalledLaunchers(this)).iterator();

        while (iterator.hasNext()) {
            TagEntry launcher = (TagEntry) iterator.next();
            // Padding with spaces lets a provider name match at the start or end of the label as
            // well as in the middle.
            String padded = " " + ProviderUtils.normalizeTitle(launcher.value) + " ";
            boolean known = false;

            // Launcher of a known provider package
            for (String[] packages : (Collection<String[]>) ProviderUtils.PROVIDER_PACKAGES.values()) {
                // No break on a match; known can only turn true, so later entries never undo it.
                for (String packageName : packages) {
                    if (packageName.equals(launcher.name)) {
                        known = true;
                    }
                }
            }

            // Launcher whose label contains a provider name as a word
            String[] names = ProviderUtils.PROVIDER_NAMES;
            for (String name : names) {
                // Because padded starts and ends with a space, a name matches only as whole
                // words, so "abc" matches a label "abc tv" but not "abcd tv".
                if (padded.contains(" " + name + " ")) {
                    known = true;
                }
            }

            if (known) {
                launchers.add(launcher);
            }
        }

        // Sorting before comparing means the same launchers found in a different order count as
        // unchanged.
        Collections.sort(launchers, new RankComparator(17));
        boolean unchanged = launchers.size() == this.libraryResults.size();
        for (int index = 0; unchanged && index < launchers.size(); index++) {
            unchanged = ((TagEntry) launchers.get(index)).name.equals(((TagEntry) this.libraryResults.get(index)).name);
        }

        // For stored keys [a, b] a fresh [a, b] returns here without refreshing anything, while
        // [a, c] or [a, b, c] replaces the list; a first resume with no matching apps also returns
        // here, since both lists are empty.
        if (unchanged) {
            return;
        }

        this.libraryResults = launchers;
        // resultsAdapter is redrawn on every change; offers are recomputed via
        // ProviderUtils.matchProviderApps and libraryAdapter redrawn only when there are results to
        // update.
        this.resultsAdapter.notifyDataSetChanged();
        if (!this.appResults.isEmpty()) {
            ProviderUtils.matchProviderApps(this, (ArrayList) this.appResults);
            this.libraryAdapter.notifyDataSetChanged();
        }
    }

    public final void onQueryChanged() {
        // Comparing the trimmed text with lastQuery means adding or removing only outer spaces
        // starts nothing.
        String query = this.searchField.getText().toString().trim();
        if (query.equals(this.lastQuery)) {
            return;
        }

        this.lastQuery = query;
        int generation = this.searchGeneration + 1;
        this.searchGeneration = generation;
        // Queries of zero or one character clear the results and restore the opening hint instead
        // of searching; the generation was still bumped, so a search already running no longer
        // matches it.
        if (query.length() < 2) {
            this.appResults = new ArrayList();
            this.libraryAdapter.notifyDataSetChanged();
            this.whereToWatchLabel.setText("Where to watch");
            this.statusText.setText(this.emptyHint());
        } else {
            this.whereToWatchLabel.setText("Searching “" + query + "”…");
            this.statusText.setText("");
            String tmdbKey = ProviderStore.getAppPrefs(this).getString("tmdb_key", "");
            // The catalog fields are copied into locals and passed to the task in app-then-library
            // order, with the generation value captured now.
            ChannelList libraryCatalog = this.libraryFilter;
            ChannelList appCatalog = this.appFilter;
            this.searchExecutor.execute(new SearchTask(this, tmdbKey, query, appCatalog, libraryCatalog, generation));
        }
    }
}
