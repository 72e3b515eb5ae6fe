/*
 * Loads Xtream Codes movie or series catalogs for every enabled login, merges them into one
 * ChannelList, and builds playback URLs, parsed details and search results from them.
 * requestCatalog makes callers for the same kind wait on one load, reuses a login's cached catalog
 * while its credentials are unchanged, and otherwise runs CacheLoadTask jobs on the shared
 * two-thread executor. loadGroups then joins the per-login results: it reuses the last merged
 * result when the same groups come back, and otherwise merges them in a LibraryLoadTask. All
 * caches are static maps keyed by login tag plus kind, or by the isSeries flag, and a snapshot of
 * generation is passed to each task.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.sorting.RankComparator;

public abstract class XtreamCatalog {
    public static int generation;
    /**
     * Matches a leading tag and its separator: a bracketed, parenthesised or pipe-delimited run of
     * up to 12 characters with an optional trailing -, : or |, or else 2 to 4 uppercase letters,
     * digits or plus signs followed by a separator and whitespace.
     */
    public static final Pattern leadingTagPattern = Pattern.compile("^\\s*(?:[\\[(|]\\s*[^\\])|]{1,12}?\\s*[\\])|]\\s*[-:|]?|[A-Z0-9+]{2,4}\\s*[-:|](?=\\s))\\s*");
    /**
     * Matches a four-digit year from 1900 to 2099 that is not part of a longer run of digits.
     */
    public static final Pattern yearPattern = Pattern.compile("(?<![0-9])((?:19|20)[0-9]{2})(?![0-9])");

    public static final ExecutorService executor = Executors.newFixedThreadPool(2, new LoaderThreadFactory(2));

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * cachedGroups and cacheKeys are keyed by login tag plus "s" or "m". A cached group is used
     * only when cacheKeys holds the same server|user|pass string for that tag.
     */
    public static final HashMap cachedGroups = new HashMap();
    public static final HashMap cacheKeys = new HashMap();
    /**
     * cachedResults and lastGroups are keyed by the Boolean isSeries. They hold the last merged
     * catalog and the list of groups it was built from.
     */
    public static final HashMap cachedResults = new HashMap();

    public static final HashMap lastGroups = new HashMap();
    public static final HashSet seenKeys = new HashSet();

    /**
     * Maps isSeries to the callbacks waiting on a load in progress. While an entry exists, further
     * requests of that kind join it instead of starting another load.
     */
    public static final HashMap pendingListeners = new HashMap();
    public static volatile long lastUpdate;

    public static Runnable refreshTask;

    /**
     * creds is ordered server, user, password. Only the user and password are URL-encoded; the
     * server is inserted as stored.
     */
    public static String buildApiUrl(String[] creds) {
        return creds[0] + "/player_api.php?username=" + PlaylistParser.urlEncode(creds[1]) + "&password=" + PlaylistParser.urlEncode(creds[2]);
    }

    public static String[] buildTimeshiftUrls(Context context, ChannelInfo channel, TitleKey key) {
        String[] creds = loadServerCredentials(context, channel.tag);
        SharedPreferences prefs = ProviderStore.getProviderPrefs(context, channel.tag);
        String tz = prefs.getString("server_tz", "");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        formatter.setTimeZone(tz.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        // Duration in whole minutes, rounded up, plus a two-minute margin. For example, 90 min 30
        // s is 5,430,000 ms, and (5,430,000 + 59,999) / 60,000 = 91, giving 93. A zero or negative
        // span is raised to 1 and becomes 3.
        long duration = Math.max(1L, (key.expiresAt - key.timestamp + 59999L) / 60000L) + 2;
        String start = formatter.format(new Date(key.timestamp));
        String[] urls = new String[2];
        // Two URL forms are built, a path form and a timeshift.php query form. Both use the same
        // start time, in the server's zone, and the same duration, with channel.logo supplying the
        // stream segment.
        urls[0] = creds[0] + "/timeshift/" + PlaylistParser.urlEncodePath(creds[1]) + "/" + PlaylistParser.urlEncodePath(creds[2]) + "/" + duration + "/" + start + "/" + channel.logo + ".ts";
        urls[1] = creds[0] + "/streaming/timeshift.php?username=" + PlaylistParser.urlEncode(creds[1]) + "&password=" + PlaylistParser.urlEncode(creds[2]) + "&stream=" + channel.logo + "&start=" + start + "&duration=" + duration;
        return urls;
    }

    /**
     * Missing preferences come back as empty strings, so callers always get three non-null values.
     */
    public static String[] loadServerCredentials(Context context, String tag) {
        String[] creds = new String[3];
        SharedPreferences prefs = ProviderStore.getProviderPrefs(context, tag);
        creds[0] = PlaylistParser.normalizeServer(prefs.getString("server", ""));
        creds[1] = prefs.getString("user", "");
        creds[2] = prefs.getString("pass", "");
        return creds;
    }

    public static void loadGroups(Context context, boolean isSeries, ArrayList providerIds, ChannelList[] groups, String[] errors, CompositeLoadCallback callback) {
        // With a single login, its result and error pass straight through without merging.
        if (groups.length == 1) {
            callback.onResult(groups[0], errors[0]);
            return;
        }
        ArrayList nonEmpty = new ArrayList();
        ArrayList names = new ArrayList();
        String combinedErrors = null;
        for (int i = 0; i < groups.length; ++i) {
            String name = ProviderStore.getProviderName(context, (String) providerIds.get(i));
            // A failed login adds a line of the form "name: error" to combinedErrors. For example,
            // if A loads and B fails with "timeout", combinedErrors is "B: timeout" and only A is
            // merged. nonEmpty and names stay index-aligned.
            if (groups[i] == null) {
                String prefix = combinedErrors == null ? "" : combinedErrors.concat("\n");
                combinedErrors = prefix + name + ": " + errors[i];
            } else {
                nonEmpty.add(groups[i]);
                names.add(name);
            }
        }
        if (nonEmpty.isEmpty()) {
            callback.onResult(null, combinedErrors);
            return;
        }
        // The check uses List.equals, so it holds when the same groups return in the same order.
        // The cached merge is reused with the current errors attached as its label, and the
        // callback receives a null error.
        if (nonEmpty.equals(lastGroups.get(isSeries)) && cachedResults.get(isSeries) != null) {
            ChannelList lastResult = (ChannelList) cachedResults.get(isSeries);
            lastResult.label = combinedErrors;
            callback.onResult(lastResult, null);
            return;
        }
        executor.execute(new LibraryLoadTask(nonEmpty, names, combinedErrors, generation, isSeries, callback));
    }

    public static String normalizeForSearch(String raw) {
        // Lowercasing and NFD decomposition split accents into combining marks, which are dropped
        // together with tatweel (U+0640). Arabic letter variants are folded: alef wasla becomes
        // alef, alef maksura becomes yeh and teh marbuta becomes heh. Arabic-Indic and extended
        // Arabic-Indic digits are shifted to ASCII '0'-'9'.
        String normalized = Normalizer.normalize(raw.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(normalized.length());
        // Starting as true drops leading separators, and runs of non-letters collapse into one
        // space. For example, "  Café-Noir!" becomes "cafe noir": the accent is removed, '-'
        // becomes a space, and the space from '!' is trimmed at the end.
        boolean pendingSpace = true;
        for (int i = 0; i < normalized.length(); ++i) {
            char c = normalized.charAt(i);
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || c == '\u0640') continue;
            if (c == '\u0671') {
                c = '\u0627';
            } else if (c == '\u0649') {
                c = '\u064a';
            } else if (c == '\u0629') {
                c = '\u0647';
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) (c - 1584);
            } else if (c >= '\u06f0' && c <= '\u06f9') {
                c = (char) (c - 1728);
            }
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
                pendingSpace = false;
                continue;
            }
            if (pendingSpace) continue;
            out.append(' ');
            pendingSpace = true;
        }
        int length = out.length();
        if (length > 0 && out.charAt(length - 1) == ' ') {
            out.setLength(length - 1);
        }
        return out.toString();
    }

    public static void requestCatalog(Context context, boolean isSeries, ResultCallback callback) {
        List waiting = (List) pendingListeners.get(isSeries);
        // A load of this kind is already running, so the callback only joins the waiting list.
        if (waiting != null) {
            waiting.add(callback);
            return;
        }
        ArrayList listeners = new ArrayList();
        listeners.add(callback);
        pendingListeners.put(isSeries, listeners);

        CompositeLoadCallback merged = new CompositeLoadCallback(isSeries, listeners);
        Context appContext = context.getApplicationContext();
        ArrayList tags = listLogins(appContext);
        if (tags.isEmpty()) {
            // No Xtream login is configured, so every waiting callback receives this error right
            // away through the merged callback.
            merged.onResult(null, "Movies and series need an Xtream Codes login");
            return;
        }
        int capturedGeneration = generation;
        ChannelList[] groups = new ChannelList[tags.size()];
        String[] errors = new String[tags.size()];
        int[] pendingJobs = {0};
        for (int i = 0; i < groups.length; ++i) {
            String[] creds = loadServerCredentials(appContext, (String) tags.get(i));
            // The "s" or "m" suffix keeps a login's series and movie caches apart.
            String cacheTag = ((String) tags.get(i)) + (isSeries ? "s" : "m");
            String credentialKey = creds[0] + "|" + creds[1] + "|" + creds[2];
            // A cached group is taken only when the stored credential string equals the current
            // one. Changing the server, user or password forces a reload.
            if (credentialKey.equals(cacheKeys.get(cacheTag))) {
                groups[i] = (ChannelList) cachedGroups.get(cacheTag);
            }
            if (groups[i] == null) {
                pendingJobs[0] = pendingJobs[0] + 1;
            }
        }
        // Every login was served from the cache, so the groups are combined at once on the calling
        // thread.
        if (pendingJobs[0] == 0) {
            loadGroups(appContext, isSeries, tags, groups, errors, merged);
        } else {
            // all jobs are counted before any starts, so none can finish early
            for (int i = 0; i < groups.length; ++i) {
                if (groups[i] != null) continue;
                String tag = (String) tags.get(i);
                String[] creds = loadServerCredentials(appContext, tag);
                // pendingJobs is a one-element array shared by all tasks, so they count down a
                // single counter. Each task writes its result into its own index of groups and
                // errors.
                executor.execute(new CacheLoadTask(appContext, tag, isSeries, creds, capturedGeneration, groups, i, errors, pendingJobs, tags, merged));
            }
        }
    }

    public static ChannelList fetchStreams(String[] creds, String providerId, boolean isSeries) throws IOException, JSONException {
        String api = buildApiUrl(creds);
        LinkedHashMap categoryNames = new LinkedHashMap();
        // The categories response is parsed in full. A body that is not an array leaves no names,
        // and every item then falls into "Other".
        Object categoryJson = new JSONTokener(HttpFetcher.readText(api + "&action=" + (isSeries ? "get_series_categories" : "get_vod_categories"))).nextValue();
        if (categoryJson instanceof JSONArray) {
            JSONArray categoryList = (JSONArray) categoryJson;
            for (int i = 0; i < categoryList.length(); ++i) {
                JSONObject category = categoryList.optJSONObject(i);
                if (category == null) continue;
                categoryNames.put(category.optString("category_id"), category.optString("category_name", "Other").trim());
            }
        }

        ChannelList result = new ChannelList();
        HashMap extensionPool = new HashMap();
        Iterator iterator = categoryNames.values().iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            // Groups are created in the order the categories were listed. Categories with the same
            // name share one group.
            if (result.groups.containsKey(name)) continue;
            result.groups.put(name, new ArrayList());
        }

        // The stream list is read token by token with a lenient JsonReader rather than being
        // loaded as a whole. Both streams close when the block ends.
        try (InputStream rawInput = HttpFetcher.openStream(api + "&action=" + (isSeries ? "get_series" : "get_vod_streams"));
             JsonReader reader = new JsonReader(new InputStreamReader(rawInput, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                throw new IOException("The provider returned no " + (isSeries ? "series" : "movies"));
            }
            reader.beginArray();
            while (true) {
                String categoryId;
                String streamId;
                String name;
                String logo;
                String addedText;
                String extension;
                String rating;
                if (!reader.hasNext()) break;
                // Array elements that are not objects are skipped.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                categoryId = null;
                name = null;
                logo = null;
                extension = null;
                rating = null;
                addedText = null;
                streamId = null;
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        // Series use series_id and movies use stream_id. Whichever appears later
                        // in the object wins, as it does for the other paired keys.
                        case "series_id":
                        case "stream_id":
                            streamId = PlaylistParser.readStringValue(reader);
                            break;
                        case "name":
                            name = PlaylistParser.readStringValue(reader);
                            break;
                        case "stream_icon":
                        case "cover":
                            String art = PlaylistParser.readStringValue(reader);
                            // An empty cover never overwrites artwork already read from the other
                            // key.
                            if (art != null && !art.isEmpty()) {
                                logo = art;
                            }
                            break;
                        case "category_id":
                            categoryId = PlaylistParser.readStringValue(reader);
                            break;
                        case "container_extension":
                            extension = PlaylistParser.readStringValue(reader);
                            break;
                        case "rating":
                            rating = PlaylistParser.readStringValue(reader);
                            break;
                        case "last_modified":
                        case "added":
                            addedText = PlaylistParser.readStringValue(reader);
                            break;
                        default:
                            reader.skipValue();
                    }
                }
                reader.endObject();
                // Entries without an id are dropped, because the id is needed for the index and
                // for playback URLs.
                if (streamId == null || streamId.isEmpty()) continue;
                String category = categoryId == null ? null : (String) categoryNames.get(categoryId);
                if (category == null || category.isEmpty()) {
                    category = "Other";
                }
                long addedAt = 0L;
                try {
                    addedAt = Long.parseLong(addedText == null ? "0" : addedText.trim());
                }
                catch (NumberFormatException ignored) {
                    // unparsable dates stay 0
                }
                // share one string instance per extension
                if (extension != null) {
                    String pooled = (String) extensionPool.get(extension);
                    if (pooled == null) {
                        extensionPool.put(extension, extension);
                    } else {
                        extension = pooled;
                    }
                }
                // The provider prefix keeps ids from different logins distinct in merged indexes.
                String itemId = ProviderStore.prefixProviderId(providerId, streamId);
                MediaItem item = new MediaItem(isSeries, itemId, name, logo, category, extension, rating, addedAt);
                result.channels.add(item);
                result.index.put(itemId, item);
                ((List)result.groups.computeIfAbsent(category, g -> new ArrayList())).add(item);
            }
            reader.endArray();
        }
        // Drops categories that ended up with no items.
        result.groups.values().removeIf(list -> ((List) list).isEmpty());
        return result;
    }

    public static ChannelList mergeGroups(ArrayList groups, ArrayList providerNames) {
        ChannelList merged = new ChannelList();
        int total = 0;
        for (ChannelList group : (ArrayList<ChannelList>) groups) {
            total += group.channels.size();
        }
        // The capacity is reserved up front so the single addAll per group never regrows the list.
        merged.channels.ensureCapacity(total);
        for (int i = 0; i < groups.size(); ++i) {
            // Each login first gets its own group, named with a ◆ prefix and holding all of its
            // items.
            merged.groups.put("\u25c6 " + (String) providerNames.get(i), ((ChannelList) groups.get(i)).channels);
        }
        for (ChannelList group : (ArrayList<ChannelList>) groups) {
            merged.channels.addAll(group.channels);
            merged.index.putAll(group.index);
            for (Map.Entry<String, List<MediaItem>> entry : group.groups.entrySet()) {
                List existing = (List) merged.groups.get(entry.getKey());
                if (existing == null) {
                    merged.groups.put(entry.getKey(), (List) entry.getValue());
                    continue;
                }
                // A category name found in several logins gets a new combined list, so no
                // provider's own list is changed. For example, Action [a1] from A and Action [b1]
                // from B become Action [a1, b1].
                ArrayList combined = new ArrayList((Collection)existing);
                combined.addAll(entry.getValue());
                merged.groups.put(entry.getKey(), combined);
            }
        }
        return merged;
    }

    public static String buildMovieUrl(Context context, MediaItem item) {
        // The login is taken from the item id's prefix, and the prefix is removed before the id
        // goes into the URL.
        String providerId = ProviderStore.getProviderId(item.id);
        String[] credentials = loadServerCredentials(context, providerId);
        return credentials[0] + "/movie/" + PlaylistParser.urlEncodePath(credentials[1]) + "/" + PlaylistParser.urlEncodePath(credentials[2]) + "/" + ProviderStore.stripProviderPrefix(item.id) + "." + item.extension;
    }

    public static void parseMovieInfo(JSONObject rawInfo, EpisodeDetails details, String providerId, boolean isSeries) {
        JSONObject movieInfo = rawInfo.optJSONObject("info");
        details.plot = firstString(movieInfo, "plot", "description");
        details.cast = firstString(movieInfo, "cast", "actors");
        details.director = firstString(movieInfo, "director");
        details.genre = firstString(movieInfo, "genre");
        String rawYear = firstString(movieInfo, "releasedate", "releaseDate", "release_date", "year");
        // Only the first four characters are kept, so "2014-05-02" becomes "2014". Shorter values,
        // including an empty one, are kept as they are.
        details.releaseDate = rawYear.length() >= 4 ? rawYear.substring(0, 4) : rawYear;
        details.duration = firstString(movieInfo, "duration");
        details.rating = firstString(movieInfo, "rating", "rating_5based");
        details.backdropUrl = firstString(movieInfo, "backdrop_path");
        details.posterUrl = firstString(movieInfo, "movie_image", "cover", "cover_big");
        if (!isSeries) {
            return;
        }
        Object episodesField = rawInfo.opt("episodes");
        ArrayList seasonArrays = new ArrayList();
        // Episodes may arrive as an object keyed by season or as an array of season arrays. Both
        // shapes are flattened into a list of season arrays.
        if (episodesField instanceof JSONObject) {
            JSONObject episodeObj = (JSONObject) episodesField;
            Iterator<String> keys = episodeObj.keys();
            while (keys.hasNext()) {
                JSONArray season = episodeObj.optJSONArray(keys.next());
                if (season == null) continue;
                seasonArrays.add(season);
            }
        } else if (episodesField instanceof JSONArray) {
            JSONArray episodeArray = (JSONArray) episodesField;
            for (int i = 0; i < episodeArray.length(); ++i) {
                JSONArray season = episodeArray.optJSONArray(i);
                if (season == null) continue;
                seasonArrays.add(season);
            }
        }
        for (JSONArray season : (ArrayList<JSONArray>) seasonArrays) {
            for (int i = 0; i < season.length(); ++i) {
                JSONObject rawEpisode = season.optJSONObject(i);
                if (rawEpisode == null) continue;
                ChannelRow episode = new ChannelRow();
                episode.label = firstString(rawEpisode, "id");
                // Episodes without an id are skipped.
                if (episode.label.isEmpty()) continue;
                episode.label = ProviderStore.prefixProviderId(providerId, episode.label);
                episode.subtitle = firstString(rawEpisode, "title");
                episode.iconUrl = firstString(rawEpisode, "container_extension");
                if (episode.iconUrl.isEmpty()) {
                    episode.iconUrl = "mp4";
                }
                episode.count = rawEpisode.optInt("season", 1);
                // A missing season defaults to 1, and a missing episode number defaults to the
                // episode's 1-based position in its season array.
                episode.position = rawEpisode.optInt("episode_num", i + 1);
                JSONObject episodeInfo = rawEpisode.optJSONObject("info");
                episode.badge = firstString(episodeInfo, "plot");
                firstString(episodeInfo, "movie_image", "cover_big");
                episode.timestamp = episodeInfo == null ? 0L : episodeInfo.optLong("duration_secs", 0L);
                List seasonEpisodes = (List) details.seasons.get(episode.count);
                if (seasonEpisodes == null) {
                    details.seasons.put(episode.count, seasonEpisodes = new ArrayList());
                }
                seasonEpisodes.add(episode);
            }
        }
        // Each season's episodes are sorted with RankComparator(20) once they have all been
        // collected.
        for (List<ChannelRow> seasonEpisodes : details.seasons.values()) {
            Collections.sort(seasonEpisodes, new RankComparator(20));
        }
    }

    public static ArrayList topByRating(int k, List items) {
        // The heap keeps at most k items.
        PriorityQueue heap = new PriorityQueue(k + 1, new RankComparator(19));
        Iterator<MediaItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            if (heap.size() >= k) {
                // Once the heap is full, an item replaces the head only when its timestamp is
                // strictly greater than the head's. Ties keep the earlier item.
                if (((MediaItem) heap.peek()).timestamp >= item.timestamp) continue;
                heap.poll();
            }
            heap.add(item);
        }
        ArrayList top = new ArrayList(heap);
        // The heap's iteration order is unsorted, so the kept items are ordered by
        // RankComparator(21) before being returned.
        Collections.sort(top, new RankComparator(21));
        return top;
    }

    /**
     * Returns the first usable value among the keys, in order, or "" if there is none or the
     * object is null.
     */
    public static String firstString(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value;
            Object raw = object.opt(key);
            // JSON null, empty text and the literal text "null" are skipped. For example, keys
            // cast then actors with {"cast":"", "actors":["A","B"]} return "A".
            if (raw == null || raw == JSONObject.NULL) continue;
            if (raw instanceof JSONArray) {
                JSONArray array = (JSONArray)raw;
                // For an array, only the first element is used, and only when it is non-empty.
                if (array.length() <= 0 || (value = array.optString(0)).isEmpty()) continue;
                return value;
            }
            value = String.valueOf(raw).trim();
            if (value.isEmpty() || "null".equals(value)) continue;
            return value;
        }
        return "";
    }

    public static ArrayList searchItems(ChannelList library, String query) {
        // An empty or all-punctuation query normalises to "", which splits into [""], so no items
        // are returned.
        String[] tokens = normalizeForSearch(query).split(" ");
        ArrayList matches = new ArrayList();
        if (tokens.length == 0 || tokens[0].isEmpty()) {
            return matches;
        }
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) library.channels;
        for (MediaItem item : items) {
            // The normalised title is computed lazily and stored in item.cachedText, so later searches
            // reuse it.
            if (item.cachedText == null) {
                item.cachedText = normalizeForSearch(item.title);
            }
            String searchable = item.cachedText;
            boolean matchesAll = true;
            // Every token must appear as a substring, in any order. For example, "Noir café" gives
            // tokens noir and cafe, which both match the title "Café Noir".
            for (String token : tokens) {
                if (searchable.contains(token)) continue;
                matchesAll = false;
                break;
            }
            if (!matchesAll) continue;
            matches.add(item);
        }
        return matches;
    }

    public static ArrayList listLogins(Context context) {
        ArrayList tags = new ArrayList();
        // Logins are returned in the order the enabled providers are listed.
        for (String tag : (ArrayList<String>) ProviderStore.getEnabledProviders(context)) {
            if (!isXtreamLogin(context, tag)) continue;
            tags.add(tag);
        }
        return tags;
    }

    public static boolean hasLogins(Context context) {
        ArrayList logins = listLogins(context);
        return !logins.isEmpty();
    }

    public static boolean isXtreamLogin(Context context, String tag) {
        SharedPreferences prefs = ProviderStore.getProviderPrefs(context, tag);
        // A provider with no stored type counts as Xtream, but it must also have a non-empty
        // server.
        return "xtream".equals(prefs.getString("type", "xtream")) && !prefs.getString("server", "").isEmpty();
    }
}
