package app.ui;

import java.io.ByteArrayOutputStream;

/** Exposes the backing byte[] so it can be written out without a copy. */
public final class SegmentBuffer extends ByteArrayOutputStream {
    public SegmentBuffer(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }
}
