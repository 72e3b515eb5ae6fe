/*
 * A movie or series library screen that loads a catalog, lists its categories on one side and
 * shows a grid of the titles in the chosen category. Category choice, search and sort all fill
 * shownItems, refresh gridAdapter and rewrite the header and empty texts. refreshLists must run
 * once library is set: it derives categories, hiddenIds and visibleItems, which showCategory,
 * itemsFor and runSearch then read. Long presses on titles in the Continue watching shelf can
 * remove them, and onShelfChanged and onResume rebuild the panel when the shelf appears or
 * empties.
 */
package com.kj.glassiptv;

import app.tasks2.LoadTask;

import app.sorting.RankComparator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.BidiFormatter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActivityEditorListener;
import app.ui.ActivityKeyListener;
import app.ui.ChannelList;
import app.ui.ComparatorAdapter;
import app.ui.DelayedSearchWatcher;
import app.ui.DialogActionClickListener;
import app.ui.LibraryAction;
import app.ui.LibraryClickListener;
import app.ui.LibraryItemTask;
import app.ui.LibraryListAdapter;
import app.ui.ConfirmAction;
import app.ui.MediaItem;
import app.ui.ProviderStore;
import app.ui.RecordingManager;
import app.ui.Skin;
import app.ui.ViewFocusTask;
import app.ui.XtreamCatalog;

import java.util.ArrayList;
import java.util.List;

public class LibraryActivity extends Activity {

    /**
     * Indexed by sortMode, in step with SORT_SHORT_LABELS; the stored mode is checked against this
     * length in onCreate.
     */
    public static final String[] SORT_OPTIONS = {
        "Provider's order", "Recently added first", "A → Z", "Z → A",
        "Highest rated first", "Newest year first  (the year in the name)" };

    /**
     * Entry 0 reads "Sort" because mode 0 keeps the provider's order, so the toolbar shows no sort
     * name then.
     */
    public static final String[] SORT_SHORT_LABELS = {
        "Sort", "Newest", "A → Z", "Z → A", "Rating", "Year" };

    public EditText searchField;
    public long lastUpdate;
    public String pendingSelection;
    public boolean seriesMode;
    public String currentCategory;
    /**
     * Starts empty, not null, so the isEmpty checks in showCategory, selectCategory and
     * onShelfChanged work before any search.
     */
    public String searchQuery = "";
    /**
     * 2 columns in names mode and 5 in pictures mode, chosen once in onCreate before the grid
     * layout is made.
     */
    public int columns = 5;

    public TextView headerText, emptyText;
    public RecyclerView categoryList, itemGrid;
    public TextView sortButton, viewToggleButton;
    public int sortMode;
    public boolean namesMode;

    public ChannelList library;
    /**
     * Either library.channels itself, when nothing is hidden, or a filtered copy; "All" and
     * "Recently added" both draw from it.
     */
    public java.util.ArrayList visibleItems;
    public List shownItems = new ArrayList<>();
    /**
     * Final and refilled in place by refreshLists, so the same list object stays in use for the
     * whole life of the activity.
     */
    public final ArrayList categories = new ArrayList<>();
    /**
     * Empty until refreshLists runs, so search filtering is skipped before then.
     */
    public java.util.Set hiddenIds = java.util.Collections.emptySet();
    public final LibraryListAdapter categoryAdapter = new LibraryListAdapter(this, 0);
    public final LibraryListAdapter gridAdapter = new LibraryListAdapter(this, 1);

