// compile-only stand-in for media3's ImageDecoderException (not served here); no job reaches it
package androidx.media3.exoplayer.image;

public class ImageDecoderException extends Exception {
  public ImageDecoderException(String message) {
    super(message);
  }

  public ImageDecoderException(Throwable cause) {
    super(cause);
  }
}
