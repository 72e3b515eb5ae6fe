/*
 * The "iPad & phone" server on port 8091, run by IpadService. A phone pairs with the PIN the TV
 * menu shows and gets a token (kept in the app/ipad_tokens preference). With it, it can list the
 * channels with their guide, toggle favourites, browse the movie and series catalog, and watch a
 * live channel: the server reads the provider's MPEG-TS stream, cuts it into HLS segments with
 * TsSegmenter in a cache directory per session, and serves the playlist and segments, which
 * Safari plays natively. BackgroundWorker runs the accept loop and the idle-session sweep.
 *
 * The static tag says which provider the TV itself is using ("*" = any); setActiveTag claims it
 * and ends iPad sessions that would exceed the provider's connection limit. When a phone starts a
 * session on the TV's provider over that limit, remoteListener is posted so the TV yields.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.tasks.DispatchTask;

import com.kj.glassiptv.IpadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three locks guard the shared state: AccountManager.class for the static PIN fields in pair, the
 * instance itself for tokens, and sessionList for the live sessions. Connection threads, the
 * session readers and the main thread all reach these together, so any new access to those fields
 * should take the matching lock.
 */
public final class AccountManager {
    /**
     * setActiveTag reads this to reach the running server; while it is null, only the active tag
     * is recorded.
     */
    public static volatile AccountManager instance;

    /** The pairing PIN shown in the TV menu, its expiry and the wrong tries since it was made. */
    public static String pin;
    /**
     * Read and changed only inside pair's lock on AccountManager.class, together with pin and
     * pinFailures.
     */
    public static long pinExpiresAt;
    /**
     * Counts wrong tries against the current PIN; once it reaches 5, pair refuses even the right
     * PIN.
     */
    public static int pinFailures;

    /** The provider the TV is playing from, "*" for any, or null. */
    public static volatile String active;
    /** Run on the main thread when a phone takes the TV's provider connection. */
    public static volatile Runnable remoteListener;

    /**
     * Kept as the application context, so the server does not hold on to a screen.
     */
    public final Context context;
    /**
     * Each live session gets a subdirectory here named by its sessionId, which holds its .ts
     * segment files.
     */
    public final File cacheDir;
    /** A cached pool: the accept loop, the sweep, one task per connection and per live stream. */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * runSession's reconnect loop keeps going only while this is true.
     */
    public volatile boolean running;
    public volatile ServerSocket serverSocket;
    public volatile Object listener;
    /**
     * Pairing tokens accepted on /api/ requests, guarded by this object's monitor and loaded from
     * app/ipad_tokens when the server is built.
     */
    public final HashSet<String> tokens = new HashSet<>();
    /**
     * Guarded by its own monitor; other code iterates over the snapshot from sessions() instead.
     */
    public final ArrayList<DownloadTask> sessionList = new ArrayList<>();

    public AccountManager(Context context) {
        this.context = context.getApplicationContext();
        this.cacheDir = new File(this.context.getCacheDir(), "ipad");
        // The saved set is copied into tokens, so later changes to the in-memory set do not touch
        // the preference's set.
        tokens.addAll(ProviderStore.getAppPrefs(this.context).getStringSet("ipad_tokens", new HashSet<>()));
    }

    /** Turns the server on or off and remembers the choice in app/ipad_on. */
    public static void setEnabled(Context context, boolean on) {
        // The application context keeps the service start and stop from depending on the calling
        // screen.
        Context appContext = context.getApplicationContext();
        // commit writes the choice synchronously, so it is saved before the service starts or
        // stops.
        ProviderStore.getAppPrefs(appContext).edit().putBoolean("ipad_on", on).commit();
        if (on) {
            IpadService.startService(appContext);
        } else {
            appContext.stopService(new Intent(appContext, IpadService.class));
        }
    }

