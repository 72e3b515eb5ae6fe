/* Plain stand-in for androidx.media3 (not served here): media3's Format (track format). It renders nothing. */
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;
    public final String sampleMimeType;
    public final float frameRate;

    private Format(Builder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.frameRate = builder.frameRate;
    }

    public static final class Builder {
        private String sampleMimeType;
        private float frameRate = NO_VALUE;

        public Builder setSampleMimeType(String sampleMimeType) { this.sampleMimeType = sampleMimeType; return this; }
        public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }
        public Format build() { return new Format(this); }
    }
}
