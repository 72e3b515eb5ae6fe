/*
 * Result of a channel search: the matching channels in display order, and for channels found
 * through a programme, their url mapped to that programme (shown on the row instead of now/next).
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;

public final class SearchOutcome {
    public final ArrayList channels = new ArrayList();
    public final HashMap programs = new HashMap();
    public final int kind;

    public SearchOutcome(int kind) {
        this.kind = kind;
    }
}
