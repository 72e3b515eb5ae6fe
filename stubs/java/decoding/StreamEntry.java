// compile-only stand-in for a library internal merged into the app; no job reaches it
package decoding;

import android.os.Parcelable;

public interface StreamEntry extends Parcelable {}
