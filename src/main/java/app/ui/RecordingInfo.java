/*
 * Holds one recording's channel, title, time span, size, file path, state, note, stream URL and
 * provider, and converts it to and from JSON. fromJson and toJson use the same keys, so a saved
 * record reads back with the same values. Three fields are stored under other names: channelKey as
 * "channelId", status as "state" and error as "note".
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

/** One recording or scheduled recording. */
public final class RecordingInfo {

    public String channelKey = "", channelName = "", title = "";
    public long start, end, bytes;
    /** The recording's file path. */
    public String path = "";
    public String status = "scheduled";
    /** Human-readable note on the recording. */
    public String error = "";
    public String url = "";
    public String provider = "";
    public long id;

    /**
     * A missing key reads back as 0 for a number and as an empty string for text, except state,
     * which falls back to "scheduled".
     */
    public static RecordingInfo fromJson(JSONObject o) {
        RecordingInfo info = new RecordingInfo();
        info.id = o.optLong("id");
        info.start = o.optLong("start");
        info.end = o.optLong("end");
        info.bytes = o.optLong("bytes");
        info.channelKey = o.optString("channelId");
        info.channelName = o.optString("channelName");
        info.title = o.optString("title");
        info.path = o.optString("path");
        info.status = o.optString("state", "scheduled");
        info.error = o.optString("note");
        info.url = o.optString("url");
        info.provider = o.optString("provider");
        return info;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("start", start).put("end", end)
                .put("bytes", bytes).put("channelId", channelKey).put("channelName", channelName)
                .put("title", title).put("path", path).put("state", status).put("note", error)
                .put("url", url).put("provider", provider);
    }

    /** The end time plus a three-minute margin. */
    public long getEndWithPadding() {
        // 180000 ms is three minutes, so an end of 1,000,000 gives 1,180,000.
        return end + 180000L;
    }
}