    /**
     * Bound to the main looper so posted tasks touch views on the UI thread; onDestroy clears
     * every pending callback on it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final LibraryAction clearSelectionTask = new LibraryAction(this, 2);
    public final LibraryAction refreshTask = new LibraryAction(this, 3);
    public final LibraryAction libraryListener = new LibraryAction(this, 4);

    // ── category list, built fresh each time it is used ──────────────────────

    public final ArrayList buildCategories() {
        // The three fixed shelves always lead, followed by the provider's group names in
        // library.groups key order, before any saved reordering.
        ArrayList all = new ArrayList<>();
        all.add("Continue watching");
        all.add("Recently added");
        all.add("All");
        all.addAll(library.groups.keySet());
        return all;
    }

    /**
     * Needs library set, since buildCategories reads library.groups.
     */
    public final void refreshLists() {
        categories.clear();
        String type = getTypeName();
        // The saved order and hidden set are stored per type name, so movies and series keep
        // separate layouts.
        ArrayList ordered = ProviderStore.sortByOrder(this,
                type, buildCategories());
        ordered.removeAll(ProviderStore.getHiddenSet(this,
                type));
        categories.addAll(ordered);
        // The shelf entry is dropped only when nothing in it resolves to a loaded title, so an
        // empty shelf never appears.
        if (getContinueWatching().isEmpty()) categories.remove("Continue watching");
        // The editor entry is always added last, after hiding and ordering, so it can't be hidden
        // or moved.
        categories.add("\u270E  Hide & reorder categories");

        hiddenIds = ProviderStore.getHiddenSet(this,
                getTypeName());
        // With no hidden entries the channel list is shared rather than copied, so visibleItems
        // and library.channels are then the same list.
        if (hiddenIds.isEmpty()) {
            visibleItems = library.channels;
        } else {
            visibleItems = new java.util.ArrayList<>();
            for (MediaItem item : (ArrayList<MediaItem>) library.channels) {
                if (!hiddenIds.contains(item.category)) visibleItems.add(item);
            }
        }
        categoryAdapter.notifyDataSetChanged();
    }

    public final ArrayList getContinueWatching() {
        // Returns an empty list while the catalog is still loading.
        ArrayList shelf = new ArrayList<>();
        if (library == null) return shelf;
        // Saved ids are kept under "s" for series and "m" for movies; ids missing from
        // library.index are skipped, and the saved order is kept.
        for (String id : (ArrayList<String>) ProviderStore.getContinueWatching(this,
                seriesMode ? "s" : "m")) {
            MediaItem item = (MediaItem) library.index.get(id);
            if (item != null) shelf.add(item);
        }
        return shelf;
    }

    public final String getTypeName() {
        return seriesMode ? "series" : "movies";
    }

    public final void updateToolbarLabels() {
        sortButton.setText("⇅  " + SORT_SHORT_LABELS[sortMode]);
        viewToggleButton.setText(namesMode ? "☰  Names" : "▦  Pictures");
    }

    // ── display ──────────────────────────────────────────────────────────────

    public final void showCategory(String name) {
        // An empty query is cleared from both the field and searchQuery first, so later checks see
        // no search running.
        currentCategory = name;
        if (!searchQuery.isEmpty()) {   // a category choice ends any search
            searchQuery = "";
            searchField.setText("");
        }
        // The shelf keeps its own order; every other category goes through the chosen sort.
        shownItems = "Continue watching".equals(name)
                ? itemsFor(name) : sortItems(itemsFor(name));
        gridAdapter.notifyDataSetChanged();
        itemGrid.scrollToPosition(0);

        // Example: "All" with 42 titles in mode 4 reads "All · 42 · Rating"; mode 0 adds nothing
        // after the count.
        headerText.setText(name + "   ·   " + shownItems.size()
                + ("Continue watching".equals(name) ? "   ·   ☰ on a title to remove it"
                        : sortMode == 0 ? "" : "   ·   " + SORT_SHORT_LABELS[sortMode]));
        emptyText.setText(shownItems.isEmpty() ? "Nothing here" : "");
        // Every category row is refreshed with the "sel" payload so the rows reflect the new
        // currentCategory.
        categoryAdapter.notifyItemRangeChanged(0, categories.size(), "sel");
    }

    public final List itemsFor(String category) {
        if ("Continue watching".equals(category)) return getContinueWatching();
        if ("Recently added".equals(category)) {
            // only titles that survived the category hide-list
            return XtreamCatalog.topByRating(200, visibleItems);
        }
        if ("All".equals(category)) return visibleItems;
        List group = (List) library.groups.get(category);
        // A name with no group gives an empty list rather than null, so callers can call size and
        // isEmpty directly.
        return group == null ? new ArrayList<>() : group;
    }

