/*
 * Connects TMDB title data with what the device can open. It fetches JSON from the TMDB API,
 * searches titles, runs a LoadTask per result on a small thread pool, and reads a title's watch
 * providers for one country. It links each provider to an installed launcher app, either through a
 * table of known packages or by label, and finds catalog channels carrying a title. Shared static
 * state is the cached launcher list, the lower-cased names of the last catalog seen, and the
 * provider-to-package table filled at class load. Provider names are compared only after
 * normalizeTitle and normalizeProviderName.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.sorting.RankComparator;
import app.tasks2.LoadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProviderUtils {

    // Launchable apps, collected once.
    public static ArrayList installedApps;
    // Title database API and image bases: settings (tmdb_url, tmdb_image_url) that
    // StreamingActivity applies, defaulting to the resources tmdb_base_url and tmdb_image_url.
    public static String tmdbBaseUrl = "https://api.themoviedb.org/3";
    public static String tmdbImageUrl = "https://image.tmdb.org/t/p/";

    /**
     * The list is collected on the first call and kept for the life of the process, so apps
     * installed later are not seen. Leanback launchers are queried first, and the LinkedHashMap
     * keyed by package keeps only the first entry per package. An app found under both categories
     * therefore appears once, in its TV position. This app's own package is left out, and
     * synchronization makes concurrent first calls build the list only once.
     */
    public static synchronized List getInstalledLaunchers(Context context) {
        ArrayList result = ProviderUtils.installedApps;
        if (result == null) {
            PackageManager pm = context.getPackageManager();
            LinkedHashMap apps = new LinkedHashMap();
            for (String category : new String[] {
                    "android.intent.category.LEANBACK_LAUNCHER", // TV apps first
                    "android.intent.category.LAUNCHER" }) {
                for (ResolveInfo app : pm.queryIntentActivities(
                        new Intent("android.intent.action.MAIN").addCategory(category), 0)) {
                    String packageName = app.activityInfo.packageName;
                    if (!packageName.equals(context.getPackageName())
                            && !apps.containsKey(packageName)) {
                        apps.put(packageName, new TagEntry(packageName,
                                String.valueOf(app.loadLabel(pm)).trim()));
                    }
                }
            }
            result = ProviderUtils.installedApps = new ArrayList(apps.values());
        }
        return result;
    }

    /**
     * Sets provider.app for every provider without an override. A package listed in
     * PROVIDER_PACKAGES for the normalized name wins if installed, tried in table order. Otherwise
     * the first launcher whose normalized label fits the name wins, and a provider with no fitting
     * app gets null. Each group's providers are then re-sorted, whether or not any changed.
     */
    public static void matchProviderApps(Context context, ArrayList groups) {
        TagEntry app;
        for (ChannelGroup group : (ArrayList<ChannelGroup>) groups) {
            for (SyncStatus provider : (ArrayList<SyncStatus>) group.providers) {
                if (provider.item == null) {
                    String providerName = provider.name;
                    String normalized = normalizeProviderName(providerName);
                    List launchers = getInstalledLaunchers(context);
                    // For example, Netflix Basic with Ads normalizes to netflix, which finds
                    // com.netflix.ninja if it is among the launchers.
                    String[] packageNames = (String[]) PROVIDER_PACKAGES.get(normalized);
                    app = null;
                    if (packageNames != null) {
                        check_known: for (String packageName : packageNames) {
                            for (TagEntry grid : (ArrayList<TagEntry>) (ArrayList) launchers) {
                                if (grid.name.equals(packageName)) { app = grid; break check_known; }
                            }
                        }
                    }
                    // Without an installed known package, match the app label by name.
                    if (app == null) {
                        exact_scan: for (TagEntry grid : (ArrayList<TagEntry>) (ArrayList) launchers) {
                            String title = normalizeTitle(grid.value);
                            // A label fits when it equals the normalized provider name or the
                            // plainly normalized name. For names of four or more characters, a
                            // label also fits when it starts with the name plus a space: paramount
                            // plus matches a label Paramount Plus Live. A three-character name
                            // such as max can only match exactly.
                            if (title.equals(normalized) || title.equals(normalizeTitle(providerName))
                                    || (normalized.length() >= 4
                                    && title.startsWith(normalized + " "))) {
                                app = grid; break exact_scan;
                            }
                        }
                    }
                    provider.app = app;
                }
            }
            group.providers.sort(new RankComparator(18));
        }
    }

    // Add-on channels collapse to their host service and tier suffixes are dropped,
    // so the package table can match them.
    public static String normalizeProviderName(String providerName) {
        // Only the first matching rule applies. Starz Amazon Channel gives amazon, while Hulu
        // Premium with Ads first loses with ads and then premium, giving hulu. Just one tier word
        // is dropped from the end.
        String name = normalizeTitle(providerName);
        if (name.endsWith(" amazon channel")) { return "amazon"; }
        if (name.endsWith(" apple tv channel")) { return "apple tv"; }
        if (name.endsWith(" roku premium channel")) { return "the roku channel"; }
        return name.replaceAll(" with ads$", "")
                .replaceAll(" (premium plus|basic|standard|premium|essential|kids)$", "").trim();
    }

    // ────────────────────────────────────────────────────────────────────────────────
    // TMDB
    // ────────────────────────────────────────────────────────────────────────────────

    // Failures carry a message meant for the user.
    public static String fetchTmdbJson(String auth, String endpoint) throws IOException {
        // Keys longer than 40 characters go in an Authorization bearer header. Shorter ones are
        // appended as api_key, joined with & when the endpoint already carries a query, as the
        // search endpoint does.
        boolean bearer = auth.length() > 40; // long keys go in a bearer header
        String urlString = tmdbBaseUrl + endpoint
                + (bearer ? "" : (endpoint.contains("?") ? "&" : "?") + "api_key=" + auth);
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        if (bearer) { connection.setRequestProperty("Authorization", "Bearer " + auth); }
        // getResponseCode sends the request. 401, 429 and any other code from 400 up become
        // IOExceptions whose messages are written for the user; the body is read only for codes
        // below 400. The connection is disconnected in every case, refused or not.
        try {
            int code = connection.getResponseCode();
            if (code == 401) {
                throw new IOException("TMDB refused the key – check it on the setup page");
            }
            if (code == 429) {
                throw new IOException("TMDB is busy – try again in a few seconds");
            }
            if (code >= 400) {
                throw new IOException("TMDB answered HTTP " + code);
            }
            // The whole body is buffered in memory and decoded as UTF-8.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) { out.write(buffer, 0, n); }
                return out.toString("UTF-8");
            }
        } finally { connection.disconnect(); }
    }

    // ── catalog matching ──────────────────────────────────────────────────────────────

    // Short prefixes such as «FR - » or «AT: » in front of channel names.
    public static final Pattern CHANNEL_PREFIX_PATTERN =
            Pattern.compile("^\\W*[A-Z0-9+]{2,6}([-/ ][A-Z0-9+]{2,6})?\\W*\\s*[-|:]\\s+");
    // Bracketed notes, except a bracketed year.
    public static final Pattern BRACKET_PATTERN =
            Pattern.compile("[\\[(](?!(19|20)\\d{2}[\\])])[^\\])]*[\\])]");
    /**
     * This runs on normalized text, so tags are lower-case words. Repeated tags at the end are
     * removed together, so dune hd multi becomes dune.
     */
    public static final Pattern QUALITY_SUFFIX_PATTERN =
            Pattern.compile("(\\s(4k|fhd|uhd|hd|multi|sub|dub))+$");
    /**
     * Splits a name that ends in a 19xx or 20xx year, so dune 2021 gives dune and 2021; the lazy
     * first group leaves only the final year to the second group.
     */
    public static final Pattern YEAR_SUFFIX_PATTERN =
            Pattern.compile("^(.+?)\\s((?:19|20)\\d{2})$");

    // Lower-cased channel names of the last catalog, rebuilt when the catalog changes.
    public static String[] catalogNames;
    /**
     * Compared by reference: catalogNames stays in use as long as the same catalog object comes
     * in. For that reason, index i of catalogNames must keep matching index i of that catalog's
     * channels.
     */
    public static ChannelList cachedCatalog;
    public static final String[] PROVIDER_NAMES = {
            "netflix", "prime video", "disney", "hulu", "max", "hbo", "paramount", "peacock",
            "apple tv", "youtube", "tubi", "pluto", "roku", "sling", "fubo", "directv",
            "abc", "nbc", "cbs", "fox", "espn", "starz", "mgm", "amc", "crunchyroll",
            "viki", "philo", "plex", "freevee", "britbox", "acorn", "shudder", "discovery",
            "pbs", "showtime", "frndly", "kanopy", "hoopla", "vudu", "fandango",
            "spectrum", "xfinity", "att tv", "sports" };

    // Catalog entries whose cleaned-up name matches the title, optionally followed by a
    // year at most one off; only the best-scoring entry per provider is kept.
    public static ArrayList findMatchingCatalogEntries(ChannelList catalog, ChannelGroup group) {
        // The search has three steps. First, the longest word of the normalized title (the earlier
        // one on a tie) filters the lower-cased channel names by substring. Each surviving channel
        // is then stripped of its prefix, brackets and quality tags and scored. Finally, the
        // highest score per provider id is kept. Scores: exact name 2, name plus the same year 4,
        // one year off 3, further off 0; an empty group year counts as the same year.
        LinkedHashMap best = new LinkedHashMap();
        HashMap bestLang = new HashMap(); // providerId → score
        if (catalog == null) { return new ArrayList(); }
        String title = normalizeTitle(group.title);
        String token = "";
        for (String word : title.split(" ")) {
            if (word.length() > token.length()) { token = word; }
        }
        // An empty or symbols-only title leaves token empty, because splitting an empty string
        // yields one empty word.
        if (token.isEmpty()) { return new ArrayList(); } // nothing discriminating to match on

        // The lower-cased names are rebuilt only when another catalog comes in.
        String[] names;
        // One lock guards both static fields, so the names read at the end always belong to the
        // catalog checked just before, even when threads pass different catalogs.
        synchronized (ProviderUtils.class) {
            if (catalog != cachedCatalog) {
                names = new String[catalog.channels.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ((MediaItem) catalog.channels.get(i)).title.toLowerCase(
                            Locale.ROOT);
                }
                catalogNames = names;
                cachedCatalog = catalog;
            }
            names = catalogNames;
        }
        for (int i = 0; i < names.length; i++) {
            if (!names[i].contains(token)) { continue; }
            MediaItem channel = (MediaItem) catalog.channels.get(i);
            String stripped = CHANNEL_PREFIX_PATTERN.matcher(channel.title).replaceFirst("");
            stripped = BRACKET_PATTERN.matcher(stripped).replaceAll(" ");
            String name = QUALITY_SUFFIX_PATTERN.matcher(normalizeTitle(stripped))
                    .replaceFirst(""); // quality tags at the end may stack
            // For example, take title dune with year 2021 and channel EN: Dune (2021) 4K. The
            // prefix EN: goes, the bracketed year stays, and normalizing gives dune 2021 4k.
            // Dropping the tag leaves dune 2021, which is not an exact match, but the year form
            // matches with difference 0 for a score of 4. The EN start then makes it 5.
            int score = name.equals(title) ? 2 : 0;
            if (score == 0) {
                Matcher yearMatcher = YEAR_SUFFIX_PATTERN.matcher(name);
                if (yearMatcher.matches() && yearMatcher.group(1).equals(title)) {
                    int catalogYear = group.year.isEmpty() ? 0
                            : Math.abs(Integer.parseInt(yearMatcher.group(2))
                                    - Integer.parseInt(group.year));
                    score = catalogYear <= 1 ? (catalogYear == 0 ? 4 : 3) : 0;
                }
            }
            // The EN test runs on the raw name and is case-sensitive, so any name beginning with
            // those two capitals gets the extra point.
            if (score > 0 && channel.title.startsWith("EN")) { score++; } // EN leads
            if (score == 0) { continue; }
            // Several entries of one provider are one row: the best variant wins.
            String providerId = ProviderStore.getProviderId(channel.id);
            // A tie keeps the earlier entry, and replacing an entry keeps the provider's first
            // position in best. Results therefore follow the order in which providers were first
            // seen.
            Integer already = (Integer) bestLang.get(providerId);
            if (already == null || score > already) {
                bestLang.put(providerId, score);
                best.put(providerId, channel);
            }
        }
        return new ArrayList(best.values());
    }

    // «Paramount+» and «Paramount Plus» must compare equal.
    public static String normalizeTitle(String title) {
        // Lower-cases the text, spells + and & as words, turns every run of other characters into
        // one space and trims, so Law & Order: SVU becomes law and order svu.
        return title.toLowerCase(Locale.ROOT).replace("+", " plus ").replace("&", " and ")
                .replaceAll("[^a-z0-9]+", " ").trim().replaceAll(" +", " ");
    }

    // ── launching ─────────────────────────────────────────────────────────────────────

    public static String launchApp(Context context, TagEntry app, String searchTerm) {
        // The Leanback intent is preferred and the ordinary launcher intent is the fallback. The
        // returned text is a status message, and searchTerm appears only in that message.
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLeanbackLaunchIntentForPackage(app.name);
        if (launchIntent == null) { launchIntent = pm.getLaunchIntentForPackage(app.name); }
        String name = app.value;
        if (launchIntent == null) { return "Could not open " + name; }
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not itself an
        // activity.
        context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return searchTerm == null ? "Opening " + name + "…"
                : "Opening " + name + " – search there for “" + searchTerm + "”";
    }

    /**
     * A later call with the same id replaces the earlier packages. Ids must be in the form
     * normalizeProviderName produces, since that is the key matchProviderApps looks up.
     */
    public static void registerProvider(String providerId, String... packageNames) {
        PROVIDER_PACKAGES.put(providerId, packageNames);
    }

    /**
     * Static initializers run in textual order, so this declaration must stay above the static
     * block or registerProvider would find a null map.
     */
    public static final HashMap PROVIDER_PACKAGES = new HashMap();

    static {
        // Packages are listed in the order matchProviderApps tries them, and several ids share one
        // package; for example, every Amazon name opens com.amazon.firebat.
        registerProvider("netflix", "com.netflix.ninja");
        registerProvider("amazon prime video", "com.amazon.firebat");
        registerProvider("amazon video", "com.amazon.firebat");
        registerProvider("prime video", "com.amazon.firebat");
        registerProvider("freevee", "com.amazon.firebat");
        registerProvider("amazon", "com.amazon.firebat");
        registerProvider("disney plus", "com.disney.disneyplus");
        registerProvider("hulu", "com.hulu.plus");
        registerProvider("max", "com.hbo.hbonow", "com.wbd.stream");
        registerProvider("hbo max", "com.hbo.hbonow", "com.wbd.stream");
        registerProvider("paramount plus", "com.cbs.ott");
        registerProvider("peacock", "com.peacocktv.peacockandroid");
        registerProvider("apple tv", "com.apple.atve.amazon.appletv");
        registerProvider("apple tv plus", "com.apple.atve.amazon.appletv");
        registerProvider("youtube", "com.amazon.firetv.youtube", "com.google.android.youtube.tv");
        registerProvider("youtube premium", "com.amazon.firetv.youtube", "com.google.android.youtube.tv");
        registerProvider("youtube tv", "com.amazon.firetv.youtube.tv", "com.google.android.youtube.tvunplugged");
        registerProvider("tubi", "com.tubitv");
        registerProvider("tubi tv", "com.tubitv");
        registerProvider("pluto tv", "tv.pluto.android");
        registerProvider("the roku channel", "com.roku.web.trc");
        registerProvider("directv", "com.att.tv");
        registerProvider("directv stream", "com.att.tv");
        registerProvider("sling tv", "com.sling");
        registerProvider("fubotv", "com.fubo.firetv.screen");
        registerProvider("abc", "com.disney.datg.videoplatforms.android.amazon.kindle.abc");
        registerProvider("starz", "com.bydeluxe.d3.android.program.starz");
        registerProvider("crunchyroll", "com.crunchyroll.crunchyroid");
        registerProvider("rakuten viki", "com.viki.kindle");
        registerProvider("viki", "com.viki.kindle");
        registerProvider("plex", "com.plexapp.android");
        registerProvider("philo", "com.philo.philo");
        registerProvider("nbc", "com.nbcuni.nbc");
    }

    // ── watch providers ───────────────────────────────────────────────────────────────

    public static void loadWatchProviders(String auth, ChannelGroup group, String country)
            throws IOException, JSONException {
        // Adds this title's providers for one country to group.providers without clearing earlier
        // entries. When TMDB has no results for that country, nothing changes.
        String endpoint = "/" + (group.tv ? "tv" : "movie") + "/" + group.id
                + "/watch/providers";
        JSONObject countryData = new JSONObject(fetchTmdbJson(auth, endpoint))
                .optJSONObject("results");
        countryData = countryData == null ? null : countryData.optJSONObject(country);
        if (countryData == null) { return; }
        LinkedHashMap collected = new LinkedHashMap();
        for (String[] kind : new String[][] { // a provider keeps the first kind it appears under
                { "flatrate", "Included" }, { "free", "Free" }, { "ads", "With ads" },
                { "rent", "Rent" }, { "buy", "Buy" } }) {
            JSONArray offers = countryData.optJSONArray(kind[0]);
            for (int i = 0; offers != null && i < offers.length(); i++) {
                JSONObject offer = offers.optJSONObject(i);
                if (offer == null) { continue; }
                String providerName = offer.optString("provider_name");
                // Providers are keyed by normalized name, so TMDB entries that normalize alike,
                // such as a plain tier and an ads tier, become one entry. That entry is filed
                // under the first kind met, in the order flatrate, free, ads, rent, buy.
                String providerId = normalizeProviderName(providerName);
                if (collected.containsKey(providerId)) { continue; }
                SyncStatus entry = new SyncStatus();
                entry.name = providerName;
                entry.offer = kind[1];
                // A missing display_priority becomes 99.
                entry.priority = offer.optInt("display_priority", 99);
                collected.put(providerId, entry);
            }
        }
        // Appending under the list's own lock serializes concurrent writers to the same list.
        synchronized (group.providers) { group.providers.addAll(collected.values()); }
    }

    // ── search ────────────────────────────────────────────────────────────────────────

    public static ArrayList searchTitles(String auth, String query)
            throws IOException, InterruptedException, ExecutionException, JSONException {
        // Runs one search and keeps at most 14 movie or TV results; other media types are skipped
        // and do not count toward the limit. It then runs a LoadTask per result on four threads
        // and returns only after all of them have finished.
        String endpoint = "/search/multi?include_adult=false&language=en-US&page=1&query="
                + URLEncoder.encode(query, "UTF-8");
        JSONArray results = new JSONObject(fetchTmdbJson(auth, endpoint)).optJSONArray("results");
        ArrayList groups = new ArrayList();
        for (int i = 0; results != null && i < results.length() && groups.size() < 14; i++) {
            JSONObject item = results.optJSONObject(i);
            if (item == null) { continue; }
            String type = item.optString("media_type");
            if (!"movie".equals(type) && !"tv".equals(type)) { continue; }
            ChannelGroup group = new ChannelGroup();
            group.id = item.optInt("id");
            group.tv = "tv".equals(type);
            group.title = item.optString(group.tv ? "name" : "title");
            String released = item.optString(group.tv ? "first_air_date" : "release_date");
            // The year is the first four characters of the release or first-air date, or empty
            // when that text is shorter than four.
            group.year = released.length() >= 4 ? released.substring(0, 4) : "";
            String poster = item.optString("poster_path");
            // An empty poster_path or the text null means no poster; otherwise the path is
            // appended to the w154 image base.
            group.posterUrl = poster.isEmpty() || "null".equals(poster)
                    ? "" : tmdbImageUrl + "w154" + poster;
            group.overview = item.optString("overview");
            groups.add(group);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            ArrayList<Future> loads = new ArrayList();
            String country = Locale.getDefault().getCountry();
            // The country comes from the default locale and falls back to US unless it has exactly
            // two letters.
            country = country == null || country.length() != 2
                    ? "US" : country.toUpperCase(Locale.ROOT);
            for (ChannelGroup group : (ArrayList<ChannelGroup>) groups) {
                loads.add(pool.submit(new LoadTask(auth, group, country, 8)));
            }
            // get waits for each load in turn. The first failed load rethrows as an
            // ExecutionException, and the finally block then calls shutdownNow, interrupting any
            // loads still running.
            for (Future load : (ArrayList<Future>) loads) { load.get(); }
        } finally { pool.shutdownNow(); }
        return groups;
    }
}
