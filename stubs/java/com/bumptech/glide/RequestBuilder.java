/*
 * Small working stand-in for Glide's RequestBuilder (real jar not usable here): holds the model,
 * options, listeners and error request, and into() starts the load for an ImageView or a Target,
 * cancelling the older request of that view or target first.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.SingleRequest;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> implements Cloneable {
    private final Context context;
    private final RequestManager requestManager;
    private final Class<TranscodeType> transcodeClass;
    private final Glide glide;
    private Object model;
    private boolean isModelSet;
    private List<RequestListener<TranscodeType>> requestListeners;
    private RequestBuilder<TranscodeType> errorBuilder;

    protected RequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        this.glide = glide;
        this.requestManager = requestManager;
        this.transcodeClass = transcodeClass;
        this.context = context;
    }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        this.isModelSet = true;
        return this;
    }

    public RequestBuilder<TranscodeType> load(String string) {
        return load((Object) string);
    }

    public RequestBuilder<TranscodeType> load(Uri uri) {
        return load((Object) uri);
    }

    public RequestBuilder<TranscodeType> load(File file) {
        return load((Object) file);
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        this.requestListeners = null;
        return addListener(requestListener);
    }

    public RequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        if (requestListener != null) {
            if (requestListeners == null) requestListeners = new ArrayList<>();
            requestListeners.add(requestListener);
        }
        return this;
    }

    /** A request that runs, into the same target, when this one fails. */
    public RequestBuilder<TranscodeType> error(RequestBuilder<TranscodeType> errorBuilder) {
        this.errorBuilder = errorBuilder;
        return this;
    }

    @Override
    public RequestBuilder<TranscodeType> clone() {
        RequestBuilder<TranscodeType> result = super.clone();
        if (result.requestListeners != null) result.requestListeners = new ArrayList<>(result.requestListeners);
        if (result.errorBuilder != null) result.errorBuilder = result.errorBuilder.clone();
        return result;
    }

    public ViewTarget<ImageView, TranscodeType> into(ImageView view) {
        // Unlike Glide, this stub ignores the ImageView's scale type and adds no crop or fit
        // transform to the options before loading.
        Util.assertMainThread();
        if (view == null) throw new NullPointerException("Argument must not be null");
        // Glide picks a Bitmap or Drawable target from the transcode class and rejects any other
        // class when into() runs. This stub instead casts at delivery, so another resource type
        // fails with a ClassCastException only when the result is set.
        ImageViewTarget<TranscodeType> target = new ImageViewTarget<TranscodeType>(view) {
            @Override
            protected void setResource(TranscodeType resource) {
                if (resource instanceof Bitmap) {
                    view.setImageBitmap((Bitmap) resource);
                } else {
                    view.setImageDrawable((Drawable) resource);
                }
            }
        };
        into(target);
        return target;
    }

    public <Y extends Target<TranscodeType>> Y into(Y target) {
        Util.assertMainThread();
        if (target == null) throw new NullPointerException("Argument must not be null");
        if (!isModelSet) throw new IllegalArgumentException("You must call #load() before calling #into()");
        Request request = buildRequest(target);
        Request previous = target.getRequest();
        if (request.isEquivalentTo(previous) && !(isSkipMemoryCacheSet() && previous.isComplete())) {
            // The same load is already running or done for this target: keep it.
            if (!previous.isRunning()) previous.begin(); // a complete one re-delivers to listeners and target, as Glide does
            return target;
        }
        requestManager.clear(target);
        target.setRequest(request);
        requestManager.track(target, request);
        return target;
    }

    private SingleRequest<TranscodeType> buildRequest(Target<TranscodeType> target) {
        SingleRequest<TranscodeType> error = errorBuilder == null ? null : errorBuilder.buildRequest(target);
        return SingleRequest.obtain(context, model, transcodeClass, this, target, requestListeners, error);
    }

    @Override
    public String toString() {
        return "RequestBuilder{model=" + model + ", transcode=" + transcodeClass.getSimpleName() + ", glide=" + glide + "}";
    }
}
