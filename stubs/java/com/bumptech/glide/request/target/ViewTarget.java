/*
 * Small stand-in for Glide's ViewTarget (real jar not usable here): keeps the view's current
 * request (so a new load into a recycled view cancels the old one) and finds the view's size,
 * waiting for its layout when needed.
 */
package com.bumptech.glide.request.target;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewTarget<T extends View, Z> implements Target<Z> {
    /**
     * Glide stores a target's request as a tag on the view, and getRequest throws when that tag
     * holds some other object; this stub keeps it in a static WeakHashMap keyed by view, so no
     * view tag is set or checked.
     */
    private static final Map<View, Request> REQUESTS = new WeakHashMap<>();

    protected final T view;
    private final List<SizeReadyCallback> callbacks = new ArrayList<>();
    private ViewTreeObserver.OnPreDrawListener layoutListener;

    public ViewTarget(T view) {
        if (view == null) throw new NullPointerException("Argument must not be null");
        this.view = view;
    }

    public T getView() {
        return view;
    }

    /** The request last started into this view, or null. */
    public static Request getRequestOf(View view) {
        Util.assertMainThread();
        return REQUESTS.get(view);
    }

    public static void setRequestOf(View view, Request request) {
        Util.assertMainThread();
        if (request == null) {
            REQUESTS.remove(view);
        } else {
            REQUESTS.put(view, request);
        }
    }

    @Override
    public void setRequest(Request request) {
        setRequestOf(view, request);
    }

    @Override
    public Request getRequest() {
        return getRequestOf(view);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        int w = targetWidth(), h = targetHeight();
        if (w > 0 && h > 0) {
            cb.onSizeReady(w, h);
            return;
        }
        if (!callbacks.contains(cb)) callbacks.add(cb);
        if (layoutListener == null) {
            layoutListener = () -> {
                checkCurrentDimens();
                return true;
            };
            view.getViewTreeObserver().addOnPreDrawListener(layoutListener);
        }
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {
        callbacks.remove(cb);
    }

    private void checkCurrentDimens() {
        int w = targetWidth(), h = targetHeight();
        if (!(w > 0 && h > 0)) return;
        List<SizeReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) observer.removeOnPreDrawListener(layoutListener);
        layoutListener = null;
        for (SizeReadyCallback cb : ready) cb.onSizeReady(w, h);
    }

    private int targetWidth() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return dimen(view.getWidth(), lp != null ? lp.width : 0, view.getPaddingLeft() + view.getPaddingRight());
    }

    private int targetHeight() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return dimen(view.getHeight(), lp != null ? lp.height : 0, view.getPaddingTop() + view.getPaddingBottom());
    }

    private int dimen(int viewSize, int paramSize, int padding) {
        int adjustedParamSize = paramSize - padding;
        if (adjustedParamSize > 0) return adjustedParamSize;
        int adjustedViewSize = viewSize - padding;
        if (adjustedViewSize > 0) return adjustedViewSize;
        if (!view.isLayoutRequested() && paramSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return maxDisplayLength(view.getContext());
        }
        return 0;
    }

    private static int maxDisplayLength(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return Math.max(size.x, size.y);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        if (layoutListener != null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnPreDrawListener(layoutListener);
            layoutListener = null;
        }
        callbacks.clear();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String toString() {
        return "Target for: " + view;
    }
}
