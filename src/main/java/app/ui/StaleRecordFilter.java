/*
 * This predicate over record keys is true for program-match keys whose timestamp is more than two
 * days before cutoffMillis.
 */
package app.ui;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class StaleRecordFilter implements Predicate {
    public final long cutoffMillis;

    public StaleRecordFilter(long cutoffMillis) {
        this.cutoffMillis = cutoffMillis;
    }

    @Override
    public final boolean test(Object o) {
        String k = (String) o;
        // Keys without the L prefix are never treated as stale.
        if (!k.startsWith("L")) {
            return false;
        }
        boolean stale = true;
        try {
            // Two days is 172,800,000 ms. For example, a cutoff of 1,000,000,000 gives a bound of
            // 827,200,000, so a key ending in 800,000,000 is stale. A tail that is not a number
            // also counts as stale.
            if (Long.parseLong(k.substring(k.lastIndexOf(64) + 1)) >= this.cutoffMillis - TimeUnit.DAYS.toMillis(2L)) {
                stale = false;
            }
        } catch (Exception e) {
            // Unparsable timestamp counts as stale
        }
        return stale;
    }
}
