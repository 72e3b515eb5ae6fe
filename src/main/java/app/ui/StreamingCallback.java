/*
 * Receives a ChannelList result and installs it on a StreamingActivity: as libraryFilter for mode
 * 0 and as appFilter for any other mode. If the activity is not finishing and a query is active,
 * the query is cleared and onQueryChanged runs again. An empty lastQuery skips that rerun.
 */
package app.ui;

import com.kj.glassiptv.StreamingActivity;

public final class StreamingCallback implements ResultCallback {
    
    public final int mode;
    
    public final StreamingActivity activity;
    
    public StreamingCallback(final StreamingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onResult(final Object o, final String s) {
        final int mode = this.mode;
        // The result must be a ChannelList, or the cast throws ClassCastException; the String
        // argument is ignored.
        final ChannelList channelList = (ChannelList)o;
        switch (mode) {
            default: {
                final StreamingActivity activity = this.activity;
                activity.appFilter = channelList;
                if (!activity.isFinishing() && !activity.lastQuery.isEmpty()) {
                    activity.lastQuery = "";
                    activity.onQueryChanged();
                    break;
                }
                break;
            }
            case 0: {
                final StreamingActivity activity2 = this.activity;
                activity2.libraryFilter = channelList;
                if (!activity2.isFinishing() && !activity2.lastQuery.isEmpty()) {
                    activity2.lastQuery = "";
                    activity2.onQueryChanged();
                    break;
                }
                break;
            }
        }
    }
}
