/*
 * Runs deferred work on a list or a logo, chosen by kind. Kinds 0, 2 and 3 move focus to the row
 * at position in a RecyclerView of LibraryActivity, MultiViewActivity or PlayerActivity. When the
 * row is not ready yet, they post a fresh task with one retry fewer after 40 ms, and they stop
 * without notice at zero. Kind 1 starts a Glide bitmap request for a logo URL and hands the
 * position and retry count, the logo's width and height, to a BitmapLoadTarget. The fields are
 * final, so each retry is a new instance.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.LogoCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.MultiViewActivity;
import com.kj.glassiptv.PlayerActivity;

/**
 * Focuses a list row once its view exists, retrying every 40 ms while retries are left; kind 1
 * loads a logo bitmap instead.
 */
public final class ViewFocusTask implements Runnable {
    public final int kind;
    /**
     * The activity or LogoCache, cast according to kind.
     */
    public final Object target;
    /**
     * A RecyclerView for the focus kinds, and the logo URL string for kind 1.
     */
    public final Object view;
    public final int position;
    /**
     * Remaining reposts: 5 allows up to five further attempts, about 200 ms in all.
     */
    public final int retriesLeft;
    public ViewFocusTask(Object target, Object view, int position, int retriesLeft, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.position = position;
        this.retriesLeft = retriesLeft;
    }

    @Override public void run() {
        RecyclerView.ViewHolder holder = null;
        int retries = this.retriesLeft;
        Object view = this.view;
        Object target = this.target;
        switch (kind) {
            case 0: {
                LibraryActivity activity = (LibraryActivity) target;
                RecyclerView list = (RecyclerView) view;
                // The row's holder is fetched only while no adapter update is pending; otherwise it
                // counts as missing and the task retries.
                boolean pending = list.hasPendingAdapterUpdates();
                int position = this.position;
                if (!pending) {
                    holder = list.findViewHolderForAdapterPosition(position);
                }
                if (holder != null) {
                    // Unlike kinds 2 and 3, the row gets focus without a check that it is attached
                    // to the window.
                    holder.itemView.requestFocus();
                } else if (retries > 0) {
                    list.postDelayed(new ViewFocusTask(activity, list, position, retries - 1, 0), 40L);
                }
                return;
            }
            case 1: {
                LogoCache cache = (LogoCache) target;
                // Builds a Bitmap request against the cache's context for the URL held in view.
                RequestManager manager = Glide.with((Context) cache.context);
                RequestBuilder<Bitmap> request = manager.asBitmap();
                String url = (String) view;
                BaseRequestOptions options = request.load(url);
                RequestBuilder fitted = (RequestBuilder) options.fitCenter();
                int position = this.position;
                // The cache, the logo size (position and retry count) and the URL go to a
                // BitmapLoadTarget, which the request loads into.
                fitted.into(new BitmapLoadTarget(cache, position, retries, url));
                return;
            }
            case 2: {
                MultiViewActivity activity = (MultiViewActivity) target;
                // Visibility 0 is View.VISIBLE; when the list panel is hidden, the task stops
                // without retrying.
                if (activity.channelPanel.getVisibility() == 0) {
                    RecyclerView list = (RecyclerView) view;
                    boolean computing = list.isComputingLayout();
                    int position = this.position;
                    // The holder is looked up only outside a layout pass and with no pending update.
                    if (!computing && !list.hasPendingAdapterUpdates()) {
                        holder = list.findViewHolderForAdapterPosition(position);
                    }
                    if (holder != null) {
                        View itemView = holder.itemView;
                        // A holder whose view is not attached to the window counts as missing, so
                        // focus is retried instead of being requested on a detached view.
                        if (itemView.isAttachedToWindow()) {
                            itemView.requestFocus();
                            return;
                        }
                    }
                    if (retries > 0) {
                        list.postDelayed(new ViewFocusTask(activity, list, position, retries - 1, 2), 40L);
                    }
                }
                return;
            }
            // The same as kind 2, but for PlayerActivity and without the panel visibility check.
            default: {
                PlayerActivity activity = (PlayerActivity) target;
                RecyclerView list = (RecyclerView) view;
                boolean computing = list.isComputingLayout();
                int position = this.position;
                if (!computing && !list.hasPendingAdapterUpdates()) {
                    holder = list.findViewHolderForAdapterPosition(position);
                }
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView.isAttachedToWindow()) {
                        itemView.requestFocus();
                        return;
                    }
                }
                if (retries > 0) {
                    list.postDelayed(new ViewFocusTask(activity, list, position, retries - 1, 3), 40L);
                }
                return;
            }
        }
    }
}
