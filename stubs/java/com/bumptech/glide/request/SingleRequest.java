/*
 * Small working stand-in for Glide's SingleRequest (real jar not usable here). One load: waits for
 * the target size, fetches the model on a worker (HTTP with timeout, non-2xx -> HttpException;
 * files and content URIs), decodes with BitmapFactory sampled toward the size, applies
 * fitCenter / centerCrop / centerInside, and hands the result to the listeners and the target on
 * the main thread. On failure the listeners hear first, then the error request runs, else the
 * target is told. Decoded images are kept in a small LruCache by model, size and scaling.
 */
package com.bumptech.glide.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LruCache;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class SingleRequest<R> implements Request, SizeReadyCallback {
    private static final int MAX_REDIRECTS = 5;
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "glide-source-thread-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private enum Status { PENDING, WAITING_FOR_SIZE, RUNNING, COMPLETE, FAILED, CLEARED }

    private final Context context;
    private final Object model;
    private final Class<R> transcodeClass;
    private final int overrideWidth, overrideHeight, transform, timeoutMs;
    private final boolean skipMemoryCache;
    private final Drawable placeholder, errorDrawable;
    private final int placeholderId, errorId;
    private final Target<R> target;
    private final List<RequestListener<R>> listeners;
    private final SingleRequest<R> errorRequest;
    private Status status = Status.PENDING;
    private Future<?> job;
    private R resource;

    private SingleRequest(Context context, Object model, Class<R> transcodeClass, BaseRequestOptions<?> options,
                          Target<R> target, List<RequestListener<R>> listeners, SingleRequest<R> errorRequest) {
        this.context = context;
        this.model = model;
        this.transcodeClass = transcodeClass;
        this.overrideWidth = options.overrideWidth;
        this.overrideHeight = options.overrideHeight;
        this.transform = options.transform;
        this.timeoutMs = options.option(HttpGlideUrlLoader.TIMEOUT);
        this.skipMemoryCache = options.skipMemoryCache;
        this.placeholder = options.placeholderDrawable;
        this.placeholderId = options.placeholderId;
        this.errorDrawable = options.errorPlaceholder;
        this.errorId = options.errorId;
        this.target = target;
        this.listeners = listeners == null ? null : new ArrayList<>(listeners);
        this.errorRequest = errorRequest;
    }

    public static <R> SingleRequest<R> obtain(Context context, Object model, Class<R> transcodeClass,
                                              BaseRequestOptions<?> options, Target<R> target,
                                              List<RequestListener<R>> listeners, SingleRequest<R> errorRequest) {
        return new SingleRequest<>(context, model, transcodeClass, options, target, listeners, errorRequest);
    }

    public static void clearMemoryCache() {
        MEMORY.evictAll();
    }

    // ---- Request --------------------------------------------------------------------------------

    @Override
    public synchronized void begin() {
        Util.assertMainThread();
        // Here a second begin while RUNNING or WAITING_FOR_SIZE just returns, while Glide throws
        // IllegalArgumentException for a RUNNING request.
        if (status == Status.RUNNING || status == Status.WAITING_FOR_SIZE) return;
        if (status == Status.COMPLETE) {
            deliver(resource, DataSource.MEMORY_CACHE);
            return;
        }
        if (model == null) {
            onLoadFailed(new GlideException("Received null model"));
            return;
        }
        status = Status.WAITING_FOR_SIZE;
        if (Util.isValidDimensions(overrideWidth, overrideHeight)) {
            onSizeReady(overrideWidth, overrideHeight);
        } else {
            target.getSize(this);
        }
        if (status == Status.RUNNING || status == Status.WAITING_FOR_SIZE) {
            target.onLoadStarted(placeholderDrawable());
        }
    }

    @Override
    public synchronized void onSizeReady(int width, int height) {
        if (status != Status.WAITING_FOR_SIZE) return;
        status = Status.RUNNING;
        String key = cacheKey(width, height);
        Bitmap cached = skipMemoryCache ? null : MEMORY.get(key);
        if (cached != null) {
            onResourceReady(cached, DataSource.MEMORY_CACHE);
            return;
        }
        // Loads bypass Glide's engine, so there is no disk cache and no sharing of one load
        // between equal requests, and each memory-cache miss fetches the model again.
        job = EXECUTOR.submit(() -> {
            Bitmap bitmap;
            try {
                bitmap = transform(decode(fetch(), width, height), width, height);
            } catch (Throwable t) {
                GlideException e = t instanceof GlideException ? (GlideException) t
                        : new GlideException("Fetching data failed", t);
                Util.postOnUiThread(() -> onLoadFailed(e));
                return;
            }
            if (!skipMemoryCache) MEMORY.put(key, bitmap);
            // This reports REMOTE for every model, including files and content URIs, where Glide
            // reports LOCAL.
            Util.postOnUiThread(() -> onResourceReady(bitmap, DataSource.REMOTE));
        });
    }

    @Override
    public synchronized void clear() {
        Util.assertMainThread();
        if (status == Status.CLEARED) return;
        if (job != null) job.cancel(true);
        job = null;
        target.removeCallback(this);
        boolean notify = status != Status.FAILED || errorRequest == null;
        status = Status.CLEARED;
        resource = null;
        if (errorRequest != null) errorRequest.clear();
        if (notify) target.onLoadCleared(placeholderDrawable());
    }

    @Override
    public synchronized void pause() {
        // Glide's pause clears a running request, so its target is told onLoadCleared; this stub
        // returns it to PENDING without telling the target, and a later begin loads it again.
        if (status == Status.RUNNING || status == Status.WAITING_FOR_SIZE) {
            if (job != null) job.cancel(true);
            job = null;
            target.removeCallback(this);
            status = Status.PENDING;
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return status == Status.RUNNING || status == Status.WAITING_FOR_SIZE
                || (status == Status.FAILED && errorRequest != null && errorRequest.isRunning());
    }

    @Override
    public synchronized boolean isComplete() {
        return status == Status.COMPLETE || (errorRequest != null && errorRequest.isComplete());
    }

    @Override
    public synchronized boolean isCleared() {
        return status == Status.CLEARED;
    }

    @Override
    public synchronized boolean isAnyResourceSet() {
        return isComplete();
    }

    @Override
    public boolean isEquivalentTo(Request other) {
        if (!(other instanceof SingleRequest)) return false;
        SingleRequest<?> o = (SingleRequest<?>) other;
        // Placeholders, error drawables and skipMemoryCache are not compared, while Glide compares
        // the whole options, so requests that differ only there count as equivalent here.
        return Objects.equals(model, o.model) && transcodeClass == o.transcodeClass
                && overrideWidth == o.overrideWidth && overrideHeight == o.overrideHeight
                && transform == o.transform && timeoutMs == o.timeoutMs
                && listSize(listeners) == listSize(o.listeners)
                && (errorRequest == null ? o.errorRequest == null : errorRequest.isEquivalentTo(o.errorRequest));
    }

    private static int listSize(List<?> list) {
        return list == null ? 0 : list.size();
    }

    // ---- results, on the main thread ------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private synchronized void onResourceReady(Bitmap bitmap, DataSource dataSource) {
        if (status != Status.RUNNING) return;
        job = null;
        status = Status.COMPLETE;
        R result = Bitmap.class.isAssignableFrom(transcodeClass) ? (R) bitmap
                : (R) new BitmapDrawable(context.getResources(), bitmap);
        resource = result;
        deliver(result, dataSource);
    }

    private void deliver(R result, DataSource dataSource) {
        boolean handled = false;
        if (listeners != null) {
            for (RequestListener<R> listener : listeners) {
                handled |= listener.onResourceReady(result, model, target, dataSource, true);
            }
        }
        // This stub passes a null transition, so targets must accept null, while Glide passes a
        // transition object that by default does nothing.
        if (!handled) target.onResourceReady(result, null);
    }

    private synchronized void onLoadFailed(GlideException e) {
        if (status != Status.RUNNING && status != Status.WAITING_FOR_SIZE) return;
        job = null;
        status = Status.FAILED;
        boolean handled = false;
        if (listeners != null) {
            for (RequestListener<R> listener : listeners) {
                handled |= listener.onLoadFailed(e, model, target, true);
            }
        }
        if (errorRequest != null) {
            errorRequest.begin();
        } else if (!handled) {
            // With no error drawable the target gets null here, while Glide falls back to the
            // placeholder, and for a null model first to the fallback drawable.
            target.onLoadFailed(errorDrawable());
        }
    }

    private Drawable placeholderDrawable() {
        if (placeholder == null && placeholderId != 0) return context.getDrawable(placeholderId);
        return placeholder;
    }

    private Drawable errorDrawable() {
        if (errorDrawable == null && errorId != 0) return context.getDrawable(errorId);
        return errorDrawable;
    }

    // ---- work, on a worker thread ---------------------------------------------------------------

    private String cacheKey(int width, int height) {
        return model + "|" + width + "x" + height + "|" + transform;
    }

    private byte[] fetch() throws IOException {
        Object m = model;
        if (m instanceof Uri) m = m.toString();
        if (m instanceof File) return readAll(new FileInputStream((File) m));
        String s = String.valueOf(m);
        if (s.startsWith("http://") || s.startsWith("https://")) return fetchHttp(new URL(s), 0, null);
        if (s.startsWith("content:") || s.startsWith("android.resource:") || s.startsWith("file:")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(s));
            if (in == null) throw new IOException("No stream for " + s);
            return readAll(in);
        }
        return readAll(new FileInputStream(s));
    }

    private byte[] fetchHttp(URL url, int redirects, URL lastUrl) throws IOException {
        if (redirects >= MAX_REDIRECTS) {
            throw new HttpException("Too many (> " + MAX_REDIRECTS + ") redirects!", HttpException.UNKNOWN);
        }
        if (lastUrl != null && url.toString().equals(lastUrl.toString())) {
            throw new HttpException("In re-direct loop", HttpException.UNKNOWN);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setInstanceFollowRedirects(false);
        try {
            connection.connect();
            if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new HttpException("Failed to get a response code", HttpException.UNKNOWN, e);
            }
            if (code / 100 == 2) {
                return readAll(connection.getInputStream());
            }
            if (code / 100 == 3) {
                String location = connection.getHeaderField("Location");
                if (location == null || location.isEmpty()) {
                    throw new HttpException("Received empty or null redirect url", code);
                }
                return fetchHttp(new URL(url, location), redirects + 1, url);
            }
            String message;
            try {
                message = connection.getResponseMessage();
            } catch (IOException e) {
                message = null;
            }
            throw new HttpException(message == null ? "Http request failed" : message, code);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private Bitmap decode(byte[] data, int width, int height) throws GlideException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new GlideException("Failed to decode image (" + data.length + " bytes) of " + model);
        }
        int sample = 1;
        if (width > 0 && height > 0) {
            // Sample down by powers of two while the image stays at least as large as the scaling
            // needs: both sides for centerCrop, the fitting side otherwise.
            float scale = transform == BaseRequestOptions.TRANSFORM_CENTER_CROP
                    ? Math.max(width / (float) bounds.outWidth, height / (float) bounds.outHeight)
                    : Math.min(width / (float) bounds.outWidth, height / (float) bounds.outHeight);
            while (scale * sample * 2 <= 1f) sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // EXIF orientation is not applied, so a rotated JPEG shows unrotated, while Glide's
        // decoder rotates it.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new GlideException("Failed to decode image (" + data.length + " bytes) of " + model);
        }
        return bitmap;
    }

    private Bitmap transform(Bitmap source, int width, int height) {
        if (width <= 0 || height <= 0) return source;
        int w = source.getWidth(), h = source.getHeight();
        switch (transform) {
            case BaseRequestOptions.TRANSFORM_CENTER_CROP: {
                if (w == width && h == height) return source;
                float scale = Math.max(width / (float) w, height / (float) h);
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                m.postTranslate((width - w * scale) * 0.5f, (height - h * scale) * 0.5f);
                return draw(source, width, height, m);
            }
            case BaseRequestOptions.TRANSFORM_FIT_CENTER:
            case BaseRequestOptions.TRANSFORM_CENTER_INSIDE: {
                float scale = Math.min(width / (float) w, height / (float) h);
                if (transform == BaseRequestOptions.TRANSFORM_CENTER_INSIDE && scale >= 1f) return source;
                int tw = Math.max(1, Math.round(w * scale)), th = Math.max(1, Math.round(h * scale));
                if (tw == w && th == h) return source;
                Matrix m = new Matrix();
                m.setScale(tw / (float) w, th / (float) h);
                return draw(source, tw, th, m);
            }
            default:
                return source;
        }
    }

    private static Bitmap draw(Bitmap source, int width, int height, Matrix matrix) {
        Bitmap result = Bitmap.createBitmap(width, height,
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        result.setHasAlpha(source.hasAlpha());
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String toString() {
        return "SingleRequest{model=" + model + ", status=" + status + "}";
    }
}
