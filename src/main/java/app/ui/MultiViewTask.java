/*
 * Lets MultiViewActivity post small UI steps as Runnables. Each task holds the activity and an
 * action number and, when run, works directly on the activity's methods and fields, such as its
 * screens array, groups list and group index.
 */
package app.ui;

import android.view.View;

import com.kj.glassiptv.MultiViewActivity;

/** Runnable actions posted by MultiViewActivity, selected by action. */
public final class MultiViewTask implements Runnable {

    public final MultiViewActivity activity;

    /**
     * Values 0 to 7 pick fixed actions; any other value applies a pending group focus.
     */
    public final int action;

    public MultiViewTask(MultiViewActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override
    public final void run() {
        MultiViewActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.showChannelPanel();
                return;
            case 1:
                // indexOf gives -1 when the group is missing, and max clamps that to 0, the first
                // group.
                activity.groupIndex = Math.max(0, activity.groups.indexOf("Recently watched"));
                activity.showChannelPanel();
                return;
            case 2:
                activity.setLayoutMode(1);
                return;
            case 3:
                activity.setLayoutMode(2);
                return;
            case 4:
                activity.setLayoutMode(0);
                return;
            case 5:
                // swap the channels of the first two screens
                CueSource first = activity.screens[0];
                ChannelInfo temp = (ChannelInfo) first.encodedImages;
                first.encodedImages = (ChannelInfo) activity.screens[1].encodedImages;
                activity.screens[1].encodedImages = temp;
                // Both players are restarted after the swap so each screen plays its new channel;
                // labels and volumes are refreshed afterwards to match. This needs at least two
                // screens.
                activity.startPlayer(first);
                activity.startPlayer(activity.screens[1]);
                activity.updateScreenLabels();
                activity.updateVolumes();
                return;
            case 6:
                activity.returnSelectedChannel();
                return;
            case 7:
                activity.bannerText.setVisibility(View.GONE);
                return;
            default:
                // The group is applied only while the group list has focus, the index lies inside
                // groups and differs from the current one; for example, pendingFocus 5 with 3
                // groups is ignored, so refreshChannels runs only on a real change.
                if (activity.groupList.hasFocus() && activity.pendingFocus >= 0 && activity.pendingFocus < activity.groups.size()
                        && activity.pendingFocus != activity.groupIndex) {
                    activity.groupIndex = activity.pendingFocus;
                    activity.refreshChannels();
                }
                return;
        }
    }
}
