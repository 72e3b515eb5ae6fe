/*
 * Holds a loaded channel collection: a flat channel list, an insertion-ordered map of string-keyed
 * channel lists, a string-keyed index and a label.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class ChannelList {
    public final ArrayList<MediaItem> channels = new ArrayList<>();
    public final LinkedHashMap<String, List<MediaItem>> groups = new LinkedHashMap<>();
    public final HashMap<String, MediaItem> index = new HashMap<>();
    public String label;

    public ChannelList() {
    }
}
