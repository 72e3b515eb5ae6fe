/*
 * Reads a provider's live channels: an extended M3U playlist (from http or from an uploaded
 * file://), or an Xtream Codes login through player_api.php. Both give a PlaylistResult whose
 * channels carry no provider prefix yet. Requests go through HttpFetcher, so the user agent set on
 * its thread-local is sent. Also holds the small URL and JSON helpers the catalog code shares.
 */
package app.ui;

import android.util.JsonReader;
import android.util.JsonToken;

import common.PlaylistResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns a provider's live channel list into a PlaylistResult in one of two ways: it reads an
 * extended M3U text line by line, or it queries an Xtream Codes player API for the account, its
 * live categories and its live streams. Both paths build ChannelInfo entries numbered from 1 in
 * read order and hand each one to addChannel, which appends it to the flat channel list and to the
 * list for its group name. The M3U reader holds the pending #EXTINF attributes, name and #EXTGRP
 * group until the next address line uses and clears them. The URL, query-encoding and JSON-reading
 * helpers are stateless static utilities.
 */
public abstract class PlaylistParser {

    /** key="value" pairs of an #EXTINF or #EXTM3U line. */
    public static final Pattern attributePattern = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    /** The numeric stream id at the end of an Xtream-style stream path, e.g. /live/u/p/123.ts. */
    public static final Pattern streamIdPattern = Pattern.compile("/([0-9]+)(?:\\.[A-Za-z0-9]+)?$");

