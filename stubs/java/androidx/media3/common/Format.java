/* Plain stand-in for androidx.media3 (not served here): media3's Format (track format). It renders nothing. */
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;
    public final String sampleMimeType;
    public final float frameRate;
    public final int width;
    public final int height;
    /**
     * Fixed at OFFSET_SAMPLE_RELATIVE in this stub, whereas media3's Format.Builder can set it and
     * buildUpon carries it over.
     */
    public final long subsampleOffsetUs = OFFSET_SAMPLE_RELATIVE;

    private Format(Builder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.frameRate = builder.frameRate;
        this.width = builder.width;
        this.height = builder.height;
    }

    public Builder buildUpon() {
        return new Builder().setSampleMimeType(sampleMimeType).setFrameRate(frameRate).setWidth(width).setHeight(height);
    }

    public static final class Builder {
        private String sampleMimeType;
        private float frameRate = NO_VALUE;
        private int width = NO_VALUE;
        private int height = NO_VALUE;

        public Builder setSampleMimeType(String sampleMimeType) { this.sampleMimeType = sampleMimeType; return this; }
        public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }
        public Builder setWidth(int width) { this.width = width; return this; }
        public Builder setHeight(int height) { this.height = height; return this; }
        public Format build() { return new Format(this); }
    }
}
