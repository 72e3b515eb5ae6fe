/*
 * Holds a loaded channel collection: a flat channel list, an insertion-ordered map of string-keyed
 * channel lists, a string-to-integer index and a label.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class ChannelList {
    public final ArrayList<ChannelInfo> channels = new ArrayList<>();
    public final LinkedHashMap<String, List<ChannelInfo>> groups = new LinkedHashMap<>();
    public final HashMap<String, Integer> index = new HashMap<>();
    public String label;

    public ChannelList() {
    }
}
