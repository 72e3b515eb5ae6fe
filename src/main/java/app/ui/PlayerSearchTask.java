/*
 * Action 0 searches the guide and, when hasLogins is true, the movie and series catalog as well,
 * then hands the combined list to a ResultsListener. Any other action opens setup for the provider
 * named in query.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.tasks.ResultsListener;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.SetupActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class PlayerSearchTask implements Runnable {
    public final int action;
    public final PlayerActivity activity;
    public final String query;

    public PlayerSearchTask(PlayerActivity pa, String arg, int action) {
        this.action = action;
        this.activity = pa;
        this.query = arg;
    }

    @Override
    public final void run() {
        PlayerActivity pa = this.activity;
        switch(this.action) {
            case 0:
                String query = this.query;
                pa.showBanner("Looking for “" + query + "”…", false);
                ResultsListener listener = new ResultsListener(pa, query, 5);
                Handler handler = SearchIndex.mainHandler;
                Context applicationContext = pa.getApplicationContext();
                ArrayList newProperty = new ArrayList();
                long jCurrentTimeMillis = System.currentTimeMillis();
                // Guide matches cover the span from now to 24 hours ahead, with 40 passed as the
                // last argument, and they go into the list first.
                newProperty.addAll(SearchIndex.searchPrograms(ChannelRepository.getInstance(applicationContext), query, jCurrentTimeMillis, TimeUnit.DAYS.toMillis(1L) + jCurrentTimeMillis, 40));
                // Without logins the guide matches are delivered straight away. Otherwise
                // SearchCallback appends catalog matches to the same list before delivering it.
                if (!XtreamCatalog.hasLogins(applicationContext)) {
                    listener.onResults(newProperty);
                } else {
                    XtreamCatalog.requestCatalog(applicationContext, true, new SearchCallback(applicationContext, query, newProperty, listener, 0));
                }
                break;
            default:
                // In this mode query carries the provider name, which is passed as the provider
                // extra.
                pa.startActivity(new Intent(pa, (Class<?>) SetupActivity.class).putExtra("provider", this.query).addFlags(131072));
                break;
        }
    }
}
