/*
 * Keeps the provider list and the per-provider, app-wide and resume settings in SharedPreferences,
 * and derives ids, file names and labels from them. Provider p1 is the unsuffixed default: its
 * prefs file is "iptv", its files have no suffix and its channel ids carry no prefix. Other
 * providers get "iptv_<id>" prefs, "_<id>" file suffixes and "<id>:" channel prefixes. The pseudo
 * id "all" stands for every configured provider at once. The active provider is cached in a static
 * field, and reads and writes of it and of the provider list lock on the class, while resume data
 * for all providers shares the one "resume" file.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Window;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tasks.SetupCallback;

public abstract class ProviderStore {

    /**
     * Each row holds a picker label, a playlist path and a third value that is null for most rows.
     * showPresetPicker lists the rows in this order, so a row's index is its position in the
     * picker.
     */
    public static final String[][] playlistPresets = {
            {"Arabic news",       "playlists/playlist_zz_news_ar.m3u8", null},
            {"English news",      "playlists/playlist_zz_news_en.m3u8", null},
            {"Saudi Arabia",      "playlists/playlist_saudi_arabia.m3u8", null},
            {"United Arab Emirates", "playlists/playlist_united_arab_emirates.m3u8", "AE1"},
            {"Qatar",             "playlists/playlist_qatar.m3u8", null},
            {"Egypt",             "playlists/playlist_egypt.m3u8", null},
            {"Lebanon",           "playlists/playlist_lebanon.m3u8", null},
            {"Iraq",              "playlists/playlist_iraq.m3u8", null},
            {"Turkey",            "playlists/playlist_turkey.m3u8", "TR1"},
            {"USA",               "playlists/playlist_usa.m3u8", "US2"},
            {"UK",                "playlists/playlist_uk.m3u8", "UK1"},
            {"Canada",            "playlists/playlist_canada.m3u8", "CA2"},
            {"Ireland",           "playlists/playlist_ireland.m3u8", null},
            {"Australia",         "playlists/playlist_australia.m3u8", null},
            {"India",             "playlists/playlist_india.m3u8", "IN1"},
            {"France",            "playlists/playlist_france.m3u8", "FR1"},
            {"Germany",           "playlists/playlist_germany.m3u8", "DE1"},
            {"Spain",             "playlists/playlist_spain.m3u8", "ES1"},
            {"Italy",             "playlists/playlist_italy.m3u8", "IT1"},
            {"Netherlands",       "playlists/playlist_netherlands.m3u8", "NL1"},
            {"Mexico",            "playlists/playlist_mexico.m3u8", null},
            {"Brazil",            "playlists/playlist_brazil.m3u8", null},
            {"Documentaries (English)", "playlists/playlist_zz_documentaries_en.m3u8", null},
            {"Documentaries (Arabic)",  "playlists/playlist_zz_documentaries_ar.m3u8", null},
            {"Every country (2,000+ channels, no guide)", "playlist.m3u8", null}};

    /**
     * Null until getActiveProvider first loads it; after that only setActiveProvider changes it,
     * always under the class lock.
     */
    public static String activeProvider = null;

    /**
     * Indexed by picture mode 0 to 2, the same range that cyclePictureMode produces.
     */
    public static final String[] aspectModes = {"Fit (whole picture)", "Fill screen (stretch)", "Zoom (crop black bars)"};

    /**
     * Returns the "pN" part of an id shaped "pN:rest", or "p1" for anything else. For example
     * "p12:abc" gives "p12", while null, "x:abc", "p:abc" (colon too early) and "pa:abc"
     * (non-digit) all give "p1".
     */
    public static String getProviderId(String channelId) {
        if (channelId == null) {
            return "p1";
        }
        int idx = channelId.indexOf(':');
        if (idx < 2 || channelId.charAt(0) != 'p') {
            return "p1";
        }
        for (int i = 1; i < idx; i++) {
            if (!Character.isDigit(channelId.charAt(i))) {
                return "p1";
            }
        }
        return channelId.substring(0, idx);
    }

    public static boolean isWatched(Context context, String key) {
        // The flag is only ever set to true, by saveResumePosition when playback counts as
        // finished.
        return getResumePrefs(context).getBoolean("w_" + key, false);
    }

    public static String getAspectName(int mode) {
        // Clamps out-of-range modes, so -1 shows the first label and 5 shows the last.
        return aspectModes[Math.max(0, Math.min(2, mode))];
    }

    public static ArrayList<String> getContinueWatching(Context context, String type) {
        ArrayList<String> list = new ArrayList<>();
        // Each type has one newline-separated string ("s" for series and "m" for movies, as
        // removeFromContinueWatching uses them). Empty pieces are skipped, so a missing key yields
        // an empty list.
        String stored = getResumePrefs(context).getString("cw_".concat(type), "");
        for (String id : stored.split("\n")) {
            if (!id.isEmpty()) {
                list.add(id);
            }
        }
        return list;
    }

    // Removes an item from its continue-watching list and clears its saved progress.
    public static void removeFromContinueWatching(Context context, app.ui.MediaItem item) {
        String type = item.isSeries ? "s" : "m";
        ArrayList<String> ids = getContinueWatching(context, type);
        String id = item.id;
        // The list is rewritten only if the id was present, but saved progress below is cleared
        // either way.
        if (ids.remove(id)) {
            SharedPreferences.Editor editor = getResumePrefs(context).edit();
            editor.putString("cw_" + type, String.join("\n", ids)).apply();
        }
        // Series keep their "le_" entry under the item id, while movies keep position and duration
        // under getKey(), so the two branches clear different keys.
        if (item.isSeries) {
            getResumePrefs(context).edit().remove("le_" + id).apply();
        } else {
            getResumePrefs(context).edit()
                    .remove("p_" + item.getKey()).remove("d_" + item.getKey()).apply();
        }
    }

    // Shows the dialog at half the screen width and most of its height.
    public static void showSizedDialog(
            Activity activity,
            String title,
            String message,
            ArrayList<String> options,
            Set<String> currentSelection,
            Runnable onApplied) {
        FilterDialogHolder orderDialog =
                new FilterDialogHolder(activity, title, message, options, currentSelection, onApplied);
        Dialog dialog = orderDialog.dialog;
        // Sizing is applied after show(), and the window background becomes a fully transparent
        // ColorDrawable. For example, on a 1920x1080 display the dialog becomes 960x972 pixels.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = orderDialog.activity.getResources().getDisplayMetrics();
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout((int) (metrics.widthPixels * 0.5F), (int) (metrics.heightPixels * 0.9F));
        }
        // Row selection comes last, once the dialog is shown and sized.
        orderDialog.scrollToItem(0);
    }

    public static String getUserAgent(Context context, String providerId) {
        SharedPreferences perProvider = getProviderPrefs(context, providerId);
        // A blank or whitespace-only per-provider value falls back to the fixed default agent
        // string.
        String ua = perProvider.getString("ua", "").trim();
        if (ua.isEmpty()) {
            return "GlassIPTV/1.0 (Linux; Android 7.1.2)";
        }
        return ua;
    }

    public static SharedPreferences getAppPrefs(Context context) {
        // Goes through the application context, so holding the result never keeps an Activity
        // alive.
        return context.getApplicationContext()
                .getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static String formatDuration(long ms) {
        // Milliseconds are truncated to whole seconds, and hours appear only from one hour up:
        // 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
        long s = ms / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static boolean isAllProvidersMode(Context context) {
        return "all".equals(getActiveProvider(context));
    }

    public static int getProviderCount(Context context) {
        // Never zero, because loadProviders seeds p1 when the stored list is empty.
        return loadProviders(context).size();
    }

    public static int cyclePictureMode(Context context, String channelId) {
        // Steps 0, 1, 2, 0 and writes to the app-wide prefs. getPictureMode reads those before the
        // per-provider value, so once a channel is cycled the app-wide entry wins.
        int mode = (getPictureMode(context, channelId) + 1) % 3;
        getAppPrefs(context).edit().putInt("pic_" + channelId, mode).apply();
        return mode;
    }

    public static int getPictureMode(Context context, String channelId) {
        SharedPreferences shared = getAppPrefs(context);
        SharedPreferences perProvider = getProviderPrefs(context, getProviderId(channelId));
        // Lookup order is the app-wide "pic_<channel>" key, then the same key in the prefs of the
        // provider named in the channel id, then 0.
        return shared.getInt("pic_" + channelId, perProvider.getInt("pic_" + channelId, 0));
    }

    public static SharedPreferences getActiveProviderPrefs(Context context) {
        // In all-providers mode the active id is "all", so this opens the "iptv_all" prefs file.
        return getProviderPrefs(context, getActiveProvider(context));
    }

    public static SharedPreferences getProviderPrefs(Context context, String providerId) {
        // For example "p1" opens "iptv" and "p2" opens "iptv_p2".
        String name = "p1".equals(providerId)
                ? "iptv"
                : "iptv_" + providerId;
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getResumePrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("resume", Context.MODE_PRIVATE);
    }

    public static int getProgressPercent(Context context, String key) {
        long pos = getResumePosition(context, key);
        SharedPreferences resume = getResumePrefs(context);
        long dur = resume.getLong("d_" + key, 0);
        if (pos <= 0 || dur <= 0) {
            return 0;
        }
        // The result is in thousandths, not percent: 600,000 ms of 1,200,000 gives 500. Any saved
        // position counts as at least 1, and a position past the duration is capped at 1000.
        return (int) Math.max(1, Math.min(1000, pos * 1000 / dur));
    }

    public static ArrayList<String> getEnabledProviders(Context context) {
        ArrayList<String> ids = new ArrayList<>();
        // Outside all mode the active provider is returned even when it is not configured. In all
        // mode only configured providers are returned, in list order.
        if (!isAllProvidersMode(context)) {
            ids.add(getActiveProvider(context));
            return ids;
        }
        for (TagEntry entry : loadProviders(context)) {
            if (isProviderConfigured(getProviderPrefs(context, entry.name))) {
                ids.add(entry.name);
            }
        }
        return ids;
    }

    public static void removeProvider(Context context, String id) {
        ArrayList<TagEntry> providers = loadProviders(context);
        // The last remaining provider is never removed, so the list and the fallbacks below always
        // have an entry.
        if (providers.size() <= 1) {
            return;
        }
        // Walks backwards so removing index i does not shift entries still to be checked, and
        // every entry with this id is removed.
        for (int i = providers.size() - 1; i >= 0; i--) {
            if (providers.get(i).name.equals(id)) {
                providers.remove(i);
            }
        }
        saveProviders(context, providers);
        // commit() clears the prefs synchronously before the files are deleted.
        getProviderPrefs(context, id).edit().clear().commit();
        // Names come from providerFileName; for provider p2 these are "channels_p2.bin",
        // "epg_p2.bin" and "playlist_p2.m3u".
        for (String base : new String[] {"channels.bin", "epg.bin", "playlist.m3u"}) {
            File file = new File(context.getApplicationContext().getFilesDir(), providerFileName(id, base));
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        SharedPreferences app = context.getApplicationContext()
                .getSharedPreferences("providers", Context.MODE_PRIVATE);
        // The flag is read once and then cleared, so it affects only this removal.
        boolean returnToAll = app.getBoolean("back_to_all", false);
        context.getApplicationContext()
                .getSharedPreferences("providers", Context.MODE_PRIVATE)
                .edit()
                .remove("back_to_all")
                .apply();

        // If the active provider was removed, this returns to "all" when the flag was set and at
        // least two providers remain, and otherwise picks the first remaining one. In all mode,
        // dropping to a single provider switches to that one. Example: removing active p2 from p1,
        // p2, p3 with the flag set leaves two providers, so "all" is chosen.
        if (id.equals(getActiveProvider(context))) {
            if (returnToAll && providers.size() > 1) {
                setActiveProvider(context, "all");
            } else {
                setActiveProvider(context, providers.get(0).name);
            }
        } else if (isAllProvidersMode(context) && providers.size() < 2) {
            setActiveProvider(context, providers.get(0).name);
        }
    }

    // Maps a picture mode to the player view's resize mode.
    public static int getScaleMode(int pictureMode) {
        if (pictureMode == 1) {
            return 3;
        }
        if (pictureMode == 2) {
            return 4;
        }
        return 0;
    }

    public static HashSet<String> getHiddenSet(Context context, String providerId) {
        // The list comes through getStringList, so it is read from the active provider's prefs
        // under a key that names providerId; duplicate entries collapse in the set.
        return new HashSet<>(getStringList(context, "hidden_".concat(providerId)));
    }

    public static long getResumePosition(Context context, String key) {
        return getResumePrefs(context).getLong("p_" + key, 0);
    }

    public static boolean isProviderConfigured(SharedPreferences p) {
        // A provider with no type counts as "xtream". An m3u provider needs a non-blank playlist
        // value. Any other type needs a non-blank server plus non-empty user and pass, and those
        // two are not trimmed.
        String type = p.getString("type", "xtream");
        if ("m3u".equals(type)) {
            return !p.getString("m3u", "").trim().isEmpty();
        }
        return !p.getString("server", "").trim().isEmpty()
                && !p.getString("user", "").isEmpty()
                && !p.getString("pass", "").isEmpty();
    }

    public static void saveResumePosition(Context context, String key, long positionMs, long durationMs) {
        SharedPreferences resume = getResumePrefs(context);
        SharedPreferences.Editor editor = resume.edit();
        // Finished means the duration is known and either more than 94% has played or under 90 s
        // remain. With 600,000 ms total, a position of 520,000 leaves 80,000 ms, so the item is
        // finished; with 3,000,000 ms total, 2,850,000 passes the 2,820,000 threshold. An item
        // shorter than 90 s counts as finished on any save.
        boolean finished = durationMs > 0
                && (positionMs > durationMs * 0.94
                || durationMs - positionMs < 90_000);
        if (finished) {
            // Only the position is removed and the duration entry stays, so getProgressPercent
            // then returns 0.
            editor.remove("p_" + key).putBoolean("w_" + key, true);
        } else if (positionMs > 30_000) {
            editor.putLong("p_" + key, positionMs);
            if (durationMs > 0) {
                editor.putLong("d_" + key, durationMs);
            }
        }
        editor.apply();
    }

    public static ArrayList<String> getStringList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // Parses a JSON array string from the active provider's prefs, and a missing key
            // parses as empty. A malformed value keeps the entries read before the failure, or
            // none if the text is not an array.
            JSONArray a = new JSONArray(getActiveProviderPrefs(context).getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) {
                list.add(a.getString(i));
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    /**
     * Orders names by the saved "order_<provider>" list, then inserts any name missing from it
     * right after its nearest predecessor in the input. Example: names A, B, C, D with saved C, A
     * start as C, A; B follows A to give C, A, B; D follows C to give C, D, A, B. Saved names
     * absent from the input are dropped, and each name appears once.
     */
    public static ArrayList<String> sortByOrder(Context context, String providerId, ArrayList<String> names) {
        String key = "order_".concat(providerId);
        ArrayList<String> saved = getStringList(context, key);
        HashSet<String> current = new HashSet<>(names);
        ArrayList<String> out = new ArrayList<>();
        for (String name : saved) {
            if (current.contains(name) && !out.contains(name)) {
                out.add(name);
            }
        }
        HashSet<String> placed = new HashSet<>(out);
        for (int index = 0; index < names.size(); index++) {
            String name = names.get(index);
            if (!placed.contains(name)) {
                // A name with no placed predecessor goes to the front.
                int insertAt = 0;
                for (int before = index - 1; before >= 0; before--) {
                    int at = out.indexOf(names.get(before));
                    if (at >= 0) {
                        insertAt = at + 1;
                        break;
                    }
                }
                out.add(insertAt, name);
                placed.add(name);
            }
        }
        return out;
    }

    public static String getActiveProvider(Context context) {
        synchronized (ProviderStore.class) {
            // Loaded lazily from the "providers" prefs with "p1" as default, and the lock keeps
            // this first load from interleaving with setActiveProvider.
            if (activeProvider == null) {
                activeProvider = context.getApplicationContext()
                        .getSharedPreferences("providers", Context.MODE_PRIVATE)
                        .getString("active", "p1");
            }
            return activeProvider;
        }
    }

    public static String prefixProviderId(String pid, String id) {
        // The inverse of stripProviderPrefix. p1 ids stay bare and ids already carrying "<pid>:"
        // are returned unchanged; otherwise "p2" with "42" gives "p2:42".
        if ("p1".equals(pid) || id.startsWith(pid + ":")) {
            return id;
        }
        return pid + ":" + id;
    }

    public static String getProviderHost(SharedPreferences p) {
        String type = p.getString("type", "xtream");
        String raw;
        if ("m3u".equals(type)) {
            raw = p.getString("m3u", "").trim();
        } else {
            raw = p.getString("server", "").trim();
        }
        if (raw.isEmpty()) {
            return "New provider";
        }
        if (raw.startsWith("file://")) {
            return "Uploaded playlist";
        }
        try {
            String url = raw.contains("://") ? raw : "http://" + raw;
            String host = new URL(url).getHost();
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            return host.isEmpty() ? "Provider" : host;
        } catch (Exception e) {
            return "Provider";
        }
    }

    public static ArrayList<TagEntry> loadProviders(Context context) {
        synchronized (ProviderStore.class) {
            ArrayList<TagEntry> list = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(context.getApplicationContext()
                        .getSharedPreferences("providers", Context.MODE_PRIVATE)
                        .getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // Each entry keeps the provider id in name and the label in value. A missing
                    // "name" arrives from optString as empty and is filled in below, and a failed
                    // parse keeps the entries read so far.
                    list.add(new TagEntry(o.getString("id"), o.optString("name")));
                }
            } catch (Exception ignore) {
            }
            // An empty or unreadable list is replaced by a single p1 entry and saved, so callers
            // always see at least one provider.
            if (list.isEmpty()) {
                list.add(new TagEntry("p1", getProviderHost(getProviderPrefs(context, "p1"))));
                saveProviders(context, list);
            }
            // Blank labels are filled from the host in the returned list only and are not saved
            // back.
            for (TagEntry e : list) {
                if (e.value == null || e.value.isEmpty()) {
                    e.value = getProviderHost(getProviderPrefs(context, e.name));
                }
            }
            return list;
        }
    }

    public static void setActiveProvider(Context context, String id) {
        synchronized (ProviderStore.class) {
            activeProvider = id;
            // The cache is updated first, under the same lock getActiveProvider uses, and commit()
            // stores the choice before this returns.
            context.getApplicationContext()
                    .getSharedPreferences("providers", Context.MODE_PRIVATE)
                    .edit()
                    .putString("active", id)
                    .commit();
        }
    }

    public static void saveProviders(Context context, ArrayList<TagEntry> list) {
        JSONArray a = new JSONArray();
        for (TagEntry e : list) {
            try {
                // A null label is stored as empty, and loadProviders later replaces an empty label
                // with the host label.
                a.put(new JSONObject().put("id", e.name).put("name", e.value == null ? "" : e.value));
            } catch (Exception ignore) {
            }
        }
        // apply() writes the list asynchronously.
        context.getApplicationContext()
                .getSharedPreferences("providers", Context.MODE_PRIVATE)
                .edit()
                .putString("list", a.toString())
                .apply();
    }

    /**
     * For example ("p2", "channels.bin") gives "channels_p2.bin", ("p2", "playlist") gives
     * "playlist_p2", and p1 keeps the base name.
     */
    public static String providerFileName(String providerId, String base) {
        if ("p1".equals(providerId)) {
            return base;
        }
        int dot = base.lastIndexOf('.');
        if (dot < 0) {
            return base + "_" + providerId;
        }
        return base.substring(0, dot) + "_" + providerId + base.substring(dot);
    }

    public static String stripProviderPrefix(String channelId) {
        // Ids that resolve to p1, including null and ids whose prefix is not "p" plus digits, come
        // back unchanged; "p3:abc" becomes "abc".
        if ("p1".equals(getProviderId(channelId))) {
            return channelId;
        }
        return channelId.substring(channelId.indexOf(':') + 1);
    }

    public static void showPresetPicker(Activity activity, SetupCallback callback) {
        // Only the label column is shown, and the tapped row index goes to DialogChoiceListener
        // along with callback.
        String[] labels = new String[playlistPresets.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = playlistPresets[i][0];
        }
        new AlertDialog.Builder(activity)
                .setTitle("Free channels – choose a list")
                .setItems(labels, new DialogClickListener(callback, 0))
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static String getProviderName(Context context, String providerId) {
        // "all" has a fixed label, and an id not in the list gives "Provider".
        if ("all".equals(providerId)) {
            return "All together";
        }
        for (TagEntry entry : loadProviders(context)) {
            if (entry.name.equals(providerId)) {
                return entry.value;
            }
        }
        return "Provider";
    }
}