    /**
     * Splits a pasted Xtream link (get.php or player_api.php with username and password) into
     * {scheme://host[:port], user, pass, ts|m3u8}, or null when the text is no such link.
     */
    public static String[] parseXtreamUrl(String s) {
        if (s == null) {
            return null;
        }
        String text = s.trim();
        // Without a query there can be no username and password parameters, so the text cannot be
        // such a link.
        int q = text.indexOf('?');
        if (q < 0) {
            return null;
        }
        String path = text.substring(0, q);
        // Only the part before the '?' is tested, so get.php appearing inside the query does not
        // count.
        if (!path.endsWith("/get.php") && !path.endsWith("/player_api.php")) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        // Keys are lowercased so Username and USERNAME match; a pair with no '=' or with an empty
        // key is skipped, and a later duplicate key replaces an earlier one.
        for (String pair : text.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                params.put(pair.substring(0, eq).toLowerCase(Locale.ROOT),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                // A value that URLDecoder rejects, such as one with a lone % sign, is kept as
                // written instead of dropping the parameter.
                params.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), pair.substring(eq + 1));
            }
        }
        String user = params.get("username");
        String pass = params.get("password");
        if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
            return null;
        }
        String server = normalizeServer(path.substring(0, path.lastIndexOf('/')));
        if (server.isEmpty()) {
            return null;
        }
        String output = params.get("output");
        // Only output=m3u8 or output=hls, in any letter case, selects m3u8; a missing or other
        // output value falls back to ts.
        String format = output != null && (output.equalsIgnoreCase("m3u8") || output.equalsIgnoreCase("hls")) ? "m3u8" : "ts";
        return new String[]{server, user, pass, format};
    }

    /** Adds http:// when no scheme is given and drops trailing slashes; blank stays blank. */
    public static String normalizeServer(String server) {
        String s = server == null ? "" : server.trim();
        if (s.isEmpty()) {
            return "";
        }
        if (!s.contains("://")) {
            s = "http://" + s;
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Form-style UTF-8 encoding for query parameters. */
    public static String urlEncode(String s) {
        try {
            // null encodes as the empty string; spaces become + and other reserved characters
            // become %XX.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Encoding for one path segment: like urlEncode, but a space becomes %20. */
    public static String urlEncodePath(String s) {
        // Example: "a b+c" encodes to "a+b%2Bc" and then to "a%20b%2Bc". A literal plus is already
        // %2B at that point, so only former spaces turn into %20.
        return urlEncode(s).replace("+", "%20");
    }

    /**
     * Reads the next JSON value as text: strings and numbers as written, booleans as true/false,
     * null and objects or arrays (skipped) as null.
     */
    public static String readStringValue(JsonReader reader) throws IOException {
        // peek does not consume anything, so each branch must read or skip exactly one value to
        // leave the reader on the next token.
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            // nextString also returns a number token's text as written, so 1.50 stays "1.50" with
            // no float rounding.
            return reader.nextString();
        }
        if (token == JsonToken.BOOLEAN) {
            return String.valueOf(reader.nextBoolean());
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        // Objects and arrays are skipped whole, including everything nested in them.
        reader.skipValue();
        return null;
    }

    /** Opens an http(s) address through HttpFetcher, or an uploaded playlist given as file://. */
    public static InputStream open(String url) throws IOException {
        if (url.startsWith("file://")) {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(url.substring(7))), 65536);
            // mark(4) lets the first two bytes be peeked and then re-read after reset, so the
            // returned stream still starts at byte 0.
            in.mark(4);
            int b1 = in.read();
            int b2 = in.read();
            in.reset();
            // 31 and 139 are the gzip signature bytes; such a file is unzipped on the fly, and any
            // other file is returned as read.
            return b1 == 31 && b2 == 139 ? new BufferedInputStream(new GZIPInputStream(in, 65536), 65536) : in;
        }
        return HttpFetcher.openStream(url.contains("://") ? url : "http://" + url);
    }

    /** Downloads and parses an extended M3U playlist. */
    public static PlaylistResult parsePlaylist(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("No playlist address is set");
        }
        PlaylistResult result = new PlaylistResult();
        // The text is decoded as UTF-8 whatever the source declares, and the reader is closed
        // whether parsing ends normally or fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(url.trim()), StandardCharsets.UTF_8), 65536)) {
            String line;
            String name = null;
            HashMap<String, String> attrs = null;
            String extGroup = null;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                    // A UTF-8 byte order mark on the first line is dropped so that a leading
                    // #EXTM3U is still recognised.
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                }
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTM3U")) {
                    HashMap<String, String> header = attributes(line);
                    String guide = header.containsKey("x-tvg-url") ? header.get("x-tvg-url") : header.get("url-tvg");
                    // Only the first guide found is kept; on one header line x-tvg-url takes
                    // precedence over url-tvg.
                    if (guide != null && !guide.trim().isEmpty() && result.epgUrl.isEmpty()) {
                        // Some playlists list several guides separated by commas: the first is used.
                        result.epgUrl = guide.split(",")[0].trim();
                    }
                } else if (line.startsWith("#EXTINF")) {
                    // A new #EXTINF replaces any earlier one still waiting for its address, so an
                    // #EXTINF that has no address is dropped.
                    attrs = attributes(line);
                    name = extinfName(line);
                } else if (line.startsWith("#EXTGRP:")) {
                    // #EXTGRP applies only to the next address, and only when that entry's #EXTINF
                    // has no usable group-title.
                    extGroup = line.substring(8).trim();
                } else if (!line.startsWith("#")) {
                    if (name == null) {
                        // A bare address without #EXTINF is named after its last path part.
                        attrs = new HashMap<>();
                        // Query and fragment are cut off first, so an address ending
                        // /live/123.ts?t=1 is named 123.ts.
                        String tail = line.replaceAll("[?#].*$", "");
                        name = tail.substring(tail.lastIndexOf('/') + 1);
                    }
                    String group = attrs.get("group-title");
                    // The group falls back from group-title to #EXTGRP and then to Other; blank
                    // values count as missing.
                    if (group == null || group.trim().isEmpty()) {
                        group = extGroup;
                    }
                    if (group == null || group.trim().isEmpty()) {
                        group = "Other";
                    }
                    String tvgName = attrs.get("tvg-name");
                    // tvg-name is used only when the text after the comma is empty.
                    if (name.isEmpty() && tvgName != null) {
                        name = tvgName;
                    }
                    // A present catchup-days key wins over timeshift, which wins over tvg-rec,
                    // even when its value is empty or not a number, and such a value gives 0 days.
                    int catchupDays = parseInt(attrs.containsKey("catchup-days") ? attrs.get("catchup-days")
                            : attrs.containsKey("timeshift") ? attrs.get("timeshift") : attrs.get("tvg-rec"));
                    String streamId = "";
                    Matcher m = streamIdPattern.matcher(line.replaceAll("[?#].*$", ""));
                    // A stream id is taken only for channels with catchup. An address ending
                    // /live/u/p/123.ts gives 123, and an address without a trailing number gives
                    // an empty id.
                    if (catchupDays > 0 && m.find()) {
                        streamId = m.group(1);
                    }
                    // The channel number is its 1-based position in the flat list at the moment it
                    // is added.
                    addChannel(result, new ChannelInfo(line, result.channels.size() + 1, name, attrs.get("tvg-logo"),
                            group.trim(), line, attrs.get("tvg-id"), catchupDays, streamId));
                    // The pending state is cleared so the next address does not inherit this
                    // entry's name, attributes or #EXTGRP group.
                    name = null;
                    attrs = null;
                    extGroup = null;
                }
            }
        }
        return result;
    }

    /** The channel name: the text after the first comma outside quotes. */
    public static String extinfName(String line) {
        // Quotes toggle a flag so that a comma inside an attribute value is not taken as the
        // separator. Example: #EXTINF:-1 group-title="x,y",Channel One gives Channel One.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return line.substring(i + 1).trim();
            }
        }
        // With no unquoted comma the name is empty, and parsePlaylist then uses tvg-name when that
        // attribute is present.
        return "";
    }

    /**
     * Collects every key="value" pair anywhere on the line and lowercases keys so TVG-LOGO and
     * tvg-logo match; a repeated key keeps its last value, and unquoted values are not matched.
     */
    public static HashMap<String, String> attributes(String line) {
        HashMap<String, String> map = new HashMap<>();
        Matcher m = attributePattern.matcher(line);
        while (m.find()) {
            map.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
        }
        return map;
    }

    /**
     * Lenient parse: null, non-numeric or out-of-range text gives 0 instead of an exception, so "
     * 7 " gives 7 and "7.5" gives 0.
     */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reuses an existing list for the group, which includes the empty lists loginXtream creates up
     * front, and creates the list on the group's first channel otherwise.
     */
    public static void addChannel(PlaylistResult result, ChannelInfo channel) {
        result.channels.add(channel);
        ArrayList<ChannelInfo> list = result.groups.get(channel.group);
        if (list == null) {
            list = new ArrayList<>();
            result.groups.put(channel.group, list);
        }
        list.add(channel);
    }

    /**
     * Logs in to an Xtream Codes server and lists its live channels. Streams are addressed as
     * server/live/user/pass/id.ts (or .m3u8), the guide as server/xmltv.php.
     */
    public static PlaylistResult loginXtream(String server, String user, String pass, String format) throws Exception {
        String base = normalizeServer(server);
        if (base.isEmpty()) {
            throw new IOException("No server address is set");
        }
        // The credentials are form-encoded into the query, and every later API call extends this
        // same address with an action parameter.
        String api = base + "/player_api.php?username=" + urlEncode(user) + "&password=" + urlEncode(pass);
        Object login = new JSONTokener(HttpFetcher.readText(api)).nextValue();
        // Any reply that is not a JSON object with a user_info object is reported as a server that
        // is not Xtream Codes.
        if (!(login instanceof JSONObject) || ((JSONObject) login).optJSONObject("user_info") == null) {
            throw new IOException("The server did not answer like an Xtream Codes server – check the address");
        }
        JSONObject userInfo = ((JSONObject) login).optJSONObject("user_info");
        String status = userInfo.optString("status", "");
        // auth must be exactly 1, and a missing field counts as 0 and is refused. The status check
        // below applies only when a status is given, so an empty status passes.
        if (userInfo.optInt("auth", 0) != 1) {
            throw new IOException("Login refused – check the username and password");
        }
        if (!status.isEmpty() && !status.equalsIgnoreCase("Active")) {
            throw new IOException("The account is " + status.toLowerCase(Locale.ROOT));
        }
        PlaylistResult result = new PlaylistResult();
        // max_connections is read as text and parsed leniently, so numeric and string JSON forms
        // both work; an absent or bad value leaves 0.
        result.maxConnections = parseInt(userInfo.optString("max_connections", "0"));
        JSONObject serverInfo = ((JSONObject) login).optJSONObject("server_info");
        String timezone = serverInfo == null ? "" : serverInfo.optString("timezone", "");
        result.serverTimezone = timezone;
        StringBuilder account = new StringBuilder(userInfo.optString("username", user));
        if (!status.isEmpty()) {
            account.append("  ·  ").append(status);
        }
        // exp_date is taken as Unix seconds and multiplied by 1000 for Date; 0, a missing value or
        // an unparseable value shows no expiry.
        long expires = parseInt(userInfo.optString("exp_date", ""));
        if (expires > 0) {
            account.append("  ·  expires ").append(new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(expires * 1000L)));
        }
        if (result.maxConnections > 0) {
            // Example: 1 appends "1 connection" and 2 appends "2 connections"; 0 appends nothing.
            account.append("  ·  ").append(result.maxConnections).append(result.maxConnections == 1 ? " connection" : " connections");
        }
        result.account = account.toString();
        result.epgUrl = base + "/xmltv.php?username=" + urlEncode(user) + "&password=" + urlEncode(pass);

        LinkedHashMap<String, String> categories = new LinkedHashMap<>();
        // Categories map each id to its trimmed name; a reply that is not an array leaves no
        // categories, so every channel then falls into Other.
        Object categoryJson = new JSONTokener(HttpFetcher.readText(api + "&action=get_live_categories")).nextValue();
        if (categoryJson instanceof JSONArray) {
            JSONArray list = (JSONArray) categoryJson;
            for (int i = 0; i < list.length(); i++) {
                JSONObject category = list.optJSONObject(i);
                if (category == null) continue;
                categories.put(category.optString("category_id"), category.optString("category_name", "Other").trim());
                // Groups keep the order the categories are listed in.
                result.groups.put(category.optString("category_name", "Other").trim(), new ArrayList<>());
            }
        }
        Object streamJson = new JSONTokener(HttpFetcher.readText(api + "&action=get_live_streams")).nextValue();
        if (!(streamJson instanceof JSONArray)) {
            // Unlike the category list, a stream list that is not an array fails the whole login.
            throw new IOException("The provider returned no live channels");
        }
        String extension = "m3u8".equals(format) ? "m3u8" : "ts";
        // Path segments use %20 for spaces because they are not query text.
        String prefix = base + "/live/" + urlEncodePath(user) + "/" + urlEncodePath(pass) + "/";
        JSONArray streams = (JSONArray) streamJson;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null) continue;
            String streamId = stream.optString("stream_id", "");
            // An entry without a stream_id cannot form a stream address and is skipped.
            if (streamId.isEmpty()) continue;
            String group = categories.get(stream.optString("category_id"));
            if (group == null || group.isEmpty()) {
                group = "Other";
            }
            // Archive days count only when tv_archive is 1. For example, tv_archive 1 with
            // tv_archive_duration 7 gives 7, and tv_archive 0 gives 0.
            int archiveDays = parseInt(stream.optString("tv_archive", "0")) == 1 ? parseInt(stream.optString("tv_archive_duration", "0")) : 0;
            // isNull is checked first because org.json's optString turns a JSON null into the text
            // "null".
            String epgChannelId = stream.isNull("epg_channel_id") ? "" : stream.optString("epg_channel_id", "");
            String icon = stream.isNull("stream_icon") ? "" : stream.optString("stream_icon", "");
            // Example: prefix + "123" + "." + "ts", i.e. base/live/user/pass/123.ts.
            String url = prefix + streamId + "." + extension;
            addChannel(result, new ChannelInfo(url, result.channels.size() + 1, stream.optString("name", ""), icon,
                    group, url, epgChannelId, archiveDays, streamId));
        }
        // Categories without any live channel are left out.
        for (Iterator<Map.Entry<String, ArrayList<ChannelInfo>>> it = result.groups.entrySet().iterator(); it.hasNext();) {
            // Only categories created up front that no stream used can be empty here; removing
            // them through the iterator avoids a concurrent modification error.
            if (it.next().getValue().isEmpty()) {
                it.remove();
            }
        }
        return result;
    }
}
