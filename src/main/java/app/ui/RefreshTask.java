/*
 * Delegates to methods of the ChannelRepository it holds. On the guide path it fetches channels
 * for every provider first and loads the guides in a second pass.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * ChannelRepository background work: action 0 runs the full refresh, any other action
 * loads the guides of the providers whose channels were fetched.
 */
public final class RefreshTask implements Runnable {
    public final ChannelRepository owner;
    public final int action;

    public RefreshTask(ChannelRepository o, int action) {
        this.action = action;
        this.owner = o;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                this.owner.refreshAllGuides();
                break;
            // guides only for the providers whose channel list was fetched
            default:
                ChannelRepository owner = this.owner;
                var ok = new ArrayList<SourceConfig>();
                // All channel fetches finish before any guide loads; a provider whose
                // fetchChannels returns false gets no guide load.
                for (SourceConfig s : (List<SourceConfig>) owner.providers) {
                    if (owner.fetchChannels(s)) ok.add(s);
                }
                for (SourceConfig s : ok) {
                    owner.loadGuide(s);
                }
                break;
        }
    }
}
