/*
 * One web form submission waiting for its outcome: result[0] is "ok" or "err", result[1] the text.
 */
package app.ui;

import java.util.concurrent.CountDownLatch;

public final class PendingResult {
    public final CountDownLatch latch = new CountDownLatch(1);
    public final String[] result = new String[2];
}
