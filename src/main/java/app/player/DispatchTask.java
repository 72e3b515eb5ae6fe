/*
 * Holds one load event and, when run, delivers it to a LoadEventListener, taking the type and
 * params from the Request.
 */
package app.player;

import app.tasks.Request;

/**
 * Calls {@link app.player.LoadEventListener#onLoadStarted}, {@link
 * app.player.LoadEventListener#onLoadCompleted} or {@link
 * app.player.LoadEventListener#onLoadCanceled}, depending on the event kind.
 */
public final class DispatchTask implements Runnable {

  public final app.player.LoadEventListener eventListener;
  public final Request loadTask;

  public final EventInfo eventInfo;
  public final LoadData loadData;
  public final int eventKind;

  public DispatchTask(
      Request loadTask,
      LoadEventListener eventListener,
      EventInfo eventInfo,
      LoadData loadData,
          int eventKind) {
    this.eventKind = eventKind;
    this.loadTask = loadTask;
    this.eventListener = eventListener;
    this.eventInfo = eventInfo;
    this.loadData = loadData;
  }

  @Override
  public void run() {
    // Kind 0 means started, 1 completed, and any other value canceled; params are cast to
    // RequestParams, so a Request holding anything else throws here.
    switch (eventKind) {
      case 0:
        eventListener.onLoadStarted(loadTask.type, (RequestParams) loadTask.params, eventInfo, loadData);
        break;
      case 1:
        eventListener.onLoadCompleted(loadTask.type, (RequestParams) loadTask.params, eventInfo, loadData);
        break;
      default:
        eventListener.onLoadCanceled(loadTask.type, (RequestParams) loadTask.params, eventInfo, loadData);
        break;
    }

  }
}
