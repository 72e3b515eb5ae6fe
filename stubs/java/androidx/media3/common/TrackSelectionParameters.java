/* Plain stand-in for androidx.media3 (not served here): media3's TrackSelectionParameters. The
 * stand-in player has no tracks, so the parameters are stored only. */
package androidx.media3.common;

public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT_WITHOUT_CONTEXT = new Builder().build();

    /** Stand-in: lets compile-only subclasses be built without a Builder. */
    protected TrackSelectionParameters() {}

    protected TrackSelectionParameters(Builder builder) {}

    public static class Builder {
        public Builder() {}

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
