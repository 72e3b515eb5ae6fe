/*
 * Runs one of three background jobs chosen by what, with the four Object fields meaning different
 * things in each. With 0 it forwards an upstream-discarded event to a LoadEventListener. With 1 it
 * records a live stream to a file, reconnecting after drops and splitting into parts at a size
 * limit. Any other value writes a channel list to a binary cache file through a temporary file.
 * Recording shares progress and the active item with RecordService through static fields and posts
 * ActionRunnable updates to its main handler.
 */
package app.player;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import app.tasks.ActionRunnable;
import app.tasks.Request;

import com.kj.glassiptv.RecordService;

import app.ui.ChannelList;
import app.ui.HttpFetcher;
import app.ui.MediaItem;
import app.ui.ProviderStore;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackgroundTask implements Runnable {
  public final Object param;
  public final Object message;

  public final Object arg;
  public final Object source;
  public final int what;

  /**
   * For 0, source is a Request and arg a listener; for 1, source is a RecordService, arg a
   * RecordingInfo, message the stream URL and param the file; otherwise source is a Context, arg a
   * VOD id, message a source key and param a ChannelList.
   */
  public BackgroundTask(Object source, Object arg, Object message, Object param, int what) {
    this.what = what;
    this.source = source;
    this.arg = arg;
    this.message = message;
    this.param = param;
  }

  @Override
  public void run() {
    switch (what) {
      case 0:
        ((LoadEventListener) arg).onUpstreamDiscarded(((Request) source).type, (RequestParams) message, (LoadData) param);
        break;
      // Java picks a branch by value, not position, so this default serves every value other than
      // 0 and 1 even though case 1 comes after it.
      default:
        String vodId = (String) arg;
        String sourceKey = (String) message;
        ChannelList list = (ChannelList) param;
        File cacheFile = RecordingManager.getVodCacheFile((Context) source, vodId);
        // Data goes to a sibling .tmp file and replaces the cache file by rename only once it is
        // fully written.
        File tmp = new File(cacheFile.getPath() + ".tmp");

        try {
          HashMap<String, Integer> stringIdx = new HashMap<>();
          HashMap<String, Integer> pathIdx = new HashMap<>();
          ArrayList<String> strings = new ArrayList<>();
          ArrayList<String> paths = new ArrayList<>();


          // Group names are added first, so they take the lowest indices in the string table.
          for (String group : list.groups.keySet()) {
            RecordingManager.addIndexed(stringIdx, strings, group);
          }

          OutputStream fos = new FileOutputStream(tmp);

          try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos, 65536));

            try {
              // Format marker, written both before and after the data.
              out.writeInt(1112952625);
              // A 32-byte SHA-256 of the source key follows the opening marker.
              MessageDigest digest = MessageDigest.getInstance("SHA-256");
              out.write(digest.digest(sourceKey.getBytes(StandardCharsets.UTF_8)));
              ArrayList<MediaItem> channels = list.channels;

              // This first pass fills both tables so that every value the second pass looks up
              // already has an index; a missing one makes get return null, and the unboxing throws
              // into the outer catch.
              for (MediaItem channel : channels) {
                String mediaType = channel.category;
                RecordingManager.addIndexed(stringIdx, strings, mediaType);
                String url = channel.logo;
                // end is one past the last character with code 47, which splits the URL into a
                // prefix stored once in the path table and a per-channel rest; with no such
                // character end is 0, the prefix is empty and the rest is the whole URL.
                int end = url.lastIndexOf(47) + 1;
                RecordingManager.addIndexed(pathIdx, paths, url.substring(0, end));
                RecordingManager.addIndexed(pathIdx, paths, channel.extension);
              }

              // After the hash come the string count and strings, the path count and paths, and
              // the channel count with one record per channel, then the marker again.
              out.writeInt(strings.size());

              for (String s : strings) {
                RecordingManager.writeString(out, s);
              }

              out.writeInt(paths.size());

              for (String string : paths) {
                RecordingManager.writeString(out, string);
              }

              out.writeInt(channels.size());

              // Each record holds the stripped id, title, path index of the URL prefix, URL rest,
              // string index of poster, path index of extension, size text and timestamp, and a
              // reader must follow this order.
              for (MediaItem channel : channels) {
                String id = channel.id;
                String mediaType = channel.category;
                String url = channel.logo;
                RecordingManager.writeString(out, ProviderStore.stripProviderPrefix(id));
                RecordingManager.writeString(out, channel.title);
                int end = url.lastIndexOf(47) + 1;
                out.writeInt(pathIdx.get(url.substring(0, end)));
                RecordingManager.writeString(out, url.substring(end));
                out.writeInt(stringIdx.get(mediaType));
                out.writeInt(pathIdx.get(channel.extension));
                RecordingManager.writeString(out, channel.rating);
                out.writeLong(channel.timestamp);
              }

              out.writeInt(1112952625);
            } catch (Throwable e) {
              try {
                out.close();
              } catch (Throwable e2) {
                e.addSuppressed(e2);
              }

              throw e;
            }

            out.close();
          } catch (Throwable e) {
            try {
              fos.close();
            } catch (Throwable close) {
              e.addSuppressed(close);
            }

            throw e;
          }

          fos.close();
          // If the rename fails, the old cache file is deleted and the rename is tried once more.
          if (!tmp.renameTo(cacheFile)) {
            cacheFile.delete();
            tmp.renameTo(cacheFile);
          }

          return;
        } catch (Throwable e) {
          tmp.delete();
        }

        // This return keeps the default branch from falling through into case 1.
        return;
      case 1:
        RecordService service = (RecordService) source;
        RecordingInfo item = (RecordingInfo) arg;
        String streamUrl = (String) message;
        File file = (File) param;

        int partNumber = 1;

        try {
          // Waits 1.5 s before connecting; an interrupt here is ignored and recording goes on.
          Thread.sleep(1500L);
        } catch (InterruptedException e) {
        }

        byte[] buf = new byte[65536];
        long last = System.currentTimeMillis();
        // The user agent comes from the item's provider, or from the id derived from channelKey
        // when provider is empty.
        HttpFetcher.userAgent.set(ProviderStore.getUserAgent(service, item.provider.isEmpty() ? ProviderStore.getProviderId(item.channelKey) : item.provider));


        OutputStream fos = null;
        IOException writeError = null;

        try {
          // Append mode extends an existing file instead of truncating it.
          fos = new FileOutputStream(file, true);

          // Reconnects to the stream until the recording is stopped or its end time is reached.
          while (!service.stopRequested && System.currentTimeMillis() < Math.min(item.getEndWithPadding(), service.nextScheduledTime)) {
            try {
              InputStream is = HttpFetcher.openStream(streamUrl);

              try {
                // The inner loop repeats the stop and end-time check so a stop ends reading at
                // once; the end time is the earlier of the padded end and the next scheduled
                // recording.
                while (!service.stopRequested && System.currentTimeMillis() < Math.min(item.getEndWithPadding(), service.nextScheduledTime)) {
                  int read = is.read(buf);
                  // End of stream ends only this connection, and the outer loop reopens the URL at
                  // once, without the 2 s pause.
                  if (read <= 0) {
                    break;
                  }

                  // Continue in a new part before the file grows past the size limit.
                  if (item.bytesWritten + (long) read > 4089446400L) {
                    // A chunk that would cross the limit goes whole into the new part: with
                    // 4089446000 bytes written and a 65536-byte read, 4089511536 exceeds
                    // 4089446400, so part 1 closes at 4089446000.
                    fos.close();
                    item.state = "done";
                    int nextPart = partNumber + 1;
                    item.note = "part " + partNumber + " (continues in part " + nextPart + ")";
                    RecordingManager.updateRecording(service, item);
                    partNumber = nextPart;
                    // From here file, fos and item all point to the new part, and the static
                    // progress and active item are reset before action 15 is posted.
                    RecordingInfo nextItem = RecordingManager.createPart(service, item, nextPart);
                    file = new File(nextItem.filePath);
                    fos = new FileOutputStream(file, true);
                    item = nextItem;
                    RecordService.rateStartTime = 0L;
                    RecordService.active = item;
                    RecordService.mainHandler.post(new ActionRunnable(item, 15));
                  }

                  try {
                    fos.write(buf, 0, read);
                  } catch (IOException e) {
                    writeError = e;
                    throw e;
                  }
                  // rateStartTime 0 means no write has been timed since the last reset, so the first
                  // write stores the starting byte count in rateStartBytes and the current time in
                  // rateStartTime.
                  if (RecordService.rateStartTime == 0L) {
                    RecordService.rateStartBytes = item.bytesWritten;
                    RecordService.rateStartTime = System.currentTimeMillis();
                  }

                  item.bytesWritten += (long) read;
                  if (System.currentTimeMillis() - last > 30000L) {
                    last = System.currentTimeMillis();
                    RecordingManager.updateRecording(service, item);
                    // If StatFs throws, free stays at Long.MAX_VALUE and the space check passes.
                    long free = Long.MAX_VALUE;

                    try {
                      free = (new StatFs(file.getParent())).getAvailableBytes();
                    } catch (Exception ignored) {
                    }

                    // Below 157286400 free bytes the flag is set, which ends both loops at their
                    // next check.
                    if (free < 157286400L) {
                      item.note = "stopped: storage full";
                      service.stopRequested = true;
                    }
                  }
                }
              } catch (Throwable e) {
                try {
                  is.close();
                } catch (Throwable e2) {
                  e.addSuppressed(e2);
                }

                throw e;
              }

              is.close();
            } catch (Exception e) {
              // A failed write ends the recording below instead of reconnecting.
              if (e == writeError) {
                throw e;
              }

              if (service.stopRequested) {
                break;
              }

              Log.w("GlassIPTV", "recording: stream dropped (" + e.getClass().getSimpleName() + "), reconnecting");

              try {
                Thread.sleep(2000L);
              } catch (InterruptedException interrupted) {
                break;
              }
            }
          }
        } catch (Exception e) {
          item.note = "could not write the file (USB drive removed?)";
          Log.w("GlassIPTV", "recording: could not write: " + e.getMessage());
        } finally {
          if (fos != null) {
            try {
              fos.close();
            } catch (Exception ignored) {
            }
          }
        }

        // A recording counts as done when any bytes were written, even if it stopped early.
        item.state = item.bytesWritten <= 0L ? "failed" : "done";
        // Notes are filled in only when empty, so an earlier note such as storage full is kept.
        if (item.bytesWritten == 0L && item.note.isEmpty()) {
          item.note = "no data from the provider";
        }

        if (service.stopRequested && item.bytesWritten > 0L && item.note.isEmpty()) {
          item.note = "stopped early";
        }

        RecordingManager.updateRecording(service, item);
        Log.w("GlassIPTV", "recording finished: " + RecordingManager.formatSize(item.bytesWritten));
        // Action 16 is posted to the main handler only after the final save.
        RecordService.mainHandler.post(new ActionRunnable(service, 16));
        break;
    }
  }
}
