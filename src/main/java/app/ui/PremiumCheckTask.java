/*
 * Runs activation and, when requested, a code fetch from /tv/code, then hands the results to the
 * activity's main handler. The code is requested only when activation succeeded, checkCode is set
 * and accessState is not 3; any failure yields a null code. Both calls block on the network.
 */
package app.ui;

import com.kj.glassiptv.PremiumActivity;

public final class PremiumCheckTask implements Runnable {
    
    public final PremiumActivity activity;
    
    public final boolean checkCode;
    
    public final boolean showResult;
    
    public PremiumCheckTask(final PremiumActivity activity, final boolean checkCode, final boolean showResult) {
        this.activity = activity;
        this.checkCode = checkCode;
        this.showResult = showResult;
    }
    
    @Override
    public final void run() {
        final PremiumActivity activity = this.activity;
        final boolean activate = PremiumApi.activate(activity);
        String optString = null;
        if (activate && this.checkCode && PremiumApi.accessState(activity) != 3) {
            try {
                optString = PremiumApi.post(activity, "/tv/code", PremiumApi.buildDeviceJson(activity)).optString("code", (String)null);
            }
            catch (Exception ex) {
                optString = null;
            }
        }
        // UpdateCheckTask receives the code, whether activation worked, and showResult.
        activity.mainHandler.post(new UpdateCheckTask(activity, optString, activate, this.showResult));
    }
}
