/*
 * Measures the frame rate of playing video and switches the display to a mode whose refresh rate
 * is a whole multiple of it. enableFrameRateMatching hands a new matcher to the player when
 * smooth_motion is on. onVideoFrameAboutToBeRendered collects 30 frame intervals, settles on a
 * standard rate and posts a RefreshRateApplier, which stores the rate and calls applyRefreshRate;
 * restoreSavedRefreshRate reapplies the stored rate later.
 */
package app.ui;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public final class RefreshRateMatcher implements VideoFrameMetadataListener {
    public final Activity activity;
    public float appliedRate;
    /**
     * A fixed window of 30 intervals, filled from index 0 through sampleCount and read once it is
     * full.
     */
    public final long[] frameIntervals = new long[30];
    public long lastChangeTime;
    public long lastFrameTime;
    public long lastTimestamp = Long.MIN_VALUE;
    public float matchedRate;
    public int sampleCount;

    public RefreshRateMatcher(Activity activity) {
        this.activity = activity;
    }

    public static void applyRefreshRate(Activity activity, float f) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Display.Mode mode = defaultDisplay.getMode();
        Display.Mode[] supportedModes = defaultDisplay.getSupportedModes();
        Display.Mode mode2 = null;
        // Holds the relative error of the best mode so far; 1.0 is above any error that is
        // accepted.
        double refreshRate = 1.0d;
        int length = supportedModes.length;
        for (int i = 0; i < length; i++) {
            Display.Mode mode3 = supportedModes[i];
            // Only modes with the current resolution count, and each must refresh a whole number
            // of times per picture frame to within 0.4%: for 23.976 fps, a 24 Hz mode gives ratio
            // 1.001 and error 0.001, so it is accepted; a 60 Hz mode gives 2.502, rounded to 3,
            // error 0.166, so it is rejected.
            if (mode3.getPhysicalWidth() == mode.getPhysicalWidth() && mode3.getPhysicalHeight() == mode.getPhysicalHeight()) {
                double refreshRate2 = mode3.getRefreshRate() / f;
                long jRound = Math.round(refreshRate2);
                double dAbs = jRound < 1 ? 1.0d : Math.abs(refreshRate2 - ((double) jRound)) / ((double) jRound);
                // The first acceptable mode is taken. A later one replaces it only while the
                // current pick is not the current mode, and only if the later mode is the current
                // mode, is more than 1 Hz faster, or is within 1 Hz with a smaller error. So the
                // current mode wins once found, and otherwise faster modes are preferred.
                if (!(dAbs > 0.004d) && (mode2 == null || (mode2.getModeId() != mode.getModeId() && (mode3.getModeId() == mode.getModeId() || mode3.getRefreshRate() > mode2.getRefreshRate() + 1.0f || (Math.abs(mode3.getRefreshRate() - mode2.getRefreshRate()) <= 1.0f && dAbs < refreshRate))))) {
                    mode2 = mode3;
                    refreshRate = dAbs;
                }
            }
        }
        if (mode2 != null) {
            int modeId = mode2.getModeId();
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            if (attributes.preferredDisplayModeId != modeId) {
                attributes.preferredDisplayModeId = modeId;
                activity.getWindow().setAttributes(attributes);
            }
            Log.w("GlassIPTV", "picture " + f + " fps, TV " + mode.getRefreshRate() + " -> " + mode2.getRefreshRate() + " Hz");
        }
    }

    public static void enableFrameRateMatching(Activity activity, ExoPlayer player) {
        if (ProviderStore.getAppPrefs(activity).getBoolean("smooth_motion", false)) {
            // A new matcher becomes the player's video frame metadata listener; nothing
            // happens while smooth_motion is off.
            RefreshRateMatcher refreshRateMatcher = new RefreshRateMatcher(activity);
            player.setVideoFrameMetadataListener(refreshRateMatcher);
        }
    }

    public static void restoreSavedRefreshRate(Activity activity) {
        float f = 0.0f;
        if (ProviderStore.getAppPrefs(activity).getBoolean("smooth_motion", false)) {
            f = activity.getSharedPreferences("app", 0).getFloat("match_rate_last", 0.0f);
        }
        // Zero means smooth_motion is off or no rate was ever stored, so nothing is applied.
        if (f > 0.0f) {
            applyRefreshRate(activity, f);
        }
    }

    @Override
    public final void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        boolean firstFrame;
        boolean afterPause;
        long interval = presentationTimeUs - this.lastTimestamp;
        long now = SystemClock.elapsedRealtime();
        // The first frame only records its times: its presentation time minus Long.MIN_VALUE
        // overflows, so that difference is never used.
        if (this.lastTimestamp == Long.MIN_VALUE) {
            firstFrame = true;
        } else {
            firstFrame = false;
        }
        if (now - this.lastFrameTime > 1000) {
            afterPause = true;
        } else {
            afterPause = false;
        }
        this.lastTimestamp = presentationTimeUs;
        this.lastFrameTime = now;
        if (firstFrame) {
            this.lastChangeTime = now;
            return;
        }
        // Intervals outside 5-200 ms or after a pause restart the measurement
        if (interval <= 5000 || interval > 200000 || afterPause) {
            // A reset also clears matchedRate and lastChangeTime, so a new rate needs two fresh
            // windows and 10 s before it is applied.
            this.sampleCount = 0;
            this.matchedRate = 0.0f;
            this.lastChangeTime = now;
            return;
        }
        this.frameIntervals[this.sampleCount++] = interval;
        if (this.sampleCount >= 30) {
            this.sampleCount = 0;
            float measuredRate = format.frameRate;
            // The format's frame rate is used when it lies strictly between 10 and 121.
            if (!(measuredRate > 10.0f) || !(measuredRate < 121.0f)) {
                // No usable rate in the format: average the intervals near the median
                long[] sorted = this.frameIntervals.clone();
                Arrays.sort(sorted);
                long median = sorted[15];
                int i = 0;
                long sum = 0;
                int count = 0;
                while (i < 30) {
                    long sample = sorted[i];
                    // Intervals within 10% of the median are averaged, and at least 15 of the 30
                    // must qualify: 30 intervals of 41708 µs give 30000000 / 1251240, about 23.976
                    // fps.
                    if (Math.abs(sample - median) <= median / 10) {
                        sum += sample;
                        count++;
                    }
                    i++;
                }
                measuredRate = 0.0f;
                if (count >= 15) {
                    measuredRate = (count * 1000000.0f) / sum;
                }
            }
            float[] standardRates = {23.976f, 25.0f, 29.97f, 50.0f, 59.94f};
            float standardRate;
            int rateIndex = 0;
            while (true) {
                if (rateIndex >= 5) {
                    standardRate = 0.0f;
                    break;
                }
                standardRate = standardRates[rateIndex];
                // A measured rate snaps to the first standard rate within 1.2% of it; for example,
                // 24.1 becomes 23.976 because the gap of 0.124 is under 0.288. A window with no
                // match is dropped.
                if (Math.abs(measuredRate - standardRate) < 0.012f * standardRate) {
                    break;
                } else {
                    rateIndex++;
                }
            }
            if (standardRate == 0.0f) {
                return;
            }
            // A rate must be seen twice in a row before it is applied
            if (standardRate != this.matchedRate) {
                this.matchedRate = standardRate;
                return;
            }
            // The rate is posted only if it differs from the rate last applied and at least 10 s
            // have passed since measuring started or was last reset.
            if (standardRate == this.appliedRate || now - this.lastChangeTime < 10000) {
                return;
            }
            this.appliedRate = standardRate;
            this.handler.post(new RefreshRateApplier(this, standardRate));
        }
    }

    /**
     * Main-looper handler, so RefreshRateApplier changes the window on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
}
