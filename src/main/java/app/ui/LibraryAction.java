/*
 * Runs one of several LibraryActivity updates as a Runnable, chosen by the integer code given at
 * construction. This lets each update be posted to a handler or view and run later on the UI
 * thread. Codes 0 to 3 each select a fixed step, and any other value requests the Xtream catalog.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.LibraryActivity;

import java.util.ArrayList;

/** Deferred actions for LibraryActivity, chosen by action index. */
public final class LibraryAction implements Runnable {
    public final int action;
    public final LibraryActivity activity;

    /**
     * The second argument becomes the action code that run switches on.
     */
    public LibraryAction(LibraryActivity activity, int time) {
        this.action = time;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LibraryActivity activity = this.activity;
        switch (action) {
            case 0:
                // Cancels any pending refreshTask so it cannot run right after this search.
                activity.uiHandler.removeCallbacks(activity.refreshTask);
                activity.runSearch();
                if (!activity.shownItems.isEmpty()) {
                    RecyclerView recyclerView = activity.itemGrid;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Scrolling and focusing happen only when the grid's adapter actually has
                    // rows. Otherwise the method just returns after the search.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        recyclerView.scrollToPosition(0);
                        // The focus task is posted 40 ms later rather than run at once, so it runs
                        // after the scroll request has been handled.
                        recyclerView.postDelayed(new ViewFocusTask(activity, recyclerView, 0, 8, 0), 40L);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // The current category is saved before refreshLists, because currentCategory is
                // cleared next.
                String str = activity.currentCategory;
                activity.refreshLists();
                activity.currentCategory = null;
                ArrayList arrayList = activity.categories;
                // Reopens the saved category if it still exists, otherwise the first one. This
                // requires categories to be non-empty after refreshLists.
                activity.showCategory(!arrayList.contains(str) ? (String) arrayList.get(0) : str);
                activity.scrollToCurrentCategory();
                return;
            case 2:
                String str2 = activity.pendingSelection;
                // Applies the pending selection only if it is set, differs from the category
                // already shown, and is not the hide-and-reorder menu entry.
                if (str2 != null && !str2.equals(activity.currentCategory) && !"✎  Hide & reorder categories".equals(activity.pendingSelection)) {
                    activity.showCategory(activity.pendingSelection);
                    return;
                }
                return;
            case 3:
                activity.runSearch();
                return;
            default:
                XtreamCatalog.requestCatalog(activity, activity.seriesMode, new ConfirmAction(activity, 1));
                return;
        }
    }
}