    /** The TV now uses provider tag ("*" = any): iPad sessions over the provider's limit end. */
    public static void setActiveTag(Context context, String tag) {
        // Set before the null checks, so startSession sees the TV's provider even when no server
        // was running at this moment.
        active = tag;
        AccountManager server = instance;
        if (server == null || tag == null) return;
        // The snapshot lets closeSession remove entries while the loop runs. Because the removal
        // is immediate, later checks count fewer sessions. For example, with max_conns 2 and two
        // phone sessions on the TV's provider, the first gives 2+1 > 2 and closes; the second then
        // gives 1+1 > 2, which is false, so it stays.
        for (DownloadTask session : server.sessions()) {
            // session.token holds the channel's url (see startSession), which getProviderId maps
            // to the provider id.
            String provider = ProviderStore.getProviderId(session.token);
            if (("*".equals(tag) || tag.equals(provider)) && server.overLimit(provider, 1)) {
                server.closeSession(session, "The TV is using this provider now.");
            }
        }
    }

    /** Empties a directory, keeping the directory itself. */
    public static void clearDirectory(File dir) {
        // listFiles gives null when dir is not a directory or cannot be read, and then nothing is
        // removed.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Recurses through deleteTree, which calls back here for subdirectories.
            deleteTree(f);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries; a null
     * file is ignored.
     */
    public static void deleteTree(File f) {
        if (f == null) return;
        if (f.isDirectory()) {
            clearDirectory(f);
        }
        f.delete();
    }

    /** Programmes that overlap from..to, oldest first, with their descriptions when asked. */
    public static JSONArray buildGuideList(TitleKey[] schedule, long from, long to, boolean withDescription) throws JSONException {
        // A null schedule gives an empty array instead of an error.
        JSONArray list = new JSONArray();
        if (schedule == null) return list;
        for (TitleKey p : schedule) {
            // Skips a programme that ends at or before from, or starts at or after to. With from
            // 1000 and to 2000, a programme running 900–1000 is skipped, 1999–2100 is kept, and
            // 2000–2100 is skipped. Kept programmes stay in the schedule's own order.
            if (p.expiresAt <= from || p.timestamp >= to) continue;
            JSONObject item = new JSONObject().put("start", p.timestamp).put("end", p.expiresAt).put("title", p.rawTitle);
            if (withDescription) {
                // A missing subtitle is sent as an empty string, so "desc" is present whenever
                // descriptions are asked for.
                item.put("desc", p.subtitle == null ? "" : p.subtitle);
            }
            list.put(item);
        }
        return list;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Replaces only the in-memory set, and a null set empties it; app/ipad_tokens in the
     * preferences is left unchanged here.
     */
    public synchronized void setTokens(Set<String> set) {
        tokens.clear();
        if (set != null) {
            tokens.addAll(set);
        }
    }

    /**
     * Returns a copy taken under the list's lock, so callers can loop over it while sessions are
     * closed or added.
     */
    public ArrayList<DownloadTask> sessions() {
        synchronized (sessionList) {
            return new ArrayList<>(sessionList);
        }
    }

    /** Ends a session; a null reason means it was idle. Its files go 1.5 s later. */
    public void closeSession(DownloadTask session, String reason) {
        // Setting cancelled ends runSession's read and reconnect loops and serveHls's wait for the
        // first segments.
        session.cancelled = true;
        session.errorMessage = reason;
        HttpURLConnection connection = session.connection;
        if (connection != null) {
            executor.execute(new app.tasks.ActionRunnable(connection, 10));
        }
        synchronized (sessionList) {
            // Once removed, the session no longer turns up in sessions(), so serveHls answers its
            // playlist and segments with 410 Gone.
            sessionList.remove(session);
        }
        if (session.file != null) {
            executor.execute(new app.tasks.ActionRunnable(session.file, 11));
        }
    }

    /** Whether the provider's connection limit is passed with extra more connections. */
    public boolean overLimit(String provider, int extra) {
        // A missing or non-positive max_conns means the provider has no limit.
        int max = ProviderStore.getProviderPrefs(context, provider).getInt("max_conns", 0);
        if (max <= 0) return false;
        int count = 0;
        for (DownloadTask session : sessions()) {
            // Counts the sessions whose channel maps to this provider.
            if (provider.equals(ProviderStore.getProviderId(session.token))) count++;
        }
        // With max 2: one session plus one extra gives 2 > 2, which is false; two sessions plus
        // one gives 3 > 2, which is true.
        return count + extra > max;
    }

    public JSONObject channelJson(ChannelRepository repository, ChannelInfo channel, long now) throws JSONException {
        // The id sent to the phone is the channel's url; /api/live and /api/favorite look the
        // channel up by this value.
        JSONObject json = new JSONObject()
                .put("id", channel.url)
                .put("num", channel.index)
                .put("name", channel.name)
                .put("logo", channel.icon)
                .put("group", channel.group)
                .put("catchup", channel.number)
                .put("fav", repository.favorites.contains(channel.url));
        EpgGuide guide = repository.guide;
        TitleKey current = guide.currentAt(channel, now);
        // "now" and "next" are left out when the guide has no programme for that moment.
        if (current != null) {
            json.put("now", new JSONObject().put("title", current.rawTitle).put("start", current.timestamp).put("end", current.expiresAt));
        }
        TitleKey next = guide.nextAfter(channel, now);
        if (next != null) {
            json.put("next", new JSONObject().put("title", next.rawTitle).put("start", next.timestamp).put("end", next.expiresAt));
        }
        return json;
    }

    /** One HTTP connection (app.tasks2.ActionRunnable mode 10). */
    public void handleClient(Socket socket) {
        // The try-with-resources closes the socket on every path, including the early returns that
        // send no answer.
        try (Socket s = socket) {
            // A read that waits 30 s throws, and the catch below ends this request.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream(), 16384);
            String head = WebSetupServer.readHead(in);
            // A null head means there is no complete request to answer, so the connection is
            // closed without a reply.
            if (head == null) return;
            String[] lines = head.split("\r\n");
            // For "GET /api/channels?token=abc HTTP/1.1" the target is "/api/channels?token=abc",
            // path becomes "/api/channels", and the query is parsed into params.
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) return;
            String target = requestLine[1];
            String path = target;
            CueSource request = new CueSource(0);
            HashMap params = (HashMap) request.encodedImages;
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                params.putAll(WebSetupServer.parseForm(target.substring(q + 1)));
            }
            for (int i = 1; i < lines.length; i++) {
                // An X-Token header is used only when the query has no token; substring(8) drops
                // the eight characters of "x-token:".
                if (lines[i].toLowerCase(Locale.ROOT).startsWith("x-token:") && !params.containsKey("token")) {
                    params.put("token", lines[i].substring(8).trim());
                }
            }
            OutputStream out = s.getOutputStream();
            // The page, the /hls/ files and /api/pair are answered before the token check; every
            // other /api/ path needs a paired token.
            if (path.equals("/") || path.equals("/index.html")) {
                WebSetupServer.reply(out, "200 OK", "text/html; charset=utf-8", PAGE);
            } else if (path.startsWith("/hls/")) {
                serveHls(out, path.substring(5));
            } else if (path.equals("/api/pair")) {
                pair(out, request.lookup("pin"));
            } else if (!path.startsWith("/api/")) {
                WebSetupServer.reply(out, "404 Not Found", "text/plain", "Not found");
            } else if (!isPaired(request.lookup("token"))) {
                json(out, "401 Unauthorized", new JSONObject().put("error", "Pair this device with the PIN shown on the TV (☰ → iPad & phone)."));
            } else {
                route(out, path, request);
            }
        } catch (Exception e) {
            // a broken connection only ends this request
        }
    }

