/*
 * What one playlist download gives: the channels without provider prefix, the group names in
 * playlist order, the guide address, and the account details an Xtream login reports.
 */
package common;

import app.ui.ChannelInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class PlaylistResult {
    public final ArrayList<ChannelInfo> channels = new ArrayList<>();
    /** Group name to its channels, in the order the groups first appear. */
    public final LinkedHashMap<String, ArrayList<ChannelInfo>> groups = new LinkedHashMap<>();
    public String epgUrl = "";
    /** Account text to show, or null to keep the saved one. */
    public Object account;
    public Object serverTimezone;
    public int maxConnections;
}
