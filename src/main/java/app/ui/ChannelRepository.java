/*
 * Keeps one process-wide snapshot of channels, groups and guide data for the enabled providers,
 * and refreshes it in the background. reloadProviders builds a SourceConfig per provider. Work
 * queued on the single-thread executor then runs fetchChannels (parse, store, cache to disk,
 * rebuild lists) and loadGuide (parse, rebuild guide). Readers only see the volatile snapshot
 * fields. A rebuild writes them only if generation still matches the value captured when the work
 * began, so results from before a resetAndRefresh are dropped. Status and change events reach the
 * main thread through mainHandler.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import common.PlaylistResult;
import events.ChannelEvent;
import app.tasks2.ActionRunnable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChannelRepository {
	public static ChannelRepository instance;

	public final Context context;

	public final ArrayList pendingList = new ArrayList();

	/**
	 * A single worker thread, so queued loads and refreshes run one at a time in the order they
	 * were queued.
	 */
	public final ExecutorService executor = Executors
	.newSingleThreadExecutor(new LoaderThreadFactory(0));

	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * incremented on every reset — background tasks compare it and
	 * drop their results once it no longer matches.
	 */
	public volatile int generation;

	/**
	 * Preferences of the active provider. Recent channels are read from and written to this store.
	 */
	public volatile SharedPreferences prefs;

	/** the snapshot the rest of the app reads. */
	public volatile List allChannels = Collections.emptyList();

	public volatile LinkedHashMap groups = new LinkedHashMap();

	/**
	 * Keyed by channel url, which after storeChannels carries the provider prefix.
	 */
	public volatile HashMap channelsById = new HashMap();

	public volatile EpgGuide guide = new EpgGuide();

	/** the providers currently in use. */
	public volatile List providers = Collections.emptyList();

	/**
	 * True in all-providers mode, where every enabled provider's channels are merged into one
	 * snapshot.
	 */
	public volatile boolean multiProvider;

	/**
	 * set once the first full load has been queued; later refreshes queue a
	 * RefreshTask instead.
	 */
	public boolean refreshPending;
	/**
	 * Favorite keys across all providers, in insertion order and without duplicates.
	 */
	public final LinkedHashSet favorites = new LinkedHashSet();
	/**
	 * Recently watched keys, most recent first.
	 */
	public final ArrayList recents = new ArrayList();

	public ChannelRepository(Context context) {
		this.context = context;
		reloadProviders();
	}

	/** Combine raw parsed channels and groups into ChannelInfo objects whose keys are prefixed with the SourceConfig key. */
	public static void storeChannels(SourceConfig config, ArrayList rawChannels, ArrayList rawGroups, String newEpgIdList, String newLabel, long newTimestamp) {
		// Seeded with the playlist's group names first, so groups keep the playlist order and
		// groups with no channels still appear. Channels in unlisted groups get a bucket appended
		// at the end.
		LinkedHashMap newEntries = new LinkedHashMap();
		for (String grp : (ArrayList<String>) rawGroups) {
			newEntries.put(grp, new ArrayList());
		}

		ArrayList namespacedList = new ArrayList(rawChannels.size());
		for (ChannelInfo c : (ArrayList<ChannelInfo>) rawChannels) {
			String nsSortKey = ProviderStore.prefixProviderId(config.sourceKey, c.url);
			// Builds a copy only when prefixing changed the key, and stores the prefixed key in
			// the first constructor slot.
			if (!nsSortKey.equals(c.url)) {
				c = new ChannelInfo(
				nsSortKey, c.index, c.name,
				c.icon, c.group, c.epg, c.epgId, c.number, c.logo);
			}
			namespacedList.add(c);
			List groupList = (List) newEntries.get(c.group);
			if (groupList == null) {
				groupList = new ArrayList();
				newEntries.put(c.group, groupList);
			}
			groupList.add(c);
		}

		config.epgId = newEpgIdList != null ? newEpgIdList : "";
		config.label = newLabel;
		config.lastRefresh = newTimestamp;
		config.entries = newEntries;
		// All fields are replaced together, after the new lists are complete.
		config.channels = Collections.unmodifiableList(namespacedList);
	}

	public static synchronized ChannelRepository getInstance(Context ctx) {
		if (instance == null) {
			// Holds the application context so the singleton outlives any activity that asked for
			// it.
			instance = new ChannelRepository(ctx.getApplicationContext());
		}
		return instance;
	}

	public static String errorMessage(Throwable e) {
		/** turns a failure into a short readable sentence */
		if (e instanceof OutOfMemoryError) {
			return "not enough memory (the guide file is very large)";
		}
		if (e instanceof UnknownHostException) {
			return "server not found – check the address and your internet";
		}
		if (e instanceof SocketTimeoutException) {
			return "the server took too long to answer";
		}
		if (e instanceof ConnectException) {
			return "could not connect to the server";
		}
		String msg = e.getMessage();
		// Falls back to the exception's simple class name when the message is null or empty.
		return msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
	}

	public static void readStoredList(SourceConfig source, String fileName, Collection out) {
		SharedPreferences prefs = source.prefs;
		String csv = prefs.getString(fileName, "");
		// Lists are stored as newline-separated keys. Empty entries, including the one from an
		// empty string, are skipped, and each key gets the source's prefix.
		for (String idStr : csv.split("\n")) {
			if (!idStr.isEmpty()) {
				out.add(ProviderStore.prefixProviderId(source.sourceKey, idStr));
			}
		}
	}

	public static void saveChannels(SourceConfig config) {
		// The write order here is the file format: version, refresh time, label, guide id, group
		// names, then nine fields per channel.
		File file = config.cacheFile("channels.bin");
		try (DataOutputStream out = new DataOutputStream(
			new BufferedOutputStream(new FileOutputStream(file), 65536))) {
			out.writeInt(2); /** cache format version */
			out.writeLong(config.lastRefresh);
			out.writeUTF(config.label);
			out.writeUTF(config.epgId);
			ArrayList groupNames = new ArrayList(config.entries.keySet());
			out.writeInt(groupNames.size());
			for (String grpName : (ArrayList<String>) groupNames) {
				out.writeUTF(grpName);
			}
			List chans = config.channels;
			out.writeInt(chans.size());
			for (ChannelInfo c : (List<ChannelInfo>) chans) {
				out.writeUTF(c.url);
				out.writeInt(c.index);
				out.writeUTF(c.name);
				out.writeUTF(c.icon);
				out.writeUTF(c.group);
				out.writeUTF(c.epg);
				out.writeUTF(c.epgId);
				out.writeInt(c.number);
				out.writeUTF(c.logo);
			}
		} catch (Exception e) {
			// try-with-resources has closed the stream before this runs. Any failure, such as a
			// null string passed to writeUTF, removes the partial file so no truncated cache is
			// left.
			file.delete();
		}
	}

	/** most recent first, deduplicated, capped at 30. */
	public void addRecent(String sortKey) {
		// Example: with [A, B, C], addRecent(B) gives [B, A, C]. A 31st entry pushes the oldest
		// off the end.
		recents.remove(sortKey);
		recents.add(0, sortKey);
		while (recents.size() > 30) {
			recents.remove(recents.size() - 1);
		}
		StringBuilder csv = new StringBuilder();
		for (Iterator it = recents.iterator(); it.hasNext();) {
			csv.append((String) it.next());
			if (it.hasNext()) {
				csv.append("\n");
			}
		}
		prefs.edit().putString("recents", csv.toString()).apply();
	}

	public ChannelInfo findChannel(String sortKey) {
		if (sortKey == null) {
			return null;
		}
		ChannelInfo ci = (ChannelInfo) channelsById.get(sortKey);
		// In single-provider mode a key without prefix is retried with the active provider's
		// prefix, so both forms resolve.
		if (ci == null && !multiProvider) {
			String namespaced = ProviderStore.prefixProviderId(
				ProviderStore.getActiveProvider(context), sortKey);
			ci = (ChannelInfo) channelsById.get(namespaced);
		}
		return ci;
	}

	/** whether any provider is configured. */
	public boolean hasEnabledProvider() {
		for (SourceConfig p : (List<SourceConfig>) providers) {
			if (ProviderStore.isProviderConfigured(p.prefs)) {
				return true;
			}
		}
		return false;
	}

	public List channelsInGroup(String group) {
		if ("All channels".equals(group)) {
			return allChannels;
		}
		AbstractCollection sortKeys;
		// Favorites and recents are stored as keys and resolved against the current snapshot, so
		// keys with no current channel are dropped. An unknown group yields an empty list.
		if ("★ Favorites".equals(group)) {
			sortKeys = favorites;
		} else if ("Recently watched".equals(group)) {
			sortKeys = recents;
		} else {
			List inGroup = (List) groups.get(group);
			return inGroup == null ? Collections.emptyList() : inGroup;
		}
		return resolveChannels(sortKeys);
	}

	public ArrayList groupNames() {
		ArrayList names = new ArrayList();
		// These three fixed entries always come first, and a provider group with the same name is
		// not added twice.
		names.add("★ Favorites");
		names.add("Recently watched");
		names.add("All channels");
		for (String g : (Set<String>) groups.keySet()) {
			if (!names.contains(g)) {
				names.add(g);
			}
		}
		return names;
	}

	/** downloads a provider's channel list — true on success. parses first, then swaps, so a failed update keeps the old list. */
	public boolean fetchChannels(SourceConfig source) {
		// Captured before any network work, so a reset during the download makes the result stale.
		int startGeneration = generation;
		if (!providers.contains(source)) {
			return false;
		}
		postStatus(providerPrefix(source) + "Updating channel list…", false);
		try {
			// Sets the provider's user agent for HttpFetcher before either request.
			HttpFetcher.userAgent.set(ProviderStore.getUserAgent(context, source.sourceKey));
			PlaylistResult result;
			if ("m3u".equals(source.prefs.getString("type", "xtream"))) {
				String url = source.prefs.getString("m3u", "");
				result = PlaylistParser.parsePlaylist(url);
			} else {
				String server = source.prefs.getString("server", "");
				String user = source.prefs.getString("user", "");
				String pass = source.prefs.getString("pass", "");
				String format = source.prefs.getString("format", "ts");
				result = PlaylistParser.loginXtream(server, user, pass, format);
			}
			if (startGeneration != generation) {
				return false; /** the providers were reset while downloading */
			}
			// An empty playlist is treated as a failure, so the previous channel list stays in
			// place.
			if (result.channels.isEmpty()) {
				throw new Exception("The playlist has no live channels");
			}
			String m3uEpg = source.prefs.getString("epg", "").trim();
			// Setting the "epg" preference to "none" disables the guide. Any other non-empty value
			// replaces the playlist's guide url. Empty keeps the playlist's own url.
			if (m3uEpg.equalsIgnoreCase("none")) {
				result.epgUrl = "";
			} else if (!m3uEpg.isEmpty()) {
				result.epgUrl = m3uEpg;
			}
			if ((String) result.account != null) {
				source.prefs.edit().putString("account", (String) result.account).apply();
			}
			String timezone = (String) result.serverTimezone;
			source.prefs.edit()
			.putString("server_tz", timezone != null ? timezone : "")
			.putInt("max_conns", result.maxConnections)
			.apply();

			// Storing, writing the disk cache and rebuilding must run in this order, because the
			// rebuild reads the fields that storeChannels just replaced.
			storeChannels(source, result.channels, new ArrayList(((LinkedHashMap) result.groups).keySet()),
				(String) result.epgUrl, source.configKey(), System.currentTimeMillis());
			saveChannels(source);
			rebuildChannelLists(startGeneration);
			postUi(new ChannelEvent(10)); /** 10 = channels updated */
			postStatus(providerPrefix(source) + result.channels.size() + " channels loaded", false);
			return true;
		} catch (Throwable e) {
			// Errors from a superseded generation are not shown. Catching Throwable also covers
			// OutOfMemoryError, which errorMessage words separately.
			if (startGeneration == generation) {
				postStatus(providerPrefix(source) + "Channel list update failed: " + errorMessage(e), true);
			}
			return false;
		}
	}

	/** downloads and parses a provider's guide. uses the provider's current channel list to pick the ids to keep. */
	public void loadGuide(SourceConfig source) {
		String epgUrl = source.epgId;
		int startGeneration = generation;
		if (epgUrl == null || epgUrl.isEmpty()) {
			return;
		}
		if (!providers.contains(source)) {
			return;
		}
		postStatus(providerPrefix(source) + "Loading TV guide…", false);
		List channels = source.channels;
		HashSet wantedIds = new HashSet();
		HashSet previewIds = new HashSet();
		int maxNumber = 0;
		// Both key forms of each channel are requested. Only channels with a number above zero add
		// to previewIds and maxNumber.
		for (ChannelInfo c : (List<ChannelInfo>) channels) {
			wantedIds.add(c.sortKey);
			wantedIds.add(c.key);
			if (c.number > 0) {
				previewIds.add(c.sortKey);
				previewIds.add(c.key);
				maxNumber = Math.max(maxNumber, c.number);
			}
		}
		long now = System.currentTimeMillis();
		/** guide time shift, set in hours. */
		int epgShift = source.prefs.getInt("epg_shift", 0);
		// Example: epg_shift of 2 gives 7,200,000 ms.
		long shiftMs = epgShift * 3600_000L;
		/** past programmes are kept for at most three days. */
		long keepFromMs = now - Math.min(maxNumber, 3) * 24 * 3600_000L;
		/** upcoming programmes are kept for 30 hours. */
		long keepUntilMs = now + 30 * 3600_000L;
		HttpFetcher.userAgent.set(ProviderStore.getUserAgent(context, source.sourceKey));
		try (BufferedInputStream stream = HttpFetcher.openStream(epgUrl)) {
			EpgGuide index = EpgGuide.parse(stream, wantedIds, previewIds,
			now - 2 * 3600_000, keepFromMs, keepUntilMs, shiftMs);
			HashSet soughtKeys = new HashSet();
			for (ChannelInfo c : (List<ChannelInfo>) channels) {
				// For each channel, the sortKey schedule is kept when one exists, otherwise the
				// key schedule. retainAll then drops every other parsed schedule, so each channel
				// keeps at most one.
				soughtKeys.add(index.schedules.containsKey(c.sortKey) ? c.sortKey : c.key);
			}
			index.schedules.keySet().retainAll(soughtKeys);
			index.updatedAt = now;
			index.source = source.epgKey();
			// Parsing can take long, so staleness is checked again before the guide is attached.
			if (startGeneration != generation) {
				return;
			}
			source.index = index;
			rebuildGuide(startGeneration);
			postUi(new ChannelEvent(9)); /** 9 = guide updated */
			postStatus(providerPrefix(source)
				+ (index.schedules.isEmpty()
				? "the provider's TV guide has no programmes"
				: "TV guide loaded for " + index.schedules.size() + " channels"),
				false);
			try {
				// A failed cache write is ignored, and the guide stays loaded in memory.
				index.save(source.cacheFile("epg.bin"));
			} catch (Exception e) {}
		} catch (Throwable e) {
			if (startGeneration == generation) {
				postStatus(providerPrefix(source) + "TV guide failed to load: " + errorMessage(e), true);
			}
		}
	}

	public void postUi(ListenerRegistry event) {
		// Runs the event on the main looper, wrapped in an ActionRunnable with code 15.
		mainHandler.post(new ActionRunnable(this, event, 15));
	}

	/** builds fresh maps, then swaps them in unless the generation changed meanwhile. */
	public void rebuildChannelLists(int startGeneration) {
		List sources = providers;
		if (!multiProvider) {
			// Single mode reads provider 0 directly, so it expects at least one enabled provider.
			SourceConfig single = (SourceConfig) sources.get(0);
			HashMap immutableById = new HashMap();
			for (ChannelInfo c : (List<ChannelInfo>) single.channels) {
				// All maps are built in locals and only assigned after the generation check, so
				// readers never see a half-built snapshot.
				immutableById.put(c.url, c);
			}
			if (startGeneration != generation) {
				return;
			}
			channelsById = immutableById;
			groups = single.entries;
			allChannels = single.channels;
			return;
		}
		/** merges every provider's channels; indexes after the first provider are shifted. */
		ArrayList unified = new ArrayList();
		HashMap immutableById = new HashMap();
		LinkedHashMap out = new LinkedHashMap();
		for (SourceConfig source : (List<SourceConfig>) sources) {
			if (!source.channels.isEmpty()) {
				// One "◆ provider" header group per non-empty provider is added first, so these
				// headers come before every regular group.
				out.put("◆ " + ProviderStore.getProviderName(context, source.sourceKey), new ArrayList());
			}
		}
		for (SourceConfig source : (List<SourceConfig>) sources) {
			int offset = unified.size();
			for (ChannelInfo c : (List<ChannelInfo>) source.channels) {
				// Indexes are shifted by the number of channels already merged. If the first
				// provider has 100 channels, the second provider's index 5 becomes 105.
				ChannelInfo shifted = offset == 0 ? c : new ChannelInfo(
					c.url, offset + c.index, c.name, c.icon, c.group, c.epg, c.epgId, c.number, c.logo);
				unified.add(shifted);
				immutableById.put(shifted.url, shifted);
			}
			List mine = (List) out.get("◆ " + ProviderStore.getProviderName(context, source.sourceKey));
			if (mine != null) {
				mine.addAll(unified.subList(offset, unified.size()));
			}
			for (Map.Entry g : (Set<Map.Entry>) source.entries.entrySet()) {
				List bucket = (List) out.get(g.getKey());
				if (bucket == null) {
					bucket = new ArrayList();
					out.put((String) g.getKey(), bucket);
				}
				for (ChannelInfo c : (List<ChannelInfo>) g.getValue()) {
					// Buckets hold the shifted instances looked up by url, and groups with the
					// same name from several providers merge into one bucket.
					bucket.add((ChannelInfo) immutableById.get(c.url));
				}
			}
		}
		if (startGeneration != generation) {
			return;
		}
		channelsById = immutableById;
		groups = out;
		allChannels = Collections.unmodifiableList(unified);
	}

	/** same snapshot handling as the channel lists. */
	public void rebuildGuide(int startGeneration) {
		EpgGuide guide;
		if (multiProvider) {
			/** keyed by provider. */
			HashMap dispatch = new HashMap();
			for (SourceConfig source : (List<SourceConfig>) providers) {
				dispatch.put(source.sourceKey, source.index);
			}
			guide = new EpgGuide();
			guide.guides = dispatch;
		} else {
			guide = ((SourceConfig) providers.get(0)).index;
		}
		// The new guide is assigned only if no reset happened since the load began.
		if (startGeneration == generation) {
			this.guide = guide;
		}
	}

	/** re-reads the provider list, favorites and watch history. */
	public void reloadProviders() {
		prefs = ProviderStore.getActiveProviderPrefs(context);
		multiProvider = ProviderStore.isAllProvidersMode(context);
		ArrayList sources = new ArrayList();
		for (String id : (ArrayList<String>) ProviderStore.getEnabledProviders(context)) {
			sources.add(new SourceConfig(this, id));
		}
		providers = sources;
		favorites.clear();
		recents.clear();
		for (SourceConfig p : (ArrayList<SourceConfig>) sources) {
			// Favorites come from every enabled provider. Recents come only from the active
			// provider's store.
			readStoredList(p, "favs", favorites);
		}
		String recentCsv = prefs.getString("recents", "");
		for (String idStr : recentCsv.split("\n")) {
			if (!idStr.isEmpty()) {
				/** single-provider mode stores keys without the provider prefix. */
				recents.add(multiProvider ? idStr
				: ProviderStore.prefixProviderId(((SourceConfig) sources.get(0)).sourceKey, idStr));
			}
		}
		// In merged mode, if the shared history is empty, it is filled from each provider's own
		// "recents".
		if (multiProvider && recents.isEmpty()) {
			/** fall back to each provider's own history. */
			for (SourceConfig p : (ArrayList<SourceConfig>) sources) {
				readStoredList(p, "recents", recents);
			}
		}
	}

	/** reloads every configured provider's channel list and guide that is missing, changed or older than 12 hours. */
	public void refreshAllGuides() {
		int startGeneration = generation;
		long now = System.currentTimeMillis();
		ArrayList stale = new ArrayList();
		for (SourceConfig p : (List<SourceConfig>) providers) {
			if (ProviderStore.isProviderConfigured(p.prefs)) {
				boolean channelsReloaded = false;
				if (p.channels.isEmpty() || !p.configKey().equals(p.label)
					|| now - p.lastRefresh > 12 * 3600_000L) {
					if (!fetchChannels(p)) {
						// If the channel update fails, this provider's guide is skipped as well.
						continue;
					}
					channelsReloaded = true;
				}
				EpgGuide index = p.index;
				if (channelsReloaded || !p.epgKey().equals(index.source)
					|| now - index.updatedAt > 12 * 3600_000L) {
					stale.add(p);
				}
			}
		}
		// All guides are loaded after all channel lists, and the generation is checked before each
		// one so a reset stops the loop.
		for (SourceConfig p : (ArrayList<SourceConfig>) stale) {
			if (startGeneration != generation) {
				return;
			}
			loadGuide(p);
		}
	}

	/** looks keys up in the current snapshot, skipping unknown ones. */
	public ArrayList resolveChannels(Iterable sortKeys) {
		ArrayList resolved = new ArrayList();
		// Reads the field once, so every lookup uses the same snapshot even if a rebuild swaps it
		// during the loop.
		HashMap snapshot = channelsById;
		for (String sortKey : (Iterable<String>) sortKeys) {
			ChannelInfo ci = (ChannelInfo) snapshot.get(sortKey);
			if (ci != null) {
				resolved.add(ci);
			}
		}
		return resolved;
	}

	/** the first call queues the full load, later calls queue a RefreshTask. */
	public void refreshAsync() {
		if (refreshPending) {
			executor.execute(new RefreshTask(this, 0));
			return;
		}
		refreshPending = true;
		int startGeneration = generation;
		// The full load task gets the current generation, so its results are dropped after a
		// reset.
		executor.execute(new app.ui.ActionRunnable(startGeneration, 3, this));
	}

	public void postStatus(String text, boolean error) {
		postUi(new SettingAction(text, error));
	}

	/** bumps the generation, resets every piece of derived state and starts a fresh load. running background tasks drop their results once the generation no longer matches. */
	public void resetAndRefresh() {
		// The generation is bumped before anything is cleared, so work already running sees the
		// mismatch and does not write into the fresh state.
		generation++;
		reloadProviders();
		// The Xtream catalog keeps its own generation and caches, which are reset here in the same
		// step.
		XtreamCatalog.generation++;
		XtreamCatalog.pendingListeners.clear();
		XtreamCatalog.lastUpdate = System.currentTimeMillis();
		XtreamCatalog.cachedGroups.clear();
		XtreamCatalog.cacheKeys.clear();
		XtreamCatalog.cachedResults.clear();
		XtreamCatalog.lastGroups.clear();
		allChannels = Collections.emptyList();
		groups = new LinkedHashMap();
		channelsById = new HashMap();
		guide = new EpgGuide();
		refreshPending = false; /** lets refreshAsync queue a full load again. */
		refreshAsync();
	}

	public String providerPrefix(SourceConfig source) {
		// Status text carries the provider name only in merged mode. Otherwise the prefix is
		// empty.
		return multiProvider ? ProviderStore.getProviderName(context, source.sourceKey) + ": " : "";
	}

	/** toggles a favorite and returns whether it was added. */
	public boolean toggleFavorite(String sortKey) {
		boolean added;
		if (favorites.contains(sortKey)) {
			favorites.remove(sortKey);
			added = false;
		} else {
			favorites.add(sortKey);
			added = true;
		}
		/** written per provider, each with its own keys. */
		String provider = ProviderStore.getProviderId(sortKey);
		ArrayList part = new ArrayList();
		for (String s : (AbstractCollection<String>) favorites) {
			if (ProviderStore.getProviderId(s).equals(provider)) {
				part.add(s);
			}
		}
		SharedPreferences providerPrefs = ProviderStore.getProviderPrefs(context, provider);
		SharedPreferences.Editor ed = providerPrefs.edit();
		StringBuilder csv = new StringBuilder();
		for (Iterator it = part.iterator(); it.hasNext();) {
			csv.append((String) it.next());
			if (it.hasNext()) {
				csv.append("\n");
			}
		}
		ed.putString("favs", csv.toString()).apply();
		return added;
	}
}
