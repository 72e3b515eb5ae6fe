/*
 * Runs one of many deferred actions, chosen by mode, against a single target that each branch
 * casts to its own type. Most branches touch UI, playback or recording state and so depend on the
 * thread that runs them; branch 16 posts a mode 15 instance through RecordService.mainHandler so
 * listeners learn the recording ended. A target of the wrong type for its mode fails with a
 * ClassCastException.
 */
package app.tasks;

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import A0.D_2;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks2.PlaybackController;

import app.ui.IntroDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.EpgGridView;
import com.kj.glassiptv.RecordService;
import com.kj.glassiptv.RecordingsActivity;

import app.ui.AccountManager;
import app.ui.RecentChannelsPanel;
import app.ui.ChannelCallback;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;
import app.ui.SearchKeyboard;
import app.ui.WebSetupServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import z.w_2;

public final class ActionRunnable implements Runnable {
  public final int mode;
  public final Object target;

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        DefaultAnalyticsCollector host = (DefaultAnalyticsCollector) target;
        EventTime channel = host.generateCurrentPlayerMediaPeriodEventTime();
        // OrientedBitmapTask(channel) sets mode 2, so this sends a task whose stats callback does
        // nothing, under code 1028, before host.listeners.release() runs.
        host.sendEvent(channel, 1028, new OrientedBitmapTask(channel));
        host.listeners.release();
        break;
      }

      case 1: {
                PlaybackController controller = (PlaybackController) target;
                // 300,000 ms is five minutes; idleMs is cleared, together with the timer, only
                // once it reaches that.
                if (controller.idleMs >= 300000L) {
                    controller.idleTimer.reset();
                    controller.idleMs = 0L;
                }
                break;
            }
      case 2: {
        C.h_2 pending = (C.h_2) target;
        // The j flag makes this run at most once: the notifier gets h and the entry leaves k.n
        // only on the first call.
        if (!pending.j) {
          C.k_2 notifier = pending.i;
          if (notifier != null) {
            notifier.d(pending.h);
          }
          pending.k.n.remove(pending);
          pending.j = true;
        }
        break;
      }

      case 3: {
        C.e_2 refresher = (C.e_2) target;
        refresher.d(null);
        break;
      }

      case 4: {
        D_2 listener = (D_2) target;
        listener.G();
        break;
      }

      case 5: {
        G.f_2 latch = (G.f_2) target;
        synchronized (latch.a) {
          if (!latch.m) {
            // Decrements under latch.a and acts only when the count reaches or passes zero:
            // exactly 0 calls latch.a(), while below 0 stores an IllegalStateException in n
            // instead. Once m is set, runs change nothing. The inner synchronized on the same lock
            // is reentrant, so it cannot deadlock.
            long count = latch.l -= 1L;
            if (count <= 0L) {
              if (count < 0L) {
                IllegalStateException exp = new IllegalStateException();
                synchronized (latch.a) {
                  latch.n = exp;
                }
              } else {
                latch.a();
              }
            }
          }
        }
        break;
      }

      case 6: {
        P.l_2 surfaces = (P.l_2) target;
        Surface surface = surfaces.h;
        if (surface != null) {
          // Listeners are cleared with Y(null) before the surface is released, and only when a
          // surface exists; nulling both fields afterwards makes a second run do nothing.
          for (w_2 item : (CopyOnWriteArrayList<w_2>) surfaces.a) {
            item.a.Y(null);
          }
        }
        SurfaceTexture texture = surfaces.g;
        if (texture != null) {
          texture.release();
        }
        if (surface != null) {
          surface.release();
        }
        surfaces.g = null;
        surfaces.h = null;
        break;
      }

      case 7: {
        DetailsActivity activity = (DetailsActivity) target;
        RecyclerView.ViewHolder holder = activity.list.findViewHolderForAdapterPosition(0);
        if (holder != null) {
          holder.itemView.requestFocus();
        }
        break;
      }

      case 8: {
        EpgGridView view = (EpgGridView) target;
        view.invalidate();
        break;
      }

      case 9: {
        IntroDialog dialog = (IntroDialog) target;
        if (dialog.cancel()) {
          ((Runnable) dialog.action).run();
        }
        break;
      }

      case 10: {
        HttpURLConnection connection = (HttpURLConnection) target;
        connection.disconnect();
        break;
      }

      case 11: {
        // Sleeps the running thread for 1.5 seconds before deleting the tree, so this blocks
        // whatever thread executes it.
        SystemClock.sleep(1500L);
        AccountManager.deleteTree((File) target);
        break;
      }

      case 12: {
        AlertDialog dialog = (AlertDialog) target;
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
        break;
      }

      case 13: {
        L.b_2.c();
        break;
      }
      case 14: {
        RecentChannelsPanel panel = (RecentChannelsPanel) target;
        panel.hide();
        break;
      }
            case 15: {
                // Notify a copy of the listeners so they may unregister while being called
                for (Iterator iterator = new ArrayList<>(RecordService.observers).iterator(); iterator.hasNext();) {
                    ChannelCallback callback = (ChannelCallback) iterator.next();
                    callback.onResult((RecordingInfo) target);
                }
                break;
            }
            case 16: {
                RecordService service = (RecordService) target;
                RecordingInfo current = RecordService.active;
                // A deleteAfterStopId matching the current recording is consumed here: the
                // recording is removed together with its file.
                if (current != null && current.recordId == RecordService.deleteAfterStopId) {
                    RecordService.deleteAfterStopId = 0L;
                    RecordingManager.removeRecording(service, current.recordId, true);
                }
                RecordService.active = null;
                service.releaseLocks();

                // The scheduled id is read and zeroed before it is started, so it is never started
                // twice from this field. If onStartCommand sets a new current recording, the
                // service stays in the foreground and this branch ends early.
                long pendingId = service.nextScheduled;
                service.nextScheduled = 0L;
                if (pendingId != 0L) {
                    service.onStartCommand(
                        new Intent().putExtra("rec_id", pendingId),
                        0, 0);
                    if (RecordService.active != null) break;
                }

                service.stopForeground(true);
                // Listeners are notified with a null RecordingInfo, since this mode 15 instance
                // has a null target.
                RecordService.mainHandler.post(
                    new ActionRunnable(null, 15));
                service.stopSelf();
                break;
            }
      case 17: {
        RecordingsActivity activity = (RecordingsActivity) target;
        RecyclerView.ViewHolder holder = activity.list.findViewHolderForAdapterPosition(0);
        if (holder != null) {
          holder.itemView.requestFocus();
        }
        break;
      }

      case 18: {
        WebSetupServer server = (WebSetupServer) target;
        // Port 8090 is held while running stays true; any IOException, from binding or accepting,
        // ends the loop and clears running, one that the screen's close did not cause is logged,
        // and try-with-resources closes the socket either way.
        try (ServerSocket ss = new ServerSocket(8090)) {
          server.serverSocket = ss;
          while (server.running) {
            server.handleClient(ss.accept());
          }
        } catch (IOException e) {
          if (server.running) Log.w("GlassIPTV", "setup page: " + e);
          server.running = false;
        }
        break;
      }

      case 19: {
        SearchKeyboard dialog = (SearchKeyboard) target;
        // A null manager simply skips showing the keyboard.
        InputMethodManager imm = (InputMethodManager) dialog.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(dialog.input, 0);
        }
        break;
      }

      case 20: {
        DefaultTimeBar poller = (DefaultTimeBar) target;
        poller.stopScrubbing(false);
        break;
      }
      default: {
        PlayerControlView closer = (PlayerControlView) target;
        closer.o();
      }
    }
  }

  public ActionRunnable(Object target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  public ActionRunnable(L.b_2 player, boolean shouldShowSnackBar) {
    mode = 13;
    target = player;
  }
}
