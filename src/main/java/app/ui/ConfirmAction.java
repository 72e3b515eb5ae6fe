/*
 * Hands the outcome of an asynchronous load to the screen that asked for it, with the branch
 * chosen by kind. Kind 0 applies a first library load to a LibraryActivity, kind 1 swaps in a
 * later library result, and any other kind fills a DetailsActivity from EpisodeDetails. Each
 * branch casts both the result and the stored activity to the types its kind expects, so the kind
 * must match the activity passed in. Nothing is changed once the activity is finishing, and a null
 * result means the load failed, with the error text explaining why.
 */
package app.ui;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.LibraryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shows loaded library content in LibraryActivity and loaded details in DetailsActivity. */
public final class ConfirmAction implements ResultCallback {
    /**
     * Selects the branch in onResult; the same value decides how both result and activity are
     * cast.
     */
    public final int kind;
    public final Activity activity;
    public ConfirmAction(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Receives either a result, or null together with an error message; the activity's finishing
     * state is checked before any view is touched.
     */
    @Override public void onResult(Object result, String error) {
        Activity target = this.activity;
        switch (kind) {
            case 0: {
                ChannelList library = (ChannelList) result;
                LibraryActivity activity = (LibraryActivity) target;
                if (!activity.isFinishing()) {
                    if (library == null) {
                        // For example, a failed series load shows "Could not load series:" with
                        // the error on the next line.
                        activity.emptyText.setText(new StringBuilder("Could not load ")
                                .append(activity.seriesMode ? "series" : "movies").append(":\n").append(error).toString());
                    } else {
                        // The library is stored before categories are built, because
                        // refreshLists and the selection below read the activity's fields; the
                        // first category is then selected and the list filled.
                        activity.library = library;
                        activity.refreshLists();
                        activity.showCategory((String) activity.categories.get(0));
                        activity.scrollToCurrentCategory();
                        String notice = library.label;
                        if (notice != null) {
                            // The duration argument 1 is Toast.LENGTH_LONG.
                            Toast.makeText(activity, notice, 1).show();
                        }
                    }
                }
                return;
            }
            case 1: {
                ChannelList library = (ChannelList) result;
                LibraryActivity activity = (LibraryActivity) target;
                // A null result, or the very object already shown, is ignored, so a refresh that
                // brings nothing new leaves the screen as it is.
                if (!activity.isFinishing() && library != null && library != activity.library) {
                    // The new library is kept even when the list is not rebuilt, so it is used the
                    // next time the list is built.
                    activity.library = library;
                    // Only rebuild the list while the user is not searching or browsing it.
                    if (activity.searchQuery.isEmpty() && !activity.searchField.hasFocus() && !activity.itemGrid.hasFocus()) {
                        // The selected category is saved before the rebuild; currentCategory is
                        // then cleared, and the saved one is reselected if it still exists,
                        // otherwise the first category is chosen.
                        String current = activity.currentCategory;
                        activity.refreshLists();
                        activity.currentCategory = null;
                        ArrayList categories = activity.categories;
                        activity.showCategory(!categories.contains(current) ? (String) categories.get(0) : current);
                        activity.scrollToCurrentCategory();
                    }
                }
                return;
            }
            default: {
                EpisodeDetails details = (EpisodeDetails) result;
                DetailsActivity activity = (DetailsActivity) target;
                if (!activity.isFinishing()) {
                    TextView status = activity.rating;
                    String empty = "";
                    // Any earlier status text is cleared before the result is shown.
                    status.setText("");
                    if (details == null) {
                        // Only a series reports the failure; for a movie the status stays empty.
                        activity.rating.setText(activity.args.isSeries ? "Could not load the episodes: " + error : empty);
                    } else {
                        activity.groups = details;
                        StringBuilder builder = new StringBuilder();
                        // The meta line gathers release date, genre, duration, rating and watch
                        // progress, in that order, through appendSeparated.
                        DetailsActivity.appendSeparated(builder, details.releaseDate);
                        DetailsActivity.appendSeparated(builder, details.genre);
                        DetailsActivity.appendSeparated(builder, details.duration);
                        String rating;
                        // The details rating wins and the item's own rating is the fallback, so an
                        // empty details rating with an item rating of "7.2" gives "★ 7.2".
                        if (!details.rating.isEmpty()) {
                            rating = details.rating;
                        } else {
                            rating = activity.args.rating;
                        }
                        if (!rating.isEmpty()) {
                            DetailsActivity.appendSeparated(builder, "\u2605 ".concat(rating));
                        }
                        if (WatchHistory.hasEntries(activity)) {
                            DetailsActivity.appendSeparated(builder,
                                    WatchHistory.progressText(activity, WatchHistory.keyOf(activity.args.id)));
                        }
                        // metaText is left untouched when nothing was gathered, so any text
                        // already in it stays.
                        if (builder.length() > 0) {
                            activity.info.setText(builder);
                        }
                        activity.description.setText(details.plot);
                        String cast;
                        if (details.cast.isEmpty()) {
                            cast = "";
                        } else {
                            cast = "Cast: " + details.cast;
                        }
                        // Cast and director are joined by a newline only when both exist: cast "A,
                        // B" with director "C" gives "Cast: A, B\nDirector: C", director alone
                        // gives "Director: C", and neither gives an empty string.
                        String credits = !details.director.isEmpty()
                                ? new StringBuilder().append(cast).append(!cast.isEmpty() ? "\n" : empty)
                                .append("Director: ").append(details.director).toString() : cast;
                        activity.cast.setText(credits);
                        if (!details.backdropUrl.isEmpty()) {
                            TmdbImageLoader.loadImage(com.bumptech.glide.Glide.with(activity.getApplicationContext()),
                                    details.backdropUrl, "w1280", activity.backdrop);
                        }
                        // The poster from the details is used only when the item had no poster URL
                        // of its own.
                        if (activity.args.logo.isEmpty() && !details.posterUrl.isEmpty()) {
                            TmdbImageLoader.loadImage(com.bumptech.glide.Glide.with(activity.getApplicationContext()),
                                    details.posterUrl, "w500", activity.poster);
                        }
                        // Episodes are set up only for a series; for a movie the method ends here.
                        if (activity.args.isSeries) {
                            if (activity.groups.seasons.isEmpty()) {
                                activity.rating.setText("No episodes available.");
                            } else {
                                activity.playButton.setEnabled(true);
                                // The play label names the first entry from collectEpisodes, for
                                // example season 2 episode 5 gives "▶  Play S2 E5".
                                ChannelRow first = activity.collectEpisodes().get(0);
                                activity.playButton.setText("\u25b6  Play S" + first.count + " E" + first.position);
                                // Old season buttons are removed first, so a repeated result does
                                // not duplicate them.
                                activity.tabBar.removeAllViews();
                                for (Map.Entry<Integer, List<ChannelRow>> entry : activity.groups.seasons.entrySet()) {
                                    Button button = (Button) activity.getLayoutInflater()
                                            .inflate(2131492889, activity.tabBar, false);
                                    Integer key = (Integer) entry.getKey();
                                    int season = key;
                                    button.setText("Season " + season + "  (" + ((List) entry.getValue()).size()
                                            + ")");
                                    // Each button is tagged with its season number and gets click
                                    // and focus listeners bound to that season.
                                    button.setTag(key);
                                    button.setOnClickListener(new ItemClickListener(season, 0, activity));
                                    button.setOnFocusChangeListener(new DetailsFocusListener(activity, season));
                                    activity.tabBar.addView(button);
                                }
                                // Visibility 0 is View.VISIBLE.
                                activity.tabsDivider.setVisibility(0);
                                activity.list.setVisibility(0);
                                // Opens the season of the episode to resume, or the season under
                                // the first key of seasons when there is none.
                                ChannelRow resume = activity.findLastWatched();
                                activity.selectGroup(resume != null ? resume.count
                                        : ((Integer) activity.groups.seasons.firstKey()).intValue(), false);
                                activity.updateButtons();
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
