/*
 * Stand-in servers for the app's outside world, on 127.0.0.1 (JDK only). It is not the real
 * provider, title database, release page or licence server: every answer is computed from the
 * request and the data files in stubs/server/data.
 *   IPTV provider: /get.php and /playlist.m3u (extended M3U), /xmltv.php and /epg.xml[.gz]
 *     (XMLTV laid out around the current time), /player_api.php (Xtream login and actions),
 *     /live/U/P/<id>.ts|.m3u8 (endless MPEG-TS at a steady rate, HLS segments under /hls/),
 *     /movie/U/P/<id>.<ext> and /series/U/P/<id>.<ext> (fixed length; the app's own default
 *     agent is refused with 403 on movies so the agent switch shows), /timeshift/... and
 *     /streaming/timeshift.php for channels with an archive, /logo/<name>.png.
 *   Title database: /3/search/multi, /3/{movie|tv}/<id>/watch/providers, /t/p/<size>/<file>.
 *   Releases: /releases/latest and /download/<asset>.
 *   Licence server: /tv/hello and /tv/code always refuse (HTTP 403 with an "error").
 * Run: java stubs/server/standin/StandInServer.java [port]   (default 8480)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * A single JDK HTTP server plays every outside service the app talks to. Each request goes to
 * handle, which picks a responder from the path; responders re-read the tab-separated data files
 * on each call and build their answers as strings. The only state kept between requests is the
 * OPEN map of live streams that are open now.
 */
