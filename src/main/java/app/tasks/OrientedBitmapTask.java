/*
 * Serves as a mode-selected callback for playback tasks and provides a static helper that decodes
 * image bytes into a bitmap turned upright by its EXIF orientation. Only apply depends on mode:
 * modes 25 and 27 map a list of segments through a fresh mode 29 instance, which falls to the
 * default branch and returns each element's c. accept, a and invoke behave the same in every mode.
 */
package app.tasks;

import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import A.s_2;

import J.Y_2;

import app.player.StreamPeriod;
import app.player.TrackGroups;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.image.ImageDecoderException;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class OrientedBitmapTask implements ListenerSet.Event, C.r_2, Function, Consumer {
  public final int mode;

  @Override
  public void a() {
  }

  public OrientedBitmapTask(int type) {
    mode = type;
  }

  @Override
  public void accept(Object o) {
    ((Y_2) o).b.a();
  }

  @Override
  public Object apply(Object o) {
    Object result;
    switch (mode) {
      case 25: {
        D.r_2 playlist = (D.r_2) o;
        playlist.t();
        TrackGroups segments = playlist.P;
        OrientedBitmapTask task = new OrientedBitmapTask(29);
        // Calls t() before reading P, then passes each element of segments.b to the mode 29 task,
        // which returns that element's c, and copies the mapped result into an ImmutableList.
        result = ImmutableList.copyOf(Lists.transform(segments.b, task));
        break;
      }

      case 27: {
        StreamPeriod period = (StreamPeriod) o;
        TrackGroups segments = period.getTrackGroups();
        OrientedBitmapTask task = new OrientedBitmapTask(29);
        result = ImmutableList.copyOf(Lists.transform(segments.b, task));
        break;
      }

      default: {
        TrackGroup group = (TrackGroup) o;
        // Reached by mode 29 and by any mode other than 25 and 27.
        result = group.c;
      }
    }
    return result;
  }

  @Override
  public void invoke(Object o) {
    // None of these events changes the stats
    switch (mode) {
      case 0: {
        s_2 stats = (s_2) o;
        break;
      }

      case 1: {
        s_2 stats = (s_2) o;
        break;
      }

      case 2: {
        s_2 stats = (s_2) o;
        break;
      }

      case 3: {
        s_2 stats = (s_2) o;
        break;
      }

      case 4: {
        s_2 stats = (s_2) o;
        break;
      }

      case 5: {
        s_2 stats = (s_2) o;
        break;
      }

      case 6: {
        s_2 stats = (s_2) o;
        break;
      }

      case 7: {
        s_2 stats = (s_2) o;
        break;
      }

      case 8: {
        s_2 stats = (s_2) o;
        break;
      }

      case 9: {
        s_2 stats = (s_2) o;
        break;
      }

      case 10: {
        s_2 stats = (s_2) o;
        break;
      }

      case 11: {
        s_2 stats = (s_2) o;
        break;
      }

      case 12: {
        s_2 stats = (s_2) o;
        break;
      }

      case 13: {
        s_2 stats = (s_2) o;
        break;
      }

      case 14: {
        s_2 stats = (s_2) o;
        break;
      }

      case 15: {
        s_2 stats = (s_2) o;
        break;
      }

      case 16: {
        s_2 stats = (s_2) o;
        break;
      }

      case 17: {
        s_2 stats = (s_2) o;
        break;
      }

      case 18: {
        s_2 stats = (s_2) o;
        break;
      }

      case 19: {
        s_2 stats = (s_2) o;
        break;
      }

      case 20: {
        s_2 stats = (s_2) o;
        break;
      }

      case 21: {
        s_2 stats = (s_2) o;
        break;
      }

      default: {
        s_2 stats = (s_2) o;
        break;
      }
    }
  }

  public OrientedBitmapTask(EventTime channel, int type) {
    mode = 6;
  }

  public OrientedBitmapTask(EventTime channel, Object value, int mode) {
    this.mode = mode;
  }

  public OrientedBitmapTask(EventTime channel, boolean z) {
    mode = 19;
  }

  public OrientedBitmapTask(EventTime channel, int type, long startMs, long elapsedMs) {
    mode = 4;
  }

  public OrientedBitmapTask(EventTime channel) {
    mode = 2;
  }

  public static Bitmap decodeOriented(byte[] data, int length) throws ImageDecoderException {
    int rotationDegrees = 0;
    // A null bitmap means BitmapFactory could not decode the first length bytes; the message
    // reports both data.length and length.
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
    if (bitmap == null) {
      throw new ImageDecoderException(
          "Could not decode image data with BitmapFactory. (data.length = "
              + data.length
              + ", input length = "
              + length
              + ")");
    }
    ExifInterface exif;
    // EXIF is read from the same byte range as the image; an IOException while reading it becomes
    // the same exception type as a decode failure.
    try (InputStream inputStream = new ByteArrayInputStream(data, 0, length)) {
      exif = new ExifInterface(inputStream);
    } catch (IOException e) {
      throw new ImageDecoderException(e);
    }
    ExifInterface.ExifAttribute tag = exif.getExifAttribute("Orientation");
    // Orientation defaults to 1, which leaves the bitmap unrotated, when the tag is absent or its
    // value cannot be parsed as a number.
    int orientation = 1;
    if (tag != null) {
      try {
        orientation = tag.getIntValue(exif.mExifByteOrder);
      } catch (NumberFormatException e) {
      }
    }
    // Values pair up by rotation: 3 and 4 give 180 degrees, 6 and 7 give 90, 5 and 8 give 270;
    // only a rotation is applied.
    switch (orientation) {
      case 3:
      case 4:
        rotationDegrees = 180;
        break;
      case 5:
      case 8:
        rotationDegrees = 270;
        break;
      case 6:
      case 7:
        rotationDegrees = 90;
        break;
      default:
        break;
    }
    if (rotationDegrees != 0) {
      Matrix rotationMatrix = new Matrix();
      rotationMatrix.postRotate(rotationDegrees);
      // For orientation 6, a 4000 x 3000 bitmap rotated 90 degrees comes back 3000 x 4000; filter
      // false turns off bilinear filtering for the copy.
      bitmap =
          Bitmap.createBitmap(
              bitmap,
              /* x= */ 0,
              /* y= */ 0,
              bitmap.getWidth(),
              bitmap.getHeight(),
              rotationMatrix,
              /* filter= */ false);
    }
    return bitmap;
  }
}
