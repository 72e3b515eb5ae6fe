/*
 * Holds one recording's channel, title, time span, size, file path, state, note, stream URL and
 * provider, and converts it to and from JSON. fromJson and toJson use the same keys, so a saved
 * record reads back with the same values. Fields are stored under shorter keys: channelKey as
 * "channelId", recordId as "id", startTime as "start" and so on.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

/** One recording or scheduled recording. */
public final class RecordingInfo {

    public String channelKey = "", channelLabel = "", recordingTitle = "";
    public long startTime, endTime, bytesWritten;
    /** The recording's file path. */
    public String filePath = "";
    public String state = "scheduled";
    /** Human-readable note on the recording. */
    public String note = "";
    public String url = "";
    public String provider = "";
    public long recordId;

    /**
     * A missing key reads back as 0 for a number and as an empty string for text, except state,
     * which falls back to "scheduled".
     */
    public static RecordingInfo fromJson(JSONObject o) {
        RecordingInfo info = new RecordingInfo();
        info.recordId = o.optLong("id");
        info.startTime = o.optLong("start");
        info.endTime = o.optLong("end");
        info.bytesWritten = o.optLong("bytes");
        info.channelKey = o.optString("channelId");
        info.channelLabel = o.optString("channelName");
        info.recordingTitle = o.optString("title");
        info.filePath = o.optString("path");
        info.state = o.optString("state", "scheduled");
        info.note = o.optString("note");
        info.url = o.optString("url");
        info.provider = o.optString("provider");
        return info;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", recordId).put("start", startTime).put("end", endTime)
                .put("bytes", bytesWritten).put("channelId", channelKey).put("channelName", channelLabel)
                .put("title", recordingTitle).put("path", filePath).put("state", state).put("note", note)
                .put("url", url).put("provider", provider);
    }

    /** The end time plus a three-minute margin. */
    public long getEndWithPadding() {
        // 180000 ms is three minutes, so an end of 1,000,000 gives 1,180,000.
        return endTime + 180000L;
    }
}
