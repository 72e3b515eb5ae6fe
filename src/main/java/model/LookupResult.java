/*
 * Pairs a CueSource with a text label as an immutable Result value.
 */
package model;

import app.ui.CueSource;

public final class LookupResult implements Result {
    
    public final CueSource config;
    
    public final String label;
    
    public LookupResult(final CueSource config, final int preloadOffsetUs, final int preloadAmount, final String label) {
        this.config = config;
        this.label = label;
    }
}
