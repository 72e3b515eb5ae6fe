/*
 * Runnable whose run only reads RecordingsActivity.DEFAULT_VALUE into a local.
 */
package app.ui;

import com.kj.glassiptv.RecordingsActivity;

public final class RecordingsStub implements Runnable {
    @Override
    public final void run() {
        int i = RecordingsActivity.DEFAULT_VALUE;
    }
}
