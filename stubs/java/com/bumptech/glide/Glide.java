/*
 * Small working stand-in for Glide (com.github.bumptech.glide:glide 4.x; the real jar is not usable
 * here: its androidx dependencies are not served and the app carries its own
 * com.bumptech.glide.manager classes). Same public names; with() goes through the app's own
 * RequestManagerRetriever, and the requests really fetch, decode and set the images.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.manager.RequestManagerRetriever;

public class Glide {
    private static volatile Glide glide;

    private final Context context;
    private final RequestManagerRetriever requestManagerRetriever;

    Glide(Context context, RequestManagerRetriever requestManagerRetriever) {
        this.context = context;
        this.requestManagerRetriever = requestManagerRetriever;
    }

    public static Glide get(Context context) {
        if (glide == null) {
            synchronized (Glide.class) {
                if (glide == null) {
                    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    glide = new Glide(app, new RequestManagerRetriever());
                }
            }
        }
        return glide;
    }

    public static RequestManager with(Context context) {
        if (context == null) {
            throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
        }
        return get(context).getRequestManagerRetriever().get(context);
    }

    @Deprecated
    public static RequestManager with(Activity activity) {
        return with((Context) activity);
    }

    public static RequestManager with(View view) {
        return with(view.getContext());
    }

    public RequestManagerRetriever getRequestManagerRetriever() {
        return requestManagerRetriever;
    }

    public Context getContext() {
        return context;
    }

    /** Drops the decoded images kept in memory. */
    public void clearMemory() {
        com.bumptech.glide.request.SingleRequest.clearMemoryCache();
    }
}
