// compile-only stand-in for a library internal merged into the app; no job reaches it
package com.bumptech.glide;

import java.nio.ByteBuffer;

public abstract class d_2 {
  public abstract decoding.DecodeResult d(buffers.RequestHeader inputBuffer, ByteBuffer buffer);
}
