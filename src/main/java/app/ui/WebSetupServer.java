/*
 * The small web form on port 8090 that lets a phone or computer fill in the TV's provider
 * settings while the setup screen is open. app.tasks.ActionRunnable mode 18 runs the accept loop
 * and hands each connection to handleClient on that same thread. A GET shows the form, prefilled
 * from the provider's preferences (the password stays blank, which keeps the saved one). A POST of
 * the fields, or of an uploaded playlist file, is handed to the setup screen on its UI thread
 * through SubmitResultConsumer, and the reply waits until the screen reports the outcome.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Serves one HTTP request per connection for the setup form. handleClient reads the request head
 * with readHead and answers anything other than a POST with formPage. For a POST it either streams
 * a multipart upload to a file through saveUpload, or reads and decodes a url-encoded body with
 * readBytes and parseForm. The result is wrapped in a SubmitResultConsumer and run on the setup
 * activity's UI thread, and the reply waits on a PendingResult for the outcome text. filesDir and
 * playlistFileName must be set before a multipart POST arrives, since the upload target is built
 * from them.
 */
public final class WebSetupServer {
    public final SharedPreferences providerPrefs;
    public final SharedPreferences appPrefs;
    /**
     * Its setup object must be an Activity, because handleClient casts it to post work to the UI
     * thread.
     */
    public final SetupHolder store;
    public File filesDir;
    public String playlistFileName;
    /**
     * Shown above the form when it is not empty.
     */
    public String providerLabel = "";
    /**
     * volatile so that a change made on one thread is seen by another without locking.
     */
    public volatile boolean running;
    public volatile ServerSocket serverSocket;

    public WebSetupServer(SharedPreferences providerPrefs, SharedPreferences appPrefs, SetupHolder store) {
        this.providerPrefs = providerPrefs;
        this.appPrefs = appPrefs;
        this.store = store;
    }

    /** The first non-loopback IPv4 address of this device, or null without a network. */
    public static String localIpAddress() {
        try {
            // Interfaces are scanned in the order the system lists them, and IPv6 addresses are
            // passed over; any exception during the scan gives null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no network information: no address to show
        }
        return null;
    }