    /**
     * An empty token never counts as paired, even if the set contains one.
     */
    public synchronized boolean isPaired(String token) {
        return !token.isEmpty() && tokens.contains(token);
    }

    public void pair(OutputStream out, String given) throws IOException, JSONException {
        String token = null;
        synchronized (AccountManager.class) {
            // The PIN is accepted only while it is set, before pinExpiresAt, with fewer than five
            // failures, and when it equals the trimmed input.
            if (pin != null && System.currentTimeMillis() <= pinExpiresAt && pinFailures < 5 && pin.equals(given.trim())) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                // Sixteen random bytes become 32 lowercase hex digits; b & 255 turns a negative
                // byte such as -1 into 255, which prints as "ff".
                for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 255));
                token = sb.toString();
            } else {
                // Every refused attempt counts, so after the fifth one, pairing fails for every
                // input.
                pinFailures++;
            }
        }
        if (token == null) {
            json(out, "403 Forbidden", new JSONObject().put("error", "Wrong or expired PIN – open ☰ → iPad & phone on the TV to see it."));
            return;
        }
        // The token is accepted in memory at once; apply writes the preference in the background.
        synchronized (this) {
            tokens.add(token);
            SharedPreferences prefs = ProviderStore.getAppPrefs(context);
            // The set from getStringSet is copied before the token is added, because
            // SharedPreferences does not allow its returned set to be changed.
            HashSet<String> saved = new HashSet<>(prefs.getStringSet("ipad_tokens", new HashSet<>()));
            saved.add(token);
            prefs.edit().putStringSet("ipad_tokens", saved).apply();
        }
        json(out, "200 OK", new JSONObject().put("token", token));
    }

    public void route(OutputStream out, String path, CueSource request) throws Exception {
        ChannelRepository repository = ChannelRepository.getInstance(context);
        switch (path) {
            case "/api/channels": {
                long now = System.currentTimeMillis();
                JSONArray channels = new JSONArray();
                // Channels are listed in the repository's order, each with its now and next
                // programme at the same instant.
                for (ChannelInfo channel : (List<ChannelInfo>) repository.allChannels) {
                    channels.put(channelJson(repository, channel, now));
                }
                JSONArray groups = new JSONArray();
                for (Object name : repository.groupNames()) groups.put(name);
                json(out, "200 OK", new JSONObject().put("groups", groups).put("channels", channels));
                return;
            }
            case "/api/channel":
            case "/api/favorite": {
                try {
                    // ChannelTask runs mode 0 for /api/channel and mode 1 for /api/favorite; a
                    // RetryableException flagged retryable becomes 503, any other becomes 404.
                    Object result = new ChannelTask(this, request, path.equals("/api/channel") ? 0 : 1).call();
                    json(out, "200 OK", (JSONObject) result);
                } catch (RetryableException e) {
                    json(out, e.retryable ? "503 Service Unavailable" : "404 Not Found", new JSONObject().put("error", e.getMessage()));
                }
                return;
            }
            case "/api/catalog": {
                boolean isSeries = "series".equals(request.lookup("type"));
                Object[] result = new Object[2];
                // The catalog is read on XtreamCatalog's main handler. This connection thread
                // waits up to 120 s on the latch it hands to UpdateWorker, which gets result to
                // fill with the list (index 0) and a message (index 1).
                CountDownLatch latch = new CountDownLatch(1);
                XtreamCatalog.mainHandler.post(new UpdateWorker(this, isSeries, result, latch));
                if (!latch.await(120, TimeUnit.SECONDS)) {
                    json(out, "503 Service Unavailable", new JSONObject().put("error", "The catalog is still loading."));
                    return;
                }
                ChannelList list = (ChannelList) result[0];
                // With no list, the message in result[1] becomes the error; with a list, that
                // message is sent as "notice".
                if (list == null) {
                    json(out, "502 Bad Gateway", new JSONObject().put("error", result[1] != null ? result[1] : "No catalog"));
                    return;
                }
                JSONArray groups = new JSONArray();
                for (Map.Entry<String, List<MediaItem>> group : list.groups.entrySet()) {
                    JSONArray items = new JSONArray();
                    for (MediaItem item : group.getValue()) {
                        // Series items get an empty url, and the page makes only items with a url
                        // playable.
                        items.put(new JSONObject().put("id", item.id).put("title", item.title).put("logo", item.logo)
                                .put("rating", item.rating).put("added", item.timestamp)
                                .put("url", item.isSeries ? "" : XtreamCatalog.buildMovieUrl(context, item)));
                    }
                    groups.put(new JSONObject().put("name", group.getKey()).put("items", items));
                }
                json(out, "200 OK", new JSONObject().put("groups", groups).put("notice", result[1] == null ? "" : result[1]));
                return;
            }
            case "/api/live": {
                ChannelInfo channel = repository.findChannel(request.lookup("id"));
                if (channel == null) {
                    json(out, "404 Not Found", new JSONObject().put("error", "This channel is no longer in the list."));
                    return;
                }
                // Starts the upstream read in the background and answers at once; the first
                // playlist request then waits for segments.
                DownloadTask session = startSession(channel, request.lookup("token"));
                json(out, "200 OK", new JSONObject().put("session", session.sessionId)
                        .put("playlist", "/hls/" + session.sessionId + "/index.m3u8").put("name", channel.name));
                return;
            }
            case "/api/stop": {
                // An unknown session id still answers ok; a matching session is ended with the
                // reason "Stopped.".
                for (DownloadTask session : sessions()) {
                    if (session.sessionId.equals(request.lookup("session"))) closeSession(session, "Stopped.");
                }
                json(out, "200 OK", new JSONObject().put("ok", true));
                return;
            }
            default:
                json(out, "404 Not Found", new JSONObject().put("error", "Unknown request"));
        }
    }

    public DownloadTask startSession(ChannelInfo channel, String token) {
        // One live stream per phone: its previous one ends.
        for (DownloadTask old : sessions()) {
            // referer holds the phone's token, so a second /api/live from the same phone closes
            // its earlier session before the new one starts.
            if (token.equals(old.referer)) closeSession(old, "Replaced by another channel.");
        }
        DownloadTask session = new DownloadTask();
        // The new session's id names its segment directory, which serveHls reads from.
        session.file = new File(cacheDir, session.sessionId);
        session.file.mkdirs();
        String url = channel.epg;
        // The segmenter reads MPEG-TS, so an Xtream live address asks for .ts.
        if (url.contains("/live/") && url.endsWith(".m3u8")) {
            // Dropping the five characters of ".m3u8" turns ".../live/u/p/123.m3u8" into
            // ".../live/u/p/123.ts".
            url = url.substring(0, url.length() - 5) + ".ts";
        }
        session.url = url;
        // token holds the channel's url, which overLimit and setActiveTag map to the provider;
        // label holds the channel name.
        session.token = channel.url;
        session.label = channel.name;
        session.referer = token;
        session.startedAt = System.currentTimeMillis();
        // The session is listed before the limit check, so overLimit counts it. With max_conns 1,
        // the new session plus the TV's one extra gives 1+1 > 1, and the TV is asked to yield.
        synchronized (sessionList) {
            sessionList.add(session);
        }
        String provider = channel.tag;
        Runnable yield = remoteListener;
        if (yield != null && provider.equals(active) && overLimit(provider, 1)) {
            new Handler(Looper.getMainLooper()).post(yield);
        }
        // The read loop runs on the pool, so this connection's thread returns the playlist address
        // straight away.
        executor.execute(() -> runSession(session));
        return session;
    }

    /** Reads the upstream stream into segments until the session ends; reconnects on errors. */
    public void runSession(DownloadTask session) {
        TsSegmenter segmenter = new TsSegmenter(new DispatchTask(null, session, 0));
        // session.listener keeps the segmenter that cuts this session's stream.
        session.listener = segmenter;
        // The user agent is the one saved for the channel's provider.
        String userAgent = ProviderStore.getUserAgent(context, ProviderStore.getProviderId(session.token));
        byte[] buffer = new byte[65536];
        // Counts consecutive failed attempts and goes back to 0 whenever data is read, so only an
        // unbroken run of errors ends the session.
        int failures = 0;
        while (!session.cancelled && running) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(session.url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("User-Agent", userAgent);
                // Kept on the session so closeSession can deal with the open connection while a
                // read is blocked.
                session.connection = connection;
                int code = connection.getResponseCode();
                // An HTTP error status is handled like a failed connection and counts toward the
                // five failures.
                if (code >= 400) {
                    throw new IOException("The provider answered HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    int n;
                    while (!session.cancelled && (n = in.read(buffer)) > 0) {
                        segmenter.feed(buffer, n);
                        failures = 0;
                    }
                }
            } catch (Exception e) {
                // On the fifth consecutive failure the session closes with the error text;
                // closeSession sets cancelled, which ends the outer loop. A stream that ends
                // without an exception does not count as a failure.
                if (++failures >= 5 && !session.cancelled) {
                    closeSession(session, "The channel stopped: " + ChannelRepository.errorMessage(e));
                }
            } finally {
                // Cleared on every exit, so closeSession does not act on a connection that is
                // already finished.
                session.connection = null;
            }
            if (!session.cancelled) {
                // After any break in the stream the segmenter starts afresh, and a 1 s pause comes
                // before reconnecting; with steady failures that means five attempts about a
                // second apart, plus any connect or read timeouts.
                segmenter.reset();
                SystemClock.sleep(1000);
            }
        }
        // Set once the read loop has stopped, whether it was cancelled or the server stopped
        // running.
        session.finished = true;
    }

    public void serveHls(OutputStream out, String rest) throws Exception {
        int slash = rest.indexOf('/');
        // "abc/index.m3u8" gives id "abc" and name "index.m3u8"; with no slash the name is empty
        // and the request ends at the final 404.
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String name = slash < 0 ? "" : rest.substring(slash + 1);
        DownloadTask session = null;
        for (DownloadTask s : sessions()) {
            if (s.sessionId.equals(id)) session = s;
        }
        if (session == null) {
            WebSetupServer.reply(out, "410 Gone", "text/plain", "This stream has ended.");
            return;
        }
        // Refreshed on every request for a listed session, including failed segment requests, so
        // the session's last activity time keeps moving.
        session.lastActiveAt = SystemClock.uptimeMillis();
        if (name.equals("index.m3u8")) {
            // The first playlist waits up to 20 s for two segments.
            for (int i = 0; i < 200 && !session.cancelled; i++) {
                synchronized (session.pending) {
                    if (session.pending.size() >= 2) break;
                }
                SystemClock.sleep(100);
            }
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            StringBuilder body = new StringBuilder();
            // Starting at 1 keeps the target duration at least 1 s, even when the list is empty.
            double longest = 1;
            synchronized (session.pending) {
                // The oldest listed segment's number becomes the media sequence, so a player can
                // tell which segments were dropped from the front.
                int first = session.pending.isEmpty() ? 0 : ((ResultInfo) session.pending.get(0)).count;
                for (ResultInfo seg : (ArrayList<ResultInfo>) session.pending) {
                    // A segment flagged enabled gets a discontinuity tag before it, except when it
                    // is the first segment listed.
                    if (seg.enabled && seg != session.pending.get(0)) body.append("#EXT-X-DISCONTINUITY\n");
                    // Locale.US keeps the decimal point a dot; a segment of 6.0 s numbered 42 is
                    // written as "#EXTINF:6.000," followed by "42.ts".
                    body.append(String.format(Locale.US, "#EXTINF:%.3f,\n", seg.score)).append(seg.count).append(".ts\n");
                    longest = Math.max(longest, seg.score);
                }
                // The target duration is the longest segment rounded up: 6.2 s gives 7.
                sb.append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(longest)).append('\n')
                        .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
                        .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(session.state).append('\n');
            }
            WebSetupServer.reply(out, "200 OK", "application/vnd.apple.mpegurl", sb.append(body).toString());
            return;
        }
        if (name.endsWith(".ts")) {
            int index;
            try {
                // "42.ts" gives 42; a name that is not a number is answered with 404.
                index = Integer.parseInt(name.substring(0, name.length() - 3));
            } catch (NumberFormatException e) {
                WebSetupServer.reply(out, "404 Not Found", "text/plain", "Not found");
                return;
            }
            File file = new File(session.file, name);
            // Only a segment file that is still present in the session's directory is served.
            if (!file.isFile()) {
                WebSetupServer.reply(out, "404 Not Found", "text/plain", "Not found");
                return;
            }
            session.lastIndex = index;
            // After the first segment the phone is watching, so the session may idle longer.
            if (session.retryCount == 0) session.retryCount = 1;
            try (InputStream in = new FileInputStream(file)) {
                // The headers are written by hand, with the length taken from the file, and the
                // body follows as raw bytes.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: " + file.length()
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                out.flush();
            }
            return;
        }
        WebSetupServer.reply(out, "404 Not Found", "text/plain", "Not found");
    }

    /**
     * Sends body as UTF-8 JSON with the given status line, through the same reply used for the
     * page.
     */
    public static void json(OutputStream out, String status, JSONObject body) throws IOException {
        WebSetupServer.reply(out, status, "application/json; charset=utf-8", body.toString());
    }

    /** The page Safari opens at http://tv:8091/. */
    public static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Behemoth</title>"
            + "<style>body{font-family:-apple-system,sans-serif;margin:0;background:#111;color:#eee}header{padding:.6em 1em;background:#222}"
            + "button,input,select{font-size:1em;padding:.4em}video{width:100%;background:#000;max-height:50vh}"
            + "li{padding:.5em 1em;border-bottom:1px solid #333;list-style:none;cursor:pointer}ul{padding:0;margin:0}"
            + "small{color:#aaa}.err{color:#f88;padding:1em}</style></head><body>"
            + "<header><b>Behemoth</b> <select id=\"view\" onchange=\"load()\"><option value=\"live\">TV</option>"
            + "<option value=\"movie\">Movies</option><option value=\"series\">Series</option></select></header>"
            + "<div id=\"pair\" style=\"display:none;padding:1em\"><p>Enter the PIN shown on the TV (☰ → iPad &amp; phone):</p>"
            + "<input id=\"pin\" inputmode=\"numeric\" maxlength=\"6\"> <button onclick=\"pair()\">Pair</button></div>"
            + "<video id=\"video\" controls playsinline style=\"display:none\"></video><div id=\"guide\" style=\"padding:0 1em\"></div><div id=\"msg\" class=\"err\"></div><ul id=\"list\"></ul>"
            + "<script>var T=localStorage.getItem('t')||'';function $(i){return document.getElementById(i)}"
            + "function api(p){return fetch(p+(p.indexOf('?')<0?'?':'&')+'token='+encodeURIComponent(T)).then(function(r){return r.json().then(function(j){"
            + "if(r.status==401){$('pair').style.display='block';throw new Error(j.error)}if(!r.ok)throw new Error(j.error);return j})})}"
            + "function pair(){fetch('/api/pair?pin='+encodeURIComponent($('pin').value)).then(function(r){return r.json()}).then(function(j){"
            + "if(j.token){T=j.token;localStorage.setItem('t',T);$('pair').style.display='none';load()}else $('msg').textContent=j.error})}"
            + "function esc(s){var d=document.createElement('div');d.textContent=s||'';return d.innerHTML}"
            + "function load(){$('msg').textContent='';var v=$('view').value;$('list').innerHTML='';if(v=='live'){api('/api/channels').then(function(j){"
            + "j.channels.forEach(function(c){var li=document.createElement('li');li.innerHTML='<span>'+(c.fav?'★':'☆')+'</span> '+c.num+'  <b>'+esc(c.name)+'</b><br><small>'+esc(c.now?c.now.title:'')+'</small>';"
            + "li.firstChild.onclick=function(e){e.stopPropagation();api('/api/favorite?id='+encodeURIComponent(c.id)).then(function(j){li.firstChild.textContent=j.fav?'★':'☆'})};"
            + "li.onclick=function(){play(c)};$('list').appendChild(li)})}).catch(function(e){$('msg').textContent=e.message})}"
            + "else{api('/api/catalog?type='+v).then(function(j){j.groups.forEach(function(g){var li=document.createElement('li');li.innerHTML='<b>'+esc(g.name)+'</b> <small>'+g.items.length+'</small>';"
            + "li.onclick=function(){$('list').innerHTML='';g.items.forEach(function(m){var e=document.createElement('li');e.innerHTML=esc(m.title)+' <small>'+esc(m.rating)+'</small>';"
            + "if(m.url)e.onclick=function(){$('video').style.display='block';$('video').src=m.url;$('video').play()};$('list').appendChild(e)})};$('list').appendChild(li)})})"
            + ".catch(function(e){$('msg').textContent=e.message})}}"
            + "function play(c){api('/api/live?id='+encodeURIComponent(c.id)).then(function(j){var x=$('video');x.style.display='block';x.src=j.playlist;x.play()})"
            + ".catch(function(e){$('msg').textContent=e.message});api('/api/channel?id='+encodeURIComponent(c.id)).then(function(j){"
            + "$('guide').innerHTML=j.list.map(function(p){return new Date(p.start).toTimeString().slice(0,5)+'  '+esc(p.title)}).join('<br>')})}"
            + "load()</script></body></html>";
}
