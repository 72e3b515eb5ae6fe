package app.player;

import java.io.IOException;

/**
 * Interface for listeners to be notified of data loading events.
 */
public interface LoadEventListener {

    /**
     * Called when data is discarded upstream.
     *
     */
    void onUpstreamDiscarded(int trackType, RequestParams mediaSourceEventInfo, LoadData loadData);

    /**
     * Called when a load begins.
     *
     */
    void onLoadStarted(
            int dataType,
            RequestParams mediaSourceEventInfo,
            EventInfo loadEventInfo,
            LoadData loadData);

    /**
     * Called when a downstream format changes.
     *
     */
    void onDownstreamFormatChanged(int trackType, RequestParams mediaSourceEventInfo, LoadData loadData);

    /**
     * Called when a load ends.
     *
     */
    void onLoadCompleted(
            int dataType,
            RequestParams mediaSourceEventInfo,
            EventInfo loadEventInfo,
            LoadData loadData);

    /**
     * Called when a load is canceled.
     *
     */
    void onLoadCanceled(
            int dataType,
            RequestParams mediaSourceEventInfo,
            EventInfo loadEventInfo,
            LoadData loadData);

    /**
     * Called when a load error occurs.
     *
     */
    void onLoadError(
            int dataType,
            RequestParams mediaSourceEventInfo,
            EventInfo loadEventInfo,
            LoadData loadData,
            IOException error,
            boolean wasCanceled);
}
