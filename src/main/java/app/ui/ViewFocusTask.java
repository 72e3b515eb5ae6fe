/*
 * Runs deferred work on a list or a logo, chosen by kind. Kinds 0, 2 and 3 move focus to the row
 * at position in a RecyclerView of LibraryActivity, MultiViewActivity or PlayerActivity. When the
 * row is not ready yet, they post a fresh task with one retry fewer after 40 ms, and they stop
 * without notice at zero. Kind 1 starts a Glide bitmap request for a logo URL and hands the
 * position and retry count to a LogoTarget. The fields are final, so each retry is a new instance.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.LogoCache;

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
        A0.f0_2 holder = null;
        int retries = this.retriesLeft;
        Object view = this.view;
        Object target = this.target;
        switch (kind) {
            case 0: {
                LibraryActivity activity = (LibraryActivity) target;
                RecyclerView list = (RecyclerView) view;
                // The row's holder is fetched with E only while J() returns false; otherwise it
                // counts as missing and the task retries.
                boolean pending = list.J();
                int position = this.position;
                if (!pending) {
                    holder = list.E(position);
                }
                if (holder != null) {
                    // Unlike kinds 2 and 3, the row gets focus without a check that it is attached
                    // to the window.
                    holder.a.requestFocus();
                } else if (retries > 0) {
                    list.postDelayed(new ViewFocusTask(activity, list, position, retries - 1, 0), 40L);
                }
                return;
            }
            case 1: {
                LogoCache cache = (LogoCache) target;
                // Builds a Bitmap request against the cache's context for the URL held in view.
                com.bumptech.glide.m_2 manager = com.bumptech.glide.b_2.e((Context) cache.context);
                Context context = manager.b;
                com.bumptech.glide.b_2 glide = manager.a;
                com.bumptech.glide.j_2 request = new com.bumptech.glide.j_2(glide, manager, Bitmap.class, context)
                        .a(com.bumptech.glide.m_2.k);
                String url = (String) view;
                V0.a_2 options = request.A(url);
                com.bumptech.glide.j_2 fitted = (com.bumptech.glide.j_2) options.j(N0.n_2.b, new N0.u_2(), true);
                int position = this.position;
                // The cache, position, retry count and URL go to a LogoTarget together with the
                // request.
                fitted.x(new LogoTarget(cache, position, retries, url), fitted);
                return;
            }
            case 2: {
                MultiViewActivity activity = (MultiViewActivity) target;
                // Visibility 0 is View.VISIBLE; when the list panel is hidden, the task stops
                // without retrying.
                if (activity.listPanel.getVisibility() == 0) {
                    RecyclerView list = (RecyclerView) view;
                    boolean computing = list.K();
                    int position = this.position;
                    // The holder is looked up only when both K() and J() return false.
                    if (!computing && !list.J()) {
                        holder = list.E(position);
                    }
                    if (holder != null) {
                        View itemView = holder.a;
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
                boolean computing = list.K();
                int position = this.position;
                if (!computing && !list.J()) {
                    holder = list.E(position);
                }
                if (holder != null) {
                    View itemView = holder.a;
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
