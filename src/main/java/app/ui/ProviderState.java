/*
 * Mutable per-provider status: url, loading and failure flags, a timestamp and tags.
 */
package app.ui;

import java.util.HashSet;

public final class ProviderState {
    public String url;
    public boolean loading;
    public long timestamp;
    public boolean failed;

    public final HashSet<String> tags = new HashSet<>();
}