    public void handleClient(Socket socket) {
        try (Socket s = socket) {
            // A 30-second read timeout keeps a client that sends nothing from blocking forever;
            // the timeout exception ends the request in the catch below.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream(), 65536);
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            // A request line such as "POST /upload HTTP/1.1" splits into method, path and version;
            // with fewer than two parts the socket is closed without an answer.
            String[] request = lines[0].split(" ");
            if (request.length < 2) return;
            String method = request[0];
            String path = request[1];
            HashMap<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // Header names are lowercased for lookup, and a repeated header keeps its last
                    // value.
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/favicon")) {
                reply(out, "404 Not Found", "text/plain", "Not found");
                return;
            }
            // Every non-POST request to any path gets the form. The two POST targets, / and
            // /upload, are told apart only by content type, not by path.
            if (!"POST".equals(method)) {
                reply(out, "200 OK", "text/html; charset=utf-8", formPage(""));
                return;
            }
            long length = 0;
            try {
                // A missing or non-numeric Content-Length reads as 0, which gives an empty body.
                length = Long.parseLong(headers.getOrDefault("content-length", "0"));
            } catch (NumberFormatException ignored) {
            }
            String type = headers.getOrDefault("content-type", "");
            java.util.function.Consumer consumer;
            if (type.startsWith("multipart/form-data")) {
                File file = new File(filesDir, playlistFileName);
                long written = saveUpload(in, length, type, file);
                // 0 means no file part was found or the stream ended early, and the form is shown
                // again with an error.
                if (written <= 0) {
                    reply(out, "200 OK", "text/html; charset=utf-8", formPage(message(false, "No file was received – choose a playlist file and try again.")));
                    return;
                }
                consumer = new SubmitResultConsumer(this, file, written);
            } else {
                byte[] body = readBytes(in, length);
                HashMap map = parseForm(new String(body, StandardCharsets.UTF_8));
                // tmdb_key is taken out of the map so it is not passed on with the provider
                // fields; a blank value leaves the stored key untouched.
                String tmdbKey = (String) map.remove("tmdb_key");
                if (tmdbKey != null && !tmdbKey.trim().isEmpty()) {
                    appPrefs.edit().putString("tmdb_key", tmdbKey.trim()).apply();
                }
                consumer = new SubmitResultConsumer(this, map);
            }
            PendingResult result = new PendingResult();
            java.util.function.Consumer submit = consumer;
            ((Activity) store.setup).runOnUiThread(() -> submit.accept(result));
            String text;
            boolean ok;
            // Waits at most 180 seconds. If the latch opened, result[0] equal to "ok" marks
            // success and result[1] is the text shown.
            if (result.latch.await(180, TimeUnit.SECONDS)) {
                ok = "ok".equals(result.result[0]);
                text = result.result[1];
            } else {
                ok = false;
                text = "The TV is still loading – look at the TV screen for the result.";
            }
            reply(out, "200 OK", "text/html; charset=utf-8", formPage(message(ok, text)));
        } catch (Exception e) {
            // a broken connection only ends this request
        }
    }

    /** Reads up to the blank line that ends the request head, or null if the client left. */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            // state counts how much of CR LF CR LF has been seen: 1 after CR, 2 after CRLF, 3
            // after CRLF CR, and 4 ends the loop. A stray CR restarts at 1 and any other byte at
            // 0, so "A\r\n\r\n" goes 0, 1, 2, 3, 4.
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : (b == '\r' ? 1 : 0);
            // A head longer than 64 KiB is refused with null, the same result as a closed
            // connection.
            if (head.size() > 65536) return null;
        }
        // ISO-8859-1 maps each byte to one char, so the string's length equals the number of bytes
        // read.
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static byte[] readBytes(InputStream in, long length) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // The body is capped at 1 MiB (1 << 20 bytes) whatever Content-Length says; an early end
        // of stream returns what has arrived.
        long left = Math.min(length, 1 << 20);
        while (left > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) break;
            body.write(buffer, 0, n);
            left -= n;
        }
        return body.toByteArray();
    }

    /** Writes the file part of a multipart upload to file; returns its size, or 0 without a file. */
    public static long saveUpload(InputStream in, long length, String contentType, File file) throws IOException {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return 0;
        // Example: boundary="xyz"; charset=x gives xyz. Quotes are removed and anything from a
        // following semicolon is dropped.
        String boundary = contentType.substring(b + 9).replace("\"", "").trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        // A part's data ends right before CR LF -- boundary, so the delimiter includes that CR LF
        // and the CR LF is never written to the file.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        long left = length;
        // The parts before the file are skipped; the file's bytes end at the next boundary.
        while (left > 0) {
            // The first head read also contains the opening --boundary line, because readHead
            // stops only at the blank line after the part's headers.
            String partHead = readHead(in);
            if (partHead == null) return 0;
            // Because of the ISO-8859-1 decoding the head's length equals its byte count, which
            // keeps left in step with Content-Length.
            left -= partHead.length();
            // Parts without filename= in their headers are read into a throwaway buffer.
            boolean isFile = partHead.toLowerCase(Locale.ROOT).contains("filename=");
            long written = 0;
            try (OutputStream out = isFile ? new FileOutputStream(file) : new ByteArrayOutputStream()) {
                int matched = 0;
                while (left > 0) {
                    int c = in.read();
                    if (c < 0) return 0;
                    left--;
                    if (c == delimiter[matched]) {
                        matched++;
                        if (matched == delimiter.length) break;
                    } else {
                        // Bytes that match the delimiter so far are held back. On a mismatch the
                        // held prefix is written out as data, and a mismatching CR starts a new
                        // possible match, since the delimiter begins with CR.
                        if (matched > 0) {
                            out.write(delimiter, 0, matched);
                            written += matched;
                            matched = c == delimiter[0] ? 1 : 0;
                            if (matched == 1) continue;
                        }
                        out.write(c);
                        written++;
                    }
                }
            }
            // The first file part ends the upload, and any bytes after its delimiter are left
            // unread.
            if (isFile) return written;
            // Content-Length ran out before any file part appeared, so no file was received.
            if (left <= 0) return 0;
        }
        return 0;
    }

    public static HashMap parseForm(String body) {
        HashMap<String, String> map = new HashMap<>();
        // Pairs without '=' or with an empty name are skipped, a repeated name keeps its last
        // value, and + decodes to a space, so "server=a+b&x" gives server = "a b".
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    public static void reply(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII text such
        // as the dashes in messages is framed correctly; Connection: close matches the socket
        // being closed after one reply.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    public static String escape(String s) {
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String message(boolean ok, String text) {
        // The ok and err classes are coloured green and red by the form page's stylesheet.
        return "<p class=\"" + (ok ? "ok" : "err") + "\">" + escape(text) + "</p>";
    }

    public String formPage(String notice) {
        SharedPreferences p = providerPrefs;
        // When nothing is stored, the Xtream login type and the MPEG-TS format are preselected.
        boolean m3u = "m3u".equals(p.getString("type", "xtream"));
        boolean hls = "m3u8".equals(p.getString("format", "ts"));
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>Behemoth setup</title><style>body{font-family:sans-serif;max-width:34em;margin:1em auto;padding:0 1em}")
                .append("label{display:block;margin-top:.8em}input,select{width:100%;padding:.4em;box-sizing:border-box}")
                .append("button{margin-top:1em;padding:.6em 1.2em}.ok{color:#1b5e20}.err{color:#b71c1c}fieldset{margin-top:1em}</style></head><body>")
                .append("<h1>Behemoth setup</h1>");
        if (providerLabel != null && !providerLabel.isEmpty()) {
            sb.append("<p>").append(escape(providerLabel)).append("</p>");
        }
        // notice is inserted unescaped because message already escapes its text. Stored values are
        // escaped before they go into value attributes, the password input is never prefilled, and
        // the TMDB key itself is never shown, only whether one is saved.
        sb.append(notice)
                .append("<form method=\"post\" action=\"/\"><fieldset><legend>Provider</legend>")
                .append("<label>Type<select name=\"type\"><option value=\"xtream\"").append(m3u ? "" : " selected").append(">Xtream Codes login</option>")
                .append("<option value=\"m3u\"").append(m3u ? " selected" : "").append(">M3U playlist</option></select></label>")
                .append("<label>Server URL<input name=\"server\" value=\"").append(escape(p.getString("server", ""))).append("\"></label>")
                .append("<label>Username<input name=\"user\" value=\"").append(escape(p.getString("user", ""))).append("\"></label>")
                .append("<label>Password<input name=\"pass\" type=\"password\" placeholder=\"leave blank to keep the saved one\"></label>")
                .append("<label>Stream format<select name=\"format\"><option value=\"ts\"").append(hls ? "" : " selected").append(">MPEG-TS</option>")
                .append("<option value=\"m3u8\"").append(hls ? " selected" : "").append(">HLS (m3u8)</option></select></label>")
                .append("<label>M3U playlist URL<input name=\"m3u\" value=\"").append(escape(p.getString("m3u", ""))).append("\"></label>")
                .append("<label>TV guide (XMLTV) URL, or none<input name=\"epg\" value=\"").append(escape(p.getString("epg", ""))).append("\"></label>")
                .append("<label>TMDB key (optional, for the where-to-watch search)<input name=\"tmdb_key\" placeholder=\"")
                .append(appPrefs.getString("tmdb_key", "").isEmpty() ? "not set" : "saved – leave blank to keep").append("\"></label>")
                .append("<button type=\"submit\">Save &amp; connect</button></fieldset></form>")
                .append("<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\"><fieldset><legend>Or upload an M3U file</legend>")
                .append("<input type=\"file\" name=\"playlist\" accept=\".m3u,.m3u8,audio/x-mpegurl,application/x-mpegurl,text/plain\">")
                .append("<button type=\"submit\">Upload &amp; connect</button></fieldset></form></body></html>");
        return sb.toString();
    }
}
