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

  public final Object eventListener;
  public final Object id;

  public final EventInfo eventInfo;
  public final LoadData loadData;
  public final IOException error;
  public final boolean wasCanceled;
  public final int taskType;

  public ErrorDispatchTask(
          Object eventListener,
          Object id,
          EventInfo eventInfo,
          LoadData loadData,
          IOException error,
          boolean wasCanceled,
      int taskType) {
    this.taskType = taskType;
    this.eventListener = eventListener;
    this.id = id;
    this.eventInfo = eventInfo;
    this.loadData = loadData;
    this.error = error;
    this.wasCanceled = wasCanceled;
  }

  @Override
  public void run() {
    // With 0, the field named eventListener holds the Request and id holds the LoadEventListener.
    switch (taskType) {
      case 0:
        ((LoadEventListener) id).onLoadError(((Request) eventListener).type, (RequestParams) ((Request) eventListener).params, eventInfo, loadData, error,
                wasCanceled);
        break;
      // Any other value expects eventListener to be a ListenerHolder wrapping a ListenerWrapper,
      // whose handler gets the Integer and the RequestParams unpacked from id as a Pair.
      default:
        ((ListenerWrapper) ((ListenerHolder) eventListener).listener)
                .handler.onLoadError(
                        (Integer)
                                ((Pair<?, ?>) id).first,
            (RequestParams) ((Pair<?, ?>) id).second,
            eventInfo,
            loadData,
            error,
            wasCanceled);
        break;
    }

  }
}
