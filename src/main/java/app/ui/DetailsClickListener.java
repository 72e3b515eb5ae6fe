/*
 * Starts playback from the details screen by calling back into DetailsActivity: series go through
 * playEpisode, and movies through launchPlayer with one-element arrays of url, title and key. The
 * flag passed to playEpisode and the start position passed to launchPlayer tell a fresh start from
 * a resume.
 */
package app.ui;

import android.view.View;

import com.kj.glassiptv.DetailsActivity;

import java.util.ArrayList;

/** Play (mode 0): a series starts at its first episode, a movie from the start.
   Continue (other modes): a series resumes the last-watched episode, a movie its saved position. */
public final class DetailsClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final DetailsActivity activity;

    public DetailsClickListener(DetailsActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
            case 0: {
                DetailsActivity activity = this.activity;
                if (activity.args.isSeries) {
                    ArrayList episodes = activity.collectEpisodes();
                    // With no episodes the click does nothing; false selects a start from the
                    // beginning rather than a resume.
                    if (!episodes.isEmpty()) activity.playEpisode((ChannelRow) episodes.get(0), false);
                } else {
                    // The final argument is 0 here, while the resume branch passes the saved
                    // position instead.
                    activity.launchPlayer(new String[]{XtreamCatalog.buildMovieUrl(activity, activity.args)}, new String[]{activity.args.title},
                            new String[]{activity.args.getKey()}, 0, 0);
                }
                return;
            }
            default: {
                DetailsActivity activity = this.activity;
                if (activity.args.isSeries) {
                    var last = activity.findLastWatched();
                    // If there is no last-watched episode, the click is ignored.
                    if (last != null) activity.playEpisode(last, true);
                } else {
                    // The saved position is looked up by the same key that is passed to the
                    // player.
                    long resume = ProviderStore.getResumePosition(activity, activity.args.getKey());
                    activity.launchPlayer(new String[]{XtreamCatalog.buildMovieUrl(activity, activity.args)}, new String[]{activity.args.title},
                            new String[]{activity.args.getKey()}, 0, resume);
                }
            }
        }
    }
}
