/*
 * Small working stand-in for Glide's BaseRequestOptions (real jar not usable here): size override,
 * fetch timeout, scaling (fitCenter / centerCrop / centerInside), placeholders, memory cache flag.
 */
package com.bumptech.glide.request;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> implements Cloneable {
    static final int UNSET = -1;
    static final int TRANSFORM_NONE = 0;
    static final int TRANSFORM_FIT_CENTER = 1;
    static final int TRANSFORM_CENTER_CROP = 2;
    static final int TRANSFORM_CENTER_INSIDE = 3;

    int overrideWidth = UNSET;
    int overrideHeight = UNSET;
    int transform = TRANSFORM_NONE;
    Drawable placeholderDrawable;
    int placeholderId;
    Drawable errorPlaceholder;
    int errorId;
    boolean skipMemoryCache;
    private Map<Option<?>, Object> options = new HashMap<>();

    public T override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return self();
    }

    public T override(int size) {
        return override(size, size);
    }

    public <Y> T set(Option<Y> option, Y value) {
        // There is no null check here, while Glide's set throws on a null option or value.
        options.put(option, value);
        return self();
    }

    /** Connect and read timeout of the HTTP fetch, in milliseconds. */
    public T timeout(int timeoutMs) {
        return set(HttpGlideUrlLoader.TIMEOUT, timeoutMs);
    }

    public T centerCrop() {
        transform = TRANSFORM_CENTER_CROP;
        return self();
    }

    public T fitCenter() {
        transform = TRANSFORM_FIT_CENTER;
        return self();
    }

    public T centerInside() {
        transform = TRANSFORM_CENTER_INSIDE;
        return self();
    }

    public T dontTransform() {
        transform = TRANSFORM_NONE;
        return self();
    }

    public T placeholder(Drawable drawable) {
        placeholderDrawable = drawable;
        placeholderId = 0;
        return self();
    }

    public T placeholder(int resourceId) {
        placeholderId = resourceId;
        placeholderDrawable = null;
        return self();
    }

    public T error(Drawable drawable) {
        errorPlaceholder = drawable;
        errorId = 0;
        return self();
    }

    public T error(int resourceId) {
        errorId = resourceId;
        errorPlaceholder = null;
        return self();
    }

    public T skipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return self();
    }

    /**
     * This does nothing in this stub, while Glide sets an option that turns off GIF animation.
     */
    public T dontAnimate() {
        return self();
    }

    public T apply(BaseRequestOptions<?> o) {
        if (o.overrideWidth != UNSET || o.overrideHeight != UNSET) override(o.overrideWidth, o.overrideHeight);
        // A TRANSFORM_NONE in o never resets the scaling here, while Glide copies each field that
        // o has set, including dontTransform.
        if (o.transform != TRANSFORM_NONE) transform = o.transform;
        if (o.placeholderDrawable != null || o.placeholderId != 0) {
            placeholderDrawable = o.placeholderDrawable;
            placeholderId = o.placeholderId;
        }
        if (o.errorPlaceholder != null || o.errorId != 0) {
            errorPlaceholder = o.errorPlaceholder;
            errorId = o.errorId;
        }
        // The flag can only be turned on here, while Glide copies o's value when o set it, so
        // skipMemoryCache(false) there turns it off.
        skipMemoryCache |= o.skipMemoryCache;
        options.putAll(o.options);
        return self();
    }

    @Override
    public T clone() {
        try {
            BaseRequestOptions<?> result = (BaseRequestOptions<?>) super.clone();
            result.options = new HashMap<>(options);
            return (T) result;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public final int getOverrideWidth() {
        return overrideWidth;
    }

    public final int getOverrideHeight() {
        return overrideHeight;
    }

    public final boolean isSkipMemoryCacheSet() {
        return skipMemoryCache;
    }

    public final Drawable getPlaceholderDrawable() {
        return placeholderDrawable;
    }

    public final int getPlaceholderId() {
        return placeholderId;
    }

    public final Drawable getErrorPlaceholder() {
        return errorPlaceholder;
    }

    public final int getErrorId() {
        return errorId;
    }

    <Y> Y option(Option<Y> option) {
        Object value = options.get(option);
        return value != null ? (Y) value : option.getDefaultValue();
    }

    private T self() {
        return (T) this;
    }
}
