/*
 * Callback interface that hands a single RecordingInfo result to onResult.
 */
package app.ui;

public interface ChannelCallback {
    void onResult(RecordingInfo result);
}
