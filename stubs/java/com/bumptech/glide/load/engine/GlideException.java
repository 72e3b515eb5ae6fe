/*
 * Small stand-in for Glide's GlideException (real jar not usable here): a failed load with the
 * causes collected along the way.
 */
package com.bumptech.glide.load.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GlideException extends Exception {
    private final List<Throwable> causes;

    public GlideException(String message) {
        this(message, Collections.<Throwable>emptyList());
    }

    public GlideException(String detailMessage, Throwable cause) {
        this(detailMessage, Collections.singletonList(cause));
    }

    public GlideException(String detailMessage, List<Throwable> causes) {
        super(detailMessage);
        setStackTrace(new StackTraceElement[0]);
        this.causes = causes;
    }

    public List<Throwable> getCauses() {
        return causes;
    }

    /** The innermost causes: each cause's chain is followed down, through nested GlideExceptions. */
    public List<Throwable> getRootCauses() {
        List<Throwable> rootCauses = new ArrayList<>();
        addRootCauses(this, rootCauses);
        return rootCauses;
    }

    private static void addRootCauses(Throwable throwable, List<Throwable> rootCauses) {
        if (throwable instanceof GlideException) {
            for (Throwable t : ((GlideException) throwable).getCauses()) addRootCauses(t, rootCauses);
        } else if (throwable != null) {
            rootCauses.add(throwable);
        }
    }

    public void logRootCauses(String tag) {
        List<Throwable> causes = getRootCauses();
        for (int i = 0, size = causes.size(); i < size; i++) {
            Log.i(tag, "Root cause (" + (i + 1) + " of " + size + ")", causes.get(i));
        }
    }

    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public String getMessage() {
        // This stub's message adds the count and only the first root cause, while Glide's lists
        // every root cause on its own line.
        StringBuilder result = new StringBuilder(String.valueOf(super.getMessage()));
        List<Throwable> root = getRootCauses();
        if (!root.isEmpty()) {
            result.append(", ").append(root.size()).append(" root cause(s): ").append(root.get(0));
        }
        return result.toString();
    }
}
