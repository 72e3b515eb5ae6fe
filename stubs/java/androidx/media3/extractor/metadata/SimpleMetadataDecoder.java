// compile-only stand-in for media3's SimpleMetadataDecoder (not served here); no job reaches it
package androidx.media3.extractor.metadata;

import java.nio.ByteBuffer;

public abstract class SimpleMetadataDecoder {
  public abstract decoding.DecodeResult decode(buffers.RequestHeader inputBuffer, ByteBuffer buffer);
}