    public final List sortItems(List items) {
        // Returns the list it was given for mode 0 or fewer than two items; otherwise it sorts a
        // copy so the shared library lists keep their order.
        if (sortMode == 0 || items.size() < 2) return items;
        ArrayList sorted = new ArrayList<>(items);
        java.util.Comparator byName = new RankComparator(12);
        java.util.Comparator order;
        switch (sortMode) {
            case 1: order = new RankComparator(13); break;     // recently added first
            case 2: order = byName; break;               // A → Z
            // Z → A is the reverse of the same name comparator used for A → Z, and the rating and
            // year orders also take it.
            case 3: order = byName.reversed(); break;    // Z → A
            case 4: order = new ComparatorAdapter(byName, 0); break;             // highest rated first
            default: order = new ComparatorAdapter(byName, 1); break;    // by year in the name, newest first
        }
        sorted.sort(order);
        return sorted;
    }

    /** Scrolls the category list to the current category and focuses it. */
    public final void scrollToCurrentCategory() {
        // A category not in the list gives index -1, which is moved to 0, the first entry.
        int position = Math.max(0, categories.indexOf(currentCategory));
        RecyclerView list = categoryList;
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            list.scrollToPosition(position);
            // Focus is handed over 40 ms later, after the scroll has been requested.
            list.postDelayed(new ViewFocusTask(this, list, position, 8, 0), 40L);
        }
    }

    // ── search ───────────────────────────────────────────────────────────────

    public final void runSearch() {
        if (library == null) return;
        String query = searchField.getText().toString().trim();
        // A trimmed query equal to the current one does nothing, so typing a trailing space
        // doesn't run the search again.
        if (query.equals(searchQuery)) return;
        searchQuery = query;

        if (query.isEmpty()) {
            // Clearing the search goes back to the last category, or to the first one if none was
            // chosen yet.
            String back = currentCategory == null ? (String) categories.get(0) : currentCategory;
            currentCategory = null;
            showCategory(back);
            return;
        }

        // Hidden titles stay hidden.
        ArrayList found = XtreamCatalog.searchItems(library, query);
        // Matches are filtered against hiddenIds by their poster field, as refreshLists does for
        // visibleItems.
        if (!hiddenIds.isEmpty()) {
            ArrayList kept = new ArrayList<>();
            for (MediaItem item : (ArrayList<MediaItem>) found) {
                if (!hiddenIds.contains(item.category)) kept.add(item);
            }
            found = kept;
        }
        // Search results follow the chosen sort, but the header shows the query and count rather
        // than the sort name.
        shownItems = sortItems(found);
        gridAdapter.notifyDataSetChanged();
        itemGrid.scrollToPosition(0);

        headerText.setText("Search “" + wrapForDisplay(query) + "”   ·   "
                + shownItems.size() + " found");
        emptyText.setText(shownItems.isEmpty()
                ? "No " + (seriesMode ? "series" : "movies") + " match “"
                        + wrapForDisplay(query) + "”" : "");
    }

    /** Bidirectional Unicode wrapping keeps a right-to-left query in its order
     *  inside the surrounding text. */
    public static String wrapForDisplay(String text) {
        return BidiFormatter.getInstance().unicodeWrap(text);
    }

    // ── choosing a category ──────────────────────────────────────────────────

    /** A choice in the category list: the edit entry opens the category editor,
     *  any other entry shows that category and moves to its first title. */
    public static void selectCategory(LibraryActivity activity, String name) {
        // Any pending clearSelectionTask is dropped first so it can't run after this choice.
        activity.uiHandler.removeCallbacks(activity.clearSelectionTask);
        if (name == null) return;

        if ("\u270E  Hide & reorder categories".equals(name)) {
            // "All" goes to the editor as a one-item set, while buildCategories gives it the full
            // list without the editor entry or hiding.
            ProviderStore.showSizedDialog(activity, activity.getTypeName(),
                    activity.seriesMode ? "series categories" : "movie categories",
                    activity.buildCategories(),
                    java.util.Collections.singleton("All"),
                    new LibraryAction(activity, 1));
            return;
        }

        // The grid is refilled only if the category changed or a search is showing; choosing the
        // same category again just moves focus.
        if (!name.equals(activity.currentCategory) || !activity.searchQuery.isEmpty()) {
            activity.showCategory(name);
        }
        if (activity.shownItems.isEmpty()) return;

        // hand focus to the first title
        RecyclerView grid = activity.itemGrid;
        RecyclerView.Adapter adapter = grid.getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            grid.scrollToPosition(0);
            grid.postDelayed(new ViewFocusTask(activity, grid, 0, 8, 0), 40L);
        }
    }

    // ── a title, long-pressed ────────────────────────────────────────────────

    /**
     * Long press on a title. A title on the Continue watching shelf gets a menu
     * to open it or remove it from the shelf; any other title simply opens.
     */
    public static void showItemMenu(LibraryActivity activity, MediaItem item) {
        ArrayList shelf = activity.getContinueWatching();
        boolean inShelf = false;
        // A title counts as on the shelf if any shelf entry has the same id, so the loop checks
        // every entry.
        for (MediaItem other : (ArrayList<MediaItem>) shelf) inShelf |= other.id.equals(item.id);
        if (!inShelf) { activity.openDetails(item); return; }

        ArrayList labels = new ArrayList<>();
        ArrayList actions = new ArrayList<>();

        labels.add("▶   Open");
        // Each action is added right after its label, so a dialog position in labels picks the
        // action at the same index.
        actions.add(new LibraryItemTask(activity, item, 0));

        labels.add("✗   Remove from Continue watching");
        actions.add(new LibraryItemTask(activity, item, 1));
        // "Remove all" is offered only with at least two titles on the shelf, and its label shows
        // the count.
        if (shelf.size() > 1) {
            labels.add("✗   Remove all  (" + shelf.size() + ")");
            actions.add(new LoadTask(activity, shelf, item, 4));
        }

        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(item.title)
                .setItems((CharSequence[]) labels.toArray(new String[0]),
                        new DialogActionClickListener(0, actions)).show();
    }

    /** After a title left the shelf: rebuilds the lists and keeps the place. */
    public final void onShelfChanged(MediaItem item) {
        if ("Continue watching".equals(currentCategory) && searchQuery.isEmpty()) {
            // Finds the index of the removed title in the grid, 0 if it isn't found, so focus can
            // land near the same place.
            int position = 0;
            for (int index = 0; index < shownItems.size(); index++) {
                if (((MediaItem) shownItems.get(index)).id.equals(item.id)) {
                    position = index;
                }
            }
            refreshLists();
            currentCategory = null;
            boolean shelfKept = categories.contains("Continue watching");
            // Shows the shelf again when it is kept, else the first category; currentCategory is
            // cleared just before.
            showCategory(shelfKept ? "Continue watching" : (String) categories.get(0));
            if (shelfKept) {
                // Example: removing the title at index 3 of four leaves three, so the target is
                // min(3, 2) = 2; an empty grid gives -1, which fails the range check.
                int target = Math.min(position, shownItems.size() - 1);
                RecyclerView grid = itemGrid;
                RecyclerView.Adapter adapter = grid.getAdapter();
                if (adapter != null && target >= 0 && target < adapter.getItemCount()) {
                    grid.scrollToPosition(target);
                    grid.postDelayed(new ViewFocusTask(this, grid, target, 8, 0), 40L);
                }
            } else {
                // With the shelf gone from the panel, focus returns to the category list instead.
                scrollToCurrentCategory();
            }
            return;
        }
        // Outside the shelf view the grid keeps its titles and only refreshes each row with the
        // "p" payload.
        refreshLists();
        gridAdapter.notifyItemRangeChanged(0, shownItems.size(), "p");
    }

    public final void openDetails(MediaItem item) {
        startActivity(new Intent(this, DetailsActivity.class)
                .putExtra("series", item.isSeries).putExtra("id", item.id));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The skin is applied before super.onCreate and setContentView so the inflated views use
        // it.
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        seriesMode = getIntent().getBooleanExtra("series", false);
        ((TextView) findViewById(R.id.title)).setText(seriesMode ? "Series" : "Movies");

        categoryList = findViewById(R.id.category_list);
        itemGrid = findViewById(R.id.item_grid);
        headerText = findViewById(R.id.row_header);
        emptyText = findViewById(R.id.empty);
        searchField = findViewById(R.id.search_field);
        sortButton = findViewById(R.id.btn_sort);
        viewToggleButton = findViewById(R.id.btn_view);

        // per-type. Fall back to 0 if the stored value is out of range.
        sortMode = getApplicationContext().getSharedPreferences("app", MODE_PRIVATE)
                .getInt("lib_sort_" + getTypeName(), 0);
        // A stored mode outside the options, such as 7 with six options, falls back to 0, the
        // provider's order.
        if (sortMode < 0 || sortMode >= SORT_OPTIONS.length) sortMode = 0;
        namesMode = getApplicationContext().getSharedPreferences("app", MODE_PRIVATE)
                .getBoolean("lib_names_" + getTypeName(), false);
        columns = namesMode ? 2 : 5;
        updateToolbarLabels();
        // Both toolbar buttons share one key listener.
        sortButton.setOnClickListener(new LibraryClickListener(this, 0));
        viewToggleButton.setOnClickListener(new LibraryClickListener(this, 1));
        ActivityKeyListener toolbarDown = new ActivityKeyListener(this, 0);
        sortButton.setOnKeyListener(toolbarDown);
        viewToggleButton.setOnKeyListener(toolbarDown);

        categoryList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        categoryList.setAdapter(categoryAdapter);
        categoryList.setItemAnimator(null);

        itemGrid.setLayoutManager(new GridLayoutManager(this, columns));
        itemGrid.setAdapter(gridAdapter);
        itemGrid.setItemAnimator(null);

        searchField.addTextChangedListener(new DelayedSearchWatcher(this, 0));
        searchField.setOnEditorActionListener(new ActivityEditorListener(this, 0));

        RecordingManager.attachKeypad(this,
                new ActivityKeyListener(this, 1),
                searchField, new LibraryAction(this, 0),
                true);

        // This loading text stays until the catalog callback replaces the contents.
        emptyText.setText("Loading " + (seriesMode ? "series" : "movies") + "…");

        XtreamCatalog.requestCatalog(this,
                seriesMode, new ConfirmAction(this, 0));

        // Held in a static field on XtreamCatalog; onDestroy clears it only while it still points
        // at this activity's listener, so another instance's listener is left alone.
        XtreamCatalog.refreshTask = libraryListener;
    }

    @Override
    public final void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        if (XtreamCatalog.refreshTask == libraryListener) XtreamCatalog.refreshTask = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Nothing to refresh before the catalog has loaded.
        if (library == null) return;
        // the shelf appearing/emptying while we were away changes the panel
        String keptCategory = currentCategory;
        boolean inPanel = categories.contains("Continue watching");
        boolean shouldShowShelf = !getContinueWatching().isEmpty();
        // The panel is rebuilt only if the shelf appeared or emptied while away, since shelf
        // entries can change on another screen.
        if (inPanel != shouldShowShelf) refreshLists();

        if (searchQuery.isEmpty() && "Continue watching".equals(keptCategory)) {
            currentCategory = null;
            // If the shelf is gone the first category is shown instead, and focus goes to its
            // first title.
            String keep = categories.contains(keptCategory)
                    ? keptCategory : (String) categories.get(0);
            showCategory(keep);
            if (!shownItems.isEmpty()) {
                RecyclerView grid = itemGrid;
                RecyclerView.Adapter adapter = grid.getAdapter();
                if (adapter != null && adapter.getItemCount() > 0) {
                    grid.scrollToPosition(0);
                    grid.postDelayed(new ViewFocusTask(this, grid, 0, 8, 0), 40L);
                }
            }
        } else {
            gridAdapter.notifyItemRangeChanged(0, shownItems.size(), "p");
        }
    }

    @Override
    public final void onPause() {
        // The keyboard is hidden whenever the screen leaves the foreground.
        RecordingManager.hideKeyboard(this);
        super.onPause();
    }
}