public class StandInServer {
    /**
     * Folder that holds the data files. main sets it before the server starts, and rows,
     * releaseInfo and apkBytes resolve names against it.
     */
    static Path data;
    /**
     * One day in milliseconds, used for the EPG window and the archive-age check.
     */
    static final long DAY = 86400000L;
    /** Live streams each user has open now: player_api reports them as active_cons. */
    static final Map<String, Integer> OPEN = new java.util.concurrent.ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        // The first argument, if given, must be a valid integer; otherwise parseInt throws before
        // the server starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        // The data folder can be moved with -Ddata=...; the default is relative to the working
        // directory, so the run command must start from the project root.
        data = Path.of(System.getProperty("data", "stubs/server/data"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        // A cached pool gives each exchange its own thread, so endless live streams that sleep
        // between writes do not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in servers on http://127.0.0.1:" + port);
    }

    /**
     * Splits every line of a data file on tabs and skips blank lines and lines starting with "#".
     * The file is read again on every call, so edits to the data show up on the next request
     * without a restart.
     */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file)))
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\t"));
        return out;
    }

    /**
     * Merges the URL query with a form-encoded POST body into one ordered map. For a repeated key
     * the later value wins, and a pair with no "=" or an empty key is dropped.
     */
    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A body that starts with "{" is treated as JSON and left out of the map. Reading the
            // body here consumes it, so no handler can read it again.
            if (!body.startsWith("{")) raw = raw == null ? body : raw + "&" + body;
        }
        if (raw != null)
            for (String kv : raw.split("&")) {
                // i > 0 needs a non-empty name before "=", so "=x" and "flag" are both skipped.
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    /**
     * Every non-streaming reply goes through here. The body is known in advance, so a fixed
     * Content-Length is sent.
     */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For the JDK server, -1 means no response body, so an empty body gets no length header
        // and no content.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Routes by path and logs method, URI and user agent for each request. Any exception becomes a
     * 500 with the exception text.
     */
    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // String.valueOf turns a missing header into "null", so later startsWith checks never see
        // a null.
        String ua = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + "  [" + ua + "]");
        try {
            Map<String, String> q = query(ex);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            // For "/live/U/P/7.ts" this gives ["live","U","P","7.ts"], so the length checks below
            // match the exact path shapes. For "/" it gives [""].
            String[] p = path.substring(1).split("/");
            // Exact paths are checked before prefix routes, and each prefix route also checks the
            // segment count, so a path with extra or missing parts falls through to 404.
            if (path.equals("/get.php") || path.equals("/playlist.m3u")) m3u(ex, q, host);
            else if (path.equals("/xmltv.php") || path.equals("/epg.xml")) xmltv(ex, false);
            else if (path.equals("/epg.xml.gz")) xmltv(ex, true);
            else if (path.equals("/player_api.php")) api(ex, q, host);
            else if (p[0].equals("live") && p.length == 4) live(ex, p, host);
            else if (p[0].equals("hls") && p.length == 3) tsBody(ex, Integer.parseInt(p[1]), 6 * 188 * 400, false);
            else if ((p[0].equals("movie") || p[0].equals("series")) && p.length == 4) vod(ex, p, ua);
            else if (p[0].equals("timeshift") && p.length == 6) timeshift(ex, p[3], p[4], p[5].replaceAll("\\..*", ""), p[1], p[2]);
            else if (path.equals("/streaming/timeshift.php")) timeshiftPlaylist(ex, q, host);
            else if (p[0].equals("logo") || p[0].equals("t")) png(ex, p[p.length - 1]);
            else if (p[0].equals("3")) titles(ex, p, q, host);
            else if (path.equals("/releases/latest")) release(ex, host);
            else if (p[0].equals("download")) apk(ex);
            else if (p[0].equals("tv")) text(ex, 403, "application/json",
                    "{\"error\":\"This device is not licensed. The licence server refuses " + path + ".\"}");
            else text(ex, 404, "text/plain", "not found: " + path);
        } catch (Exception e) {
            e.printStackTrace();
            // The inner try covers a failure after headers were already sent, for example while
            // streaming, when a 500 can no longer be written.
            try { text(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        }
    }

    // ---- provider ------------------------------------------------------------------------

    static String[] user(Map<String, String> q) throws IOException {
        // Linear scan of users.tsv: column 0 is the username and column 1 the password, and both
        // must match exactly. A missing parameter compares against null and never matches.
        for (String[] u : rows("users.tsv"))
            if (u[0].equals(q.get("username")) && u[1].equals(q.get("password"))) return u;
        return null;
    }

    /**
     * Builds an extended M3U of all channels with credentials baked into each stream URL. Columns
     * used: 1 stream id, 2 name, 3 group, 4 archive days.
     */
    static void m3u(HttpExchange ex, Map<String, String> q, String host) throws IOException {
        // With no credentials in the query it falls back to demo/demo, which works only if
        // users.tsv has that row.
        String u = q.getOrDefault("username", "demo"), pw = q.getOrDefault("password", "demo");
        if (user(Map.of("username", u, "password", pw)) == null) { text(ex, 401, "text/plain", "bad login"); return; }
        // output=m3u8 or output=hls gives .m3u8 stream links; any other value or none gives .ts.
        String ext = "m3u8".equals(q.get("output")) || "hls".equals(q.get("output")) ? "m3u8" : "ts";
        // The guide URL carries the user's credentials, though xmltv does not read any query
        // parameters.
        StringBuilder sb = new StringBuilder("#EXTM3U x-tvg-url=\"" + host + "/xmltv.php?username=" + u + "&password=" + pw + "\"\n");
        for (String[] c : rows("channels.tsv")) {
            sb.append("#EXTINF:-1 tvg-id=\"").append(epgId(c)).append("\" tvg-name=\"").append(c[2])
                    .append("\" tvg-logo=\"").append(host).append("/logo/").append(c[1]).append(".png\" group-title=\"")
                    .append(c[3]).append('"');
            // Channels whose archive column is "0" get no catch-up attributes; others advertise
            // that many days.
            if (!c[4].equals("0")) sb.append(" catchup=\"default\" catchup-days=\"").append(c[4]).append('"');
            sb.append(',').append(c[2]).append('\n').append(host).append("/live/").append(u).append('/').append(pw)
                    .append('/').append(c[1]).append('.').append(ext).append('\n');
        }
        text(ex, 200, "audio/x-mpegurl", sb.toString());
    }

    /**
     * Makes a stable guide id from the channel name, for example "News 24" becomes "news24.stand".
     * Two names that differ only in punctuation or case get the same id.
     */
    static String epgId(String[] c) {
        return c[2].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + ".stand";
    }

    static String xmlEsc(String s) {
        // "&" is replaced first, so the ampersands of the entities added later are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Each channel's day of programmes, repeated from two days back to two days ahead. */
    static List<long[]> slots(String[] channel, List<String[]> progs, List<String[]> titles) {
        // Output order matches the titles list, which the caller reads index by index alongside
        // these slots.
        List<long[]> out = new ArrayList<>();
        List<String[]> own = new ArrayList<>();
        // A channel's programmes are the rows whose first column equals the channel's group. If no
        // row matches, own.size() is zero, the modulo below throws, and the request ends as a 500.
        for (String[] pr : progs) if (pr[0].equals(channel[3])) own.add(pr);
        long now = System.currentTimeMillis();
        // Starts at UTC midnight two days back, shifted by (stream id mod 3) times 10 minutes. For
        // stream id 7 that is 7 % 3 = 1, so 00:10 UTC, which staggers the channels' slot
        // boundaries.
        long t = (now / DAY - 2) * DAY + Integer.parseInt(channel[1]) % 3 * 600000L;
        // Starting the rotation at the channel number makes channels in the same group open their
        // days on different programmes.
        int i = Integer.parseInt(channel[0]);
        // Each slot lasts the programme's minutes from column 1, so the last slot may run past the
        // two-days-ahead limit. Rows with zero minutes would never move t forward.
        while (t < now + 2 * DAY) {
            String[] pr = own.get(i++ % own.size());
            long end = t + Long.parseLong(pr[1]) * 60000L;
            out.add(new long[] {t, end});
            titles.add(pr);
            t = end;
        }
        return out;
    }

    static void xmltv(HttpExchange ex, boolean gz) throws IOException {
        // The XMLTV time form with a numeric zone; with the UTC zone set below it always ends in
        // "+0000".
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        List<String[]> chans = rows("channels.tsv"), progs = rows("programmes.tsv");
        // All channel elements are written before any programme element.
        for (String[] c : chans)
            sb.append("<channel id=\"").append(epgId(c)).append("\"><display-name>").append(xmlEsc(c[2])).append("</display-name></channel>\n");
        // The schedule is computed from the current time on each request, so the same file fetched
        // hours apart shows shifted windows.
        for (String[] c : chans) {
            List<String[]> titles = new ArrayList<>();
            List<long[]> s = slots(c, progs, titles);
            for (int i = 0; i < s.size(); i++)
                sb.append("<programme start=\"").append(f.format(new Date(s.get(i)[0]))).append("\" stop=\"")
                        .append(f.format(new Date(s.get(i)[1]))).append("\" channel=\"").append(epgId(c)).append("\"><title>")
                        .append(xmlEsc(titles.get(i)[2])).append("</title><desc>").append(xmlEsc(titles.get(i)[3]))
                        .append("</desc></programme>\n");
        }
        sb.append("</tv>\n");
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        // The .gz path compresses the whole document in memory and sends it with a fixed length,
        // not as a compressed stream.
        if (gz) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(bo)) { z.write(body); }
            send(ex, 200, "application/gzip", bo.toByteArray());
        } else send(ex, 200, "application/xml", body);
    }

    static String js(String s) {
        // Quotes a string for JSON by escaping only backslashes and double quotes. Callers that
        // may hold newlines escape them afterwards, as release does.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Answers the player API. Users columns: 2 is max connections and 3 is days until expiry. List
     * actions share sb, which starts as "[" and is closed after the switch.
     */
    static void api(HttpExchange ex, Map<String, String> q, String host) throws IOException {
        String[] u = user(q);
        // A failed login is still HTTP 200, with auth 0 in the JSON.
        if (u == null) { text(ex, 200, "application/json", "{\"user_info\":{\"auth\":0,\"status\":\"Disabled\",\"message\":\"Invalid username or password\"}}"); return; }
        String action = q.getOrDefault("action", "");
        String cat = q.get("category_id");
        StringBuilder sb = new StringBuilder("[");
        switch (action) {
            case "": {
                // The expiry is now plus the days from column 3, in epoch seconds. For 30 days
                // that adds 2,592,000.
                long exp = System.currentTimeMillis() / 1000 + Long.parseLong(u[3]) * 86400;
                text(ex, 200, "application/json", "{\"user_info\":{\"username\":" + js(u[0]) + ",\"password\":" + js(u[1])
                        + ",\"auth\":1,\"status\":\"Active\",\"exp_date\":\"" + exp + "\",\"is_trial\":\"0\",\"active_cons\":\"" + OPEN.getOrDefault(u[0], 0) + "\",\"max_connections\":\""
                        + u[2] + "\",\"allowed_output_formats\":[\"m3u8\",\"ts\"]},\"server_info\":{\"url\":" + js(host.replace("http://", ""))
                        + ",\"server_protocol\":\"http\",\"timezone\":\"UTC\",\"timestamp_now\":" + System.currentTimeMillis() / 1000 + "}}");
                return;
            }
            case "get_live_categories": case "get_vod_categories": case "get_series_categories": {
                Map<String, String> cats = new LinkedHashMap<>();
                // Live categories come from channel groups with hashed ids, keeping the first row
                // of each id. Movie and series categories take the id from column 1 and the name
                // from column 2.
                if (action.startsWith("get_live")) for (String[] c : rows("channels.tsv")) cats.putIfAbsent(String.valueOf(groupId(c[3])), c[3]);
                else for (String[] m : rows(action.startsWith("get_vod") ? "movies.tsv" : "series.tsv")) cats.putIfAbsent(m[1], m[2]);
                // sb.length() > 1 means something follows the opening "[", so the comma goes
                // before every entry but the first.
                for (Map.Entry<String, String> e : cats.entrySet())
                    sb.append(sb.length() > 1 ? "," : "").append("{\"category_id\":").append(js(e.getKey())).append(",\"category_name\":").append(js(e.getValue())).append(",\"parent_id\":0}");
                break;
            }
            case "get_live_streams":
                for (String[] c : rows("channels.tsv")) {
                    // The category filter compares the same hashed id that get_live_categories
                    // reports, so the two always agree.
                    if (cat != null && !cat.equals(String.valueOf(groupId(c[3])))) continue;
                    sb.append(sb.length() > 1 ? "," : "").append("{\"num\":").append(c[0]).append(",\"name\":").append(js(c[2]))
                            .append(",\"stream_type\":\"live\",\"stream_id\":").append(c[1]).append(",\"stream_icon\":").append(js(host + "/logo/" + c[1] + ".png"))
                            .append(",\"epg_channel_id\":").append(js(epgId(c))).append(",\"category_id\":").append(js(String.valueOf(groupId(c[3]))))
                            .append(",\"tv_archive\":").append(c[4].equals("0") ? 0 : 1).append(",\"tv_archive_duration\":").append(js(c[4])).append("}");
                }
                break;
            case "get_vod_streams": case "get_series": {
                boolean vod = action.equals("get_vod_streams");
                // Each listed row is stamped one day older than the previous one, so the first row
                // in the file is the newest. Rows skipped by the filter do not shift the dates.
                long added = System.currentTimeMillis() / 1000;
                for (String[] m : rows(vod ? "movies.tsv" : "series.tsv")) {
                    if (cat != null && !cat.equals(m[1])) continue;
                    added -= 86400;
                    sb.append(sb.length() > 1 ? "," : "").append("{\"num\":1,\"name\":").append(js(m[3] + " (" + m[4] + ")"))
                            .append(vod ? ",\"stream_id\":" : ",\"series_id\":").append(m[0])
                            .append(vod ? ",\"stream_icon\":" : ",\"cover\":").append(js(host + "/logo/poster" + m[0] + ".png"))
                            .append(",\"category_id\":").append(js(m[1])).append(",\"rating\":").append(js(m[5]))
                            .append(vod ? ",\"container_extension\":" + js(m[11]) + ",\"added\":" : ",\"last_modified\":").append(js(String.valueOf(added))).append("}");
                }
                break;
            }
            case "get_vod_info": case "get_series_info": {
                boolean vod = action.equals("get_vod_info");
                // Movies are looked up by vod_id and series by series_id. A missing id becomes "",
                // which matches no row.
                String id = q.getOrDefault(vod ? "vod_id" : "series_id", "");
                for (String[] m : rows(vod ? "movies.tsv" : "series.tsv")) {
                    if (!m[0].equals(id)) continue;
                    String info = "{\"name\":" + js(m[3]) + ",\"plot\":" + js(m[6]) + ",\"genre\":" + js(m[2]) + ",\"releasedate\":" + js(m[4] + "-01-01")
                            + ",\"rating\":" + js(m[5]) + ",\"movie_image\":" + js(host + "/logo/poster" + m[0] + ".png")
                            + ",\"cover\":" + js(host + "/logo/poster" + m[0] + ".png")
                            + ",\"backdrop_path\":[" + js(host + "/logo/backdrop" + m[0] + ".png") + "]"
                            + (vod ? ",\"cast\":" + js(m[7]) + ",\"director\":" + js(m[8]) + ",\"duration_secs\":" + Integer.parseInt(m[10]) * 60
                                    + ",\"duration\":" + js(m[10] + " min") : "") + "}";
                    if (vod) {
                        text(ex, 200, "application/json", "{\"info\":" + info + ",\"movie_data\":{\"stream_id\":" + m[0] + ",\"name\":" + js(m[3])
                                + ",\"container_extension\":" + js(m[11]) + "}}");
                        return;
                    }
                    StringBuilder eps = new StringBuilder("{");
                    // Series columns: 7 is the season count, 8 episodes per season, 9 minutes per
                    // episode. They must be integers or the request fails with a 500.
                    int seasons = Integer.parseInt(m[7]), per = Integer.parseInt(m[8]);
                    for (int s = 1; s <= seasons; s++) {
                        eps.append(s > 1 ? "," : "").append("\"").append(s).append("\":[");
                        // An episode id is the series id, season and episode joined as text.
                        // Series 12, season 1, episode 3 gives "1213", so larger numbers can give
                        // the same id to different episodes.
                        for (int e = 1; e <= per; e++)
                            eps.append(e > 1 ? "," : "").append("{\"id\":\"").append(m[0]).append(s).append(e).append("\",\"episode_num\":").append(e)
                                    .append(",\"title\":").append(js(m[3] + " S" + s + "E" + e)).append(",\"container_extension\":\"mp4\",\"season\":").append(s)
                                    .append(",\"info\":{\"plot\":").append(js("Episode " + e + " of season " + s + ". " + m[6]))
                                    .append(",\"duration_secs\":").append(Integer.parseInt(m[9]) * 60).append("}}");
                        // Each season becomes a JSON array under its number as a key, for example
                        // {"1":[...],"2":[...]}.
                        eps.append("]");
                    }
                    text(ex, 200, "application/json", "{\"info\":" + info + ",\"episodes\":" + eps + "}}");
                    return;
                }
                // An unknown id gets empty arrays instead of an error code.
                text(ex, 200, "application/json", vod ? "{\"info\":[],\"movie_data\":[]}" : "{\"info\":[],\"episodes\":[]}");
                return;
            }
            // Any other action, including ones not handled here, gets an empty JSON array.
            default:
                text(ex, 200, "application/json", "[]");
                return;
        }
        text(ex, 200, "application/json", sb.append("]").toString());
    }

    static int groupId(String group) {
        // hashCode % 1000 lies in -999..999, so the id always falls in 1..1000. Two groups can
        // hash to the same id and then share a category.
        return Math.abs(group.hashCode() % 1000) + 1;
    }

    /**
     * Looks a channel up by its stream id in column 1, not by its number in column 0.
     */
    static String[] channel(String id) throws IOException {
        for (String[] c : rows("channels.tsv")) if (c[1].equals(id)) return c;
        return null;
    }

    /**
     * Serves /live/U/P/<id>.ts as an endless paced stream and /live/U/P/<id>.m3u8 as a sliding HLS
     * playlist.
     */
    static void live(HttpExchange ex, String[] p, String host) throws IOException {
        if (user(Map.of("username", p[1], "password", p[2])) == null) { text(ex, 401, "text/plain", "bad login"); return; }
        String id = p[3].replaceAll("\\..*", "");
        if (channel(id) == null) { text(ex, 404, "text/plain", "no such channel"); return; }
        if (p[3].endsWith(".m3u8")) {
            // The media sequence advances every 4 seconds of wall time, so each fetch lists three
            // 4-second segments starting at the current one.
            long seq = System.currentTimeMillis() / 4000;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            // The /hls route ignores the segment number and uses only the channel id, so every
            // segment of a channel has the same bytes.
            for (long s = seq; s < seq + 3; s++) sb.append("#EXTINF:4.0,\n").append(host).append("/hls/").append(id).append('/').append(s).append(".ts\n");
            text(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
            return;
        }
        // Only the .ts branch is counted in OPEN; HLS playlist and segment fetches never touch it.
        OPEN.merge(p[1], 1, Integer::sum);
        // The decrement in finally keeps active_cons right even when the client drops the stream
        // mid-way.
        try { tsBody(ex, Integer.parseInt(id), -1, true); } finally { OPEN.merge(p[1], -1, Integer::sum); }
    }

    static void vod(HttpExchange ex, String[] p, String ua) throws IOException {
        if (user(Map.of("username", p[1], "password", p[2])) == null) { text(ex, 401, "text/plain", "bad login"); return; }
        // Only movies check the user agent; series episodes are served to every agent.
        if (p[0].equals("movie") && ua.startsWith("GlassIPTV")) { text(ex, 403, "text/plain", "This player is not allowed."); return; }
        String id = p[3].replaceAll("\\..*", "");
        // The seed comes from the id's hash, so the same title always gives the same payload
        // bytes.
        tsBody(ex, Math.abs(id.hashCode()) % 8000 + 32, p[0].equals("movie") ? 188 * 400000 : 188 * 6000, false); // a movie plays 5 min, an episode 4.5 s
    }

    /**
     * Path shape /timeshift/U/P/<minutes>/<start>/<id>.ts; handle passes the parts in that order.
     * Start uses UTC in the form year-month-day:hour-minute.
     */
    static void timeshift(HttpExchange ex, String minutes, String start, String id, String u, String pw) throws IOException {
        String[] c = channel(id);
        // A bad login, an unknown channel and a channel with no archive all get the same 404 "no
        // archive".
        if (user(Map.of("username", u, "password", pw)) == null || c == null || c[4].equals("0")) { text(ex, 404, "text/plain", "no archive"); return; }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long at = f.parse(start).getTime();
            // The start must lie within the archive days back and not after now. A start that
            // cannot be parsed reaches the catch and gets 400.
            if (at < System.currentTimeMillis() - Long.parseLong(c[4]) * DAY || at > System.currentTimeMillis()) { text(ex, 404, "text/plain", "outside the archive"); return; }
        } catch (Exception e) { text(ex, 400, "text/plain", "bad start " + start); return; }
        // Length is 37,600 bytes per minute, with minutes clamped to 1..240; 60 minutes gives
        // 2,256,000 bytes. A non-numeric minutes value throws and becomes a 500.
        tsBody(ex, Integer.parseInt(id), 188L * 2000 * Math.max(1, Math.min(240, Integer.parseInt(minutes))) / 10, false);
    }

    /**
     * Wraps one timeshift URL in a closed HLS playlist. The channel comes from the stream
     * parameter, and duration defaults to 60.
     */
    static void timeshiftPlaylist(HttpExchange ex, Map<String, String> q, String host) throws IOException {
        String[] c = channel(q.getOrDefault("stream", ""));
        if (user(q) == null || c == null || c[4].equals("0")) { text(ex, 404, "text/plain", "no archive"); return; }
        // With no start parameter the URL has an empty start part, which timeshift then refuses as
        // a bad start.
        String seg = host + "/timeshift/" + q.get("username") + "/" + q.get("password") + "/" + q.getOrDefault("duration", "60") + "/"
                + q.getOrDefault("start", "") + "/" + c[1] + ".ts";
        text(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXTINF:60.0,\n" + seg + "\n#EXT-X-ENDLIST\n");
    }

    /** MPEG-TS: PAT, PMT, then video PES packets; every 50th starts a keyframe (with its PTS). */
    static void tsBody(HttpExchange ex, int pidSeed, long length, boolean paced) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        // Zero means a chunked body of unknown length, used for endless live streams. A fixed
        // length is rounded down to whole 188-byte packets.
        ex.sendResponseHeaders(200, length < 0 ? 0 : length / 188 * 188);
        // A negative length means packets never run out, so only a write failure or an interrupt
        // ends the loop.
        long packets = length < 0 ? Long.MAX_VALUE : length / 188;
        int cc = 0;
        try (OutputStream os = ex.getResponseBody()) {
            // Up to 64 packets are built in one buffer and written together; the last batch may be
            // shorter.
            byte[] buf = new byte[188 * 64];
            long n = 0, t0 = System.currentTimeMillis();
            while (n < packets) {
                int k = 0;
                for (; k < 64 && n < packets; k++, n++) {
                    int at = k * 188;
                    java.util.Arrays.fill(buf, at, at + 188, (byte) 0xFF);
                    buf[at] = 0x47;
                    // Packet 0 of every hundred carries the PAT on PID 0 and packet 1 the PMT on
                    // PID 0x100; the other 98 are video on PID 0x101.
                    if (n % 100 == 0) psi(buf, at, 0, new int[] {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xE1, 0x00});
                    else if (n % 100 == 1) psi(buf, at, 0x100, new int[] {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00, 0x1B, 0xE1, 0x01, 0xF0, 0x00});
                    else {
                        // Keyframes fall on packets 2, 52, 102 and so on, two per hundred, each
                        // just after a table packet or halfway between them.
                        boolean key = n % 50 == 2;
                        // The 0x40 bit marks the start of a new PES packet, so only keyframe
                        // packets open a PES; the rest continue it.
                        buf[at + 1] = (byte) ((key ? 0x40 : 0) | 0x01);
                        buf[at + 2] = 0x01;
                        // Only video packets advance the continuity counter, which wraps after 15,
                        // so the table packets do not break the video PID's sequence.
                        buf[at + 3] = (byte) (0x30 | (cc++ & 0x0F));
                        // A 7-byte adaptation field fills bytes 4 to 11, so every video payload
                        // starts at offset 12.
                        buf[at + 4] = 7;
                        buf[at + 5] = (byte) (key ? 0x50 : 0x10);
                        // Bytes inside the adaptation field that are not set here keep the 0xFF
                        // fill from above.
                        int o = at + 12;
                        // The PTS is the packet's byte offset at 250,000 bytes per second in 90
                        // kHz ticks. Packet 52 is at 9,776 bytes, and 9,776 × 90,000 / 250,000
                        // gives 3,519.
                        if (key) { buf[o] = 0; buf[o + 1] = 0; buf[o + 2] = 1; buf[o + 3] = (byte) 0xE0; pesHeader(buf, o + 4, n * 188 * 90000 / 250000); }
                        // On a keyframe the 4-byte start code and 10-byte PES header come first,
                        // so the filler starts 14 bytes later.
                        for (int j = o + (key ? 14 : 0); j < at + 188; j++) buf[j] = (byte) (j * 31 + pidSeed);
                    }
                }
                os.write(buf, 0, k * 188);
                if (paced) {
                    // The stream is held to 250,000 bytes per second against its start time. After
                    // the first 64 packets (12,032 bytes) the next write is due at 48 ms.
                    long due = t0 + n * 188 * 1000 / 250000;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client closed the stream
        }
    }

    /** PES length 0, PTS only: the presentation time (90 kHz) of a packet at the 250 kB/s pace. */
    static void pesHeader(byte[] b, int at, long pts) {
        // PES length 0 leaves the packet unbounded; the flags select PTS only, with 5 header bytes
        // after them.
        b[at] = 0; b[at + 1] = 0; b[at + 2] = (byte) 0x80; b[at + 3] = (byte) 0x80; b[at + 4] = 5;
        // The 33-bit PTS is split into 3, 15 and 15 bits, each group followed by a marker bit of
        // 1, as MPEG-2 lays it out.
        b[at + 5] = (byte) (0x21 | ((pts >> 29) & 0x0E)); b[at + 6] = (byte) (pts >> 22);
        b[at + 7] = (byte) ((pts >> 14) | 1); b[at + 8] = (byte) (pts >> 7); b[at + 9] = (byte) ((pts << 1) | 1);
    }

    /**
     * Writes one PSI section after a zero pointer field and appends its CRC. Offset 5, plus the
     * section, plus 4 CRC bytes must fit in 188.
     */
    static void psi(byte[] buf, int at, int pid, int[] section) {
        // Sets payload-unit-start and the top bits of the PID. The counter byte stays 0x10,
        // payload only with counter 0, on every table packet.
        buf[at + 1] = (byte) (0x40 | (pid >> 8));
        buf[at + 2] = (byte) pid;
        buf[at + 3] = 0x10;
        buf[at + 4] = 0;
        for (int i = 0; i < section.length; i++) buf[at + 5 + i] = (byte) section[i];
        // The CRC covers the section bytes only, not the pointer field, and is written big-endian
        // right after them.
        int crc = crc32mpeg(buf, at + 5, section.length);
        for (int i = 0; i < 4; i++) buf[at + 5 + section.length + i] = (byte) (crc >>> (24 - 8 * i));
    }

    /**
     * The MPEG-2 CRC-32: MSB-first with polynomial 0x04C11DB7, starting from all ones, with no
     * final inversion.
     */
    static int crc32mpeg(byte[] b, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 24;
            for (int j = 0; j < 8; j++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /**
     * Draws a solid-colour PNG for logos, posters, backdrops and title-database images. The name
     * before the first dot picks the size and colour.
     */
    static void png(HttpExchange ex, String name) throws IOException {
        String base = name.replaceAll("\\..*", "");
        boolean wide = base.startsWith("backdrop");
        // Backdrops are 320x180, posters and anything under /t/ are 120x180, and all else is
        // 120x120.
        BufferedImage img = new BufferedImage(wide ? 320 : 120, wide ? 180 : base.startsWith("poster") || ex.getRequestURI().getPath().startsWith("/t/") ? 180 : 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The colour comes from the name's hash, so one name always gets the same colour.
        Color colour = new Color(Math.abs(base.hashCode()) & 0xFFFFFF);
        String[] c = channel(base);
        // A name that matches a stream id takes the hex colour in column 5 of channels.tsv
        // instead; a value that is not hex throws and the request ends as a 500.
        if (c != null) colour = new Color(Integer.parseInt(c[5], 16));
        g.setColor(colour);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        send(ex, 200, "image/png", bo.toByteArray());
    }

    // ---- title database --------------------------------------------------------------------

    static void titles(HttpExchange ex, String[] p, Map<String, String> q, String host) throws IOException {
        // Accepts either a non-empty api_key parameter or a Bearer header at least 12 characters
        // long. The key's value is never checked.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if ((q.getOrDefault("api_key", "").isEmpty()) && (auth == null || !auth.startsWith("Bearer ") || auth.length() < 12)) {
            text(ex, 401, "application/json", "{\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\"}");
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (p.length == 3 && p[1].equals("search")) {
            String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            for (String[] t : rows("titles.tsv")) {
                // An empty query returns no results. Otherwise it is a case-insensitive substring
                // match on the title in column 2.
                if (query.isEmpty() || !t[2].toLowerCase(Locale.ROOT).contains(query)) continue;
                boolean movie = t[0].equals("movie");
                sb.append(sb.length() > 0 ? "," : "").append("{\"media_type\":").append(js(t[0])).append(",\"id\":").append(t[1])
                        .append(movie ? ",\"title\":" : ",\"name\":").append(js(t[2])).append(movie ? ",\"release_date\":" : ",\"first_air_date\":")
                        .append(js(t[3])).append(",\"poster_path\":").append(js("/poster" + t[1] + ".png")).append(",\"overview\":").append(js(t[4])).append("}");
            }
            // total_results counts "media_type" in the output: removing each 10-character copy
            // shortens the text by 10, so three results give 30 / 10 = 3.
            text(ex, 200, "application/json", "{\"page\":1,\"results\":[" + sb + "],\"total_results\":" + (sb.length() - sb.toString().replace("media_type", "").length()) / 10 + "}");
            return;
        }
        // Matches /3/<type>/<id>/watch/providers. Both the type in column 0 and the id in column 1
        // must match.
        if (p.length == 5 && p[4].equals("providers")) {
            for (String[] t : rows("titles.tsv")) {
                if (!t[1].equals(p[2]) || !(t[0].equals(p[1]))) continue;
                Map<String, StringBuilder> kinds = new LinkedHashMap<>();
                int prio = 0;
                // Column 5 lists offers as "name:kind" joined by commas. A kind is given only
                // once, in the order it is first seen.
                for (String offer : t[5].split(",")) {
                    String[] nk = offer.split(":");
                    // A builder that computeIfAbsent has just created is empty, so it gets no
                    // comma. display_priority counts across all offers, not within each kind.
                    kinds.computeIfAbsent(nk[1], k -> new StringBuilder()).append(kinds.get(nk[1]) == null || kinds.get(nk[1]).length() == 0 ? "" : ",")
                            .append("{\"provider_name\":").append(js(nk[0])).append(",\"display_priority\":").append(++prio)
                            .append(",\"logo_path\":").append(js("/" + nk[0].replace(' ', '_') + ".png")).append("}");
                }
                // The link points back to this server's /title/<id>, which handle does not route,
                // so it answers 404.
                StringBuilder country = new StringBuilder("{\"link\":" + js(host + "/title/" + t[1]));
                for (Map.Entry<String, StringBuilder> e : kinds.entrySet()) country.append(",\"").append(e.getKey()).append("\":[").append(e.getValue()).append("]");
                country.append("}");
                StringBuilder all = new StringBuilder();
                // The same country object is repeated under every ISO country code the JDK knows,
                // so any region the client asks for finds the same offers.
                for (String cc : Locale.getISOCountries()) all.append(all.length() > 0 ? "," : "").append('"').append(cc).append("\":").append(country);
                text(ex, 200, "application/json", "{\"id\":" + t[1] + ",\"results\":{" + all + "}}");
                return;
            }
            text(ex, 404, "application/json", "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
            return;
        }
        text(ex, 404, "application/json", "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
    }

    // ---- releases --------------------------------------------------------------------------

    static Properties releaseInfo() throws IOException {
        // release.properties is read on every call, so changing it alters the next release answer.
        Properties pr = new Properties();
        try (var in = Files.newInputStream(data.resolve("release.properties"))) { pr.load(in); }
        return pr;
    }

    /**
     * Builds a small zip with a manifest entry and a 64 KiB zero-filled classes.dex entry. release
     * calls it only to report the size, and apk sends its bytes.
     */
    static byte[] apkBytes() throws IOException {
        Properties pr = releaseInfo();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // Every "v" in tag_name is removed, so "v1.2.3" becomes "1.2.3". A missing tag_name
            // makes getProperty return null and this line throw.
            z.write(("<manifest package=\"com.kj.glassiptv\" versionName=\"" + pr.getProperty("tag_name").replace("v", "") + "\"/>").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(new byte[64 * 1024]);
        }
        return bo.toByteArray();
    }

    /**
     * Answers in the shape of a latest-release JSON with one asset, whose download URL points at
     * this server's /download route.
     */
    static void release(HttpExchange ex, String host) throws IOException {
        Properties pr = releaseInfo();
        String asset = pr.getProperty("asset");
        text(ex, 200, "application/json", "{\"tag_name\":" + js(pr.getProperty("tag_name")) + ",\"name\":" + js(pr.getProperty("tag_name"))
                + ",\"body\":" + js(pr.getProperty("body")).replace("\n", "\\n") + ",\"assets\":[{\"name\":" + js(asset)
                + ",\"browser_download_url\":" + js(host + "/download/" + asset) + ",\"size\":" + apkBytes().length + "}]}");
    }

    /**
     * Any /download/<name> path returns the same archive, whatever the asset name.
     */
    static void apk(HttpExchange ex) throws IOException {
        send(ex, 200, "application/vnd.android.package-archive", apkBytes());
    }
}
