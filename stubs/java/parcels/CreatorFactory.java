// compile-only stand-in for a library internal merged into the app; no job reaches it
package parcels;

import android.os.Parcel;
import android.os.Parcelable;

public class CreatorFactory implements Parcelable.Creator {
  public CreatorFactory(int kind) {}

  @Override
  public Object createFromParcel(Parcel source) {
    return null;
  }

  @Override
  public Object[] newArray(int size) {
    return new Object[size];
  }
}
