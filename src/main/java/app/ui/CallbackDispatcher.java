/*
 * Receives a catalog load (ChannelList) and passes it on, by mode. Mode 0 hands the result to a
 * thread waiting on a latch: it stores it and the error in the slot array and counts the latch down.
 * Mode 2 fills DetailsActivity for the title with the given id: it shows the catalog entry at once,
 * wires the Play and Resume buttons, then fetches the provider's get_vod_info or get_series_info
 * on XtreamCatalog's executor and hands the parsed EpisodeDetails to ConfirmAction mode 2 on the
 * main thread.
 */
package app.ui;

import android.view.View;

import com.kj.glassiptv.DetailsActivity;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class CallbackDispatcher implements ResultCallback {
    public final int mode;
    public final Object target;
    public final Object arg;

    public CallbackDispatcher(Object target, Object arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void onResult(Object result, String error) {
        switch (mode) {
            case 0:
                ((Object[]) target)[0] = result;
                ((Object[]) target)[1] = error;
                ((CountDownLatch) arg).countDown();
                return;
            default: {
                DetailsActivity activity = (DetailsActivity) target;
                String id = (String) arg;
                if (activity.isFinishing()) return;
                ChannelList library = (ChannelList) result;
                MediaItem item = library == null ? null : library.index.get(id);
                if (item == null) {
                    activity.rating.setText(library == null ? "Could not load the catalog: " + error
                            : "This title is no longer offered by the provider.");
                    return;
                }
                activity.args = item;
                activity.title.setText(item.title);
                if (!item.logo.isEmpty()) {
                    TmdbImageLoader.loadImage(com.bumptech.glide.Glide.with(activity.getApplicationContext()),
                            item.logo, "w500", activity.poster);
                }
                activity.rating.setText("Loading…");
                // A series can be played only once its episodes are known.
                if (item.isSeries) {
                    activity.playButton.setEnabled(false);
                    activity.tabsDivider.setVisibility(View.GONE);
                    activity.list.setVisibility(View.GONE);
                }
                activity.playButton.setOnClickListener(new DetailsClickListener(activity, 0));
                activity.resumeButton.setOnClickListener(new DetailsClickListener(activity, 1));
                activity.updateButtons();

                String providerId = ProviderStore.getProviderId(item.id);
                String[] creds = XtreamCatalog.loadServerCredentials(activity, providerId);
                String url = XtreamCatalog.buildApiUrl(creds) + (item.isSeries
                        ? "&action=get_series_info&series_id=" : "&action=get_vod_info&vod_id=")
                        + PlaylistParser.urlEncode(ProviderStore.stripProviderPrefix(item.id));
                String userAgent = ProviderStore.getUserAgent(activity, providerId);
                XtreamCatalog.executor.execute(() -> {
                    EpisodeDetails details = null;
                    String failure = null;
                    try {
                        HttpFetcher.userAgent.set(userAgent);
                        details = new EpisodeDetails();
                        XtreamCatalog.parseMovieInfo(new JSONObject(HttpFetcher.readText(url)), details, providerId, item.isSeries);
                    } catch (Exception e) {
                        details = null;
                        failure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    }
                    EpisodeDetails loaded = details;
                    String message = failure;
                    XtreamCatalog.mainHandler.post(() -> new ConfirmAction(activity, 2).onResult(loaded, message));
                });
            }
        }
    }
}
