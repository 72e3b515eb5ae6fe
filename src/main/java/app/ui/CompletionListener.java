/*
 * Passes MediaPlayer completion on to a callback: when playback finishes, the callback's task runs
 * only if shouldComplete() returns true.
 */
package app.ui;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final IntroDialog callback;

    public CompletionListener(IntroDialog completionCallback) {
        this.callback = completionCallback;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        IntroDialog completionCallback = this.callback;
        if (completionCallback.cancel()) {
            completionCallback.action.run();
        }
    }
}
