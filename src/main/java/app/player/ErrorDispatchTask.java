/*
 * Delivers a load error and its cancel flag to one of two listener shapes, chosen by taskType; the
 * two Object fields change roles between the shapes.
 */
package app.player;

import android.util.Pair;

import app.listeners.ListenerHolder;
import app.media.ListenerWrapper;
import app.tasks.Request;

import java.io.IOException;

/**
 * Calls {@link app.player.LoadEventListener#onLoadError(int,
 * RequestParams, EventInfo, LoadData, IOException, boolean)}.
 */
public final class ErrorDispatchTask implements Runnable {

  public final Object first;
  public final Object second;

  public final EventInfo eventInfo;
  public final LoadData loadData;
  public final IOException error;
  public final boolean wasCanceled;
  public final int taskType;

  public ErrorDispatchTask(
          Object first,
          Object second,
          EventInfo eventInfo,
          LoadData loadData,
          IOException error,
          boolean wasCanceled,
      int taskType) {
    this.taskType = taskType;
    this.first = first;
    this.second = second;
    this.eventInfo = eventInfo;
    this.loadData = loadData;
    this.error = error;
    this.wasCanceled = wasCanceled;
  }

  @Override
  public void run() {
    // With 0, first holds the Request and second holds the LoadEventListener.
    switch (taskType) {
      case 0:
        ((LoadEventListener) second).onLoadError(((Request) first).type, (RequestParams) ((Request) first).params, eventInfo, loadData, error,
                wasCanceled);
        break;
      // Any other value expects first to be a ListenerHolder wrapping a ListenerWrapper, whose
      // handler gets the Integer and the RequestParams unpacked from second as a Pair.
      default:
        ((ListenerWrapper) ((ListenerHolder) first).listener)
                .handler.onLoadError(
                        (Integer)
                                ((Pair<?, ?>) second).first,
            (RequestParams) ((Pair<?, ?>) second).second,
            eventInfo,
            loadData,
            error,
            wasCanceled);
        break;
    }

  }
}
