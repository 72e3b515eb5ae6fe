/*
 * Holds one source's preferences and loaded data, keyed by sourceKey. The volatile channel list,
 * guide index, entries map and guide id start empty and can be swapped by one thread and read by
 * another. The methods derive cache keys and file locations from the stored settings.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class SourceConfig {
    public final ChannelRepository registry;
    public final SharedPreferences prefs;
    public volatile List channels;
    public volatile EpgGuide index;
    public volatile LinkedHashMap entries;
    public volatile String epgId;
    public final String sourceKey;
    public long lastRefresh;
    public String label;

    public SourceConfig(ChannelRepository channelRepository, String sourceKey) {
        this.registry = channelRepository;
        this.channels = Collections.emptyList();
        this.entries = new LinkedHashMap();
        this.index = new EpgGuide();
        this.epgId = "";
        this.label = "";
        this.sourceKey = sourceKey;
        this.prefs = ProviderStore.getProviderPrefs(channelRepository.context, sourceKey);
    }

    /**
     * Joins seven preference values with | in a fixed order, with type defaulting to xtream and
     * format to ts, so the key reflects all seven settings.
     */
    public final String configKey() {
        SharedPreferences sharedPreferences = this.prefs;
        return sharedPreferences.getString("type", "xtream") + "|" + sharedPreferences.getString("server", "") + "|" + sharedPreferences.getString("user", "") + "|" + sharedPreferences.getString("pass", "") + "|" + sharedPreferences.getString("m3u", "") + "|" + sharedPreferences.getString("format", "ts") + "|" + sharedPreferences.getString("epg", "");
    }

    /**
     * Pairs the guide id with the epg_shift preference, e.g. id g1 and shift 2 give g1|2.
     */
    public final String epgKey() {
        return this.epgId + "|" + this.prefs.getInt("epg_shift", 0);
    }

    /**
     * The file sits in the app files directory, named by providerFileName from the source key and
     * the given name.
     */
    public final File cacheFile(String fileName) {
        Context context = this.registry.context;
        return new File(context.getApplicationContext().getFilesDir(), ProviderStore.providerFileName(this.sourceKey, fileName));
    }
}
