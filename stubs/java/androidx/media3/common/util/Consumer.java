// compile-only stand-in for media3's Consumer (not served here); no job reaches it
package androidx.media3.common.util;

public interface Consumer {
  void accept(Object o);
}
