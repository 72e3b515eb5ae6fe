/*
 * The body only casts the payload and reads a static field; nothing is stored, posted or called.
 */
package app.ui;

import java.util.regex.Pattern;

/** A callback that ignores the result. */
public final class NoopLoadCallback implements ResultCallback {

    @Override
    public final void onResult(Object payload, String name) {
        ChannelList list = (ChannelList) payload;
        Pattern pattern = XtreamCatalog.leadingTagPattern;
    }
}
