/*
 * Stores the user's saved searches in app preferences as a JSON array, and matches search text
 * against programme guides and catalog items. markSeen records each matching item's key in a saved
 * search's tag set and reports only keys it has not seen before. checkNewResults merges those
 * updated states into the stored list, then hands a capped batch of results per query to a
 * ResultsAppender. searchPrograms runs one-off guide searches, and showToast keeps at most one
 * toast on screen.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.sorting.RankComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SearchIndex {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single worker thread, so saved-search checks submitted here run one at a time, in the
     * order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new LoaderThreadFactory(1));
    /**
     * PlayerTicker sets this before it queues a saved-search check, and checkNewResults clears it
     * at its start, so a second check is not queued while one is still pending.
     */
    public static boolean searchesChecked;
    /**
     * The last toast shown, kept so the next showToast call can cancel it first.
     */
    public static Toast toast;

    /**
     * Merges the in-memory states in arrayList into whatever is stored now, saves the result, then
     * delivers results from arrayList2. Storage is read again first, so a search deleted while the
     * check ran stays deleted: its updated state finds no stored entry to merge into.
     */
    public static void checkNewResults(Context context, ArrayList arrayList, ArrayList arrayList2, ResultsAppender resultsAppender) {
        searchesChecked = false;
        ArrayList arrayListLoadSavedSearches = loadSavedSearches(context);
        Iterator it = arrayListLoadSavedSearches.iterator();
        while (it.hasNext()) {
            ProviderState providerState = (ProviderState) it.next();
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                ProviderState providerState2 = (ProviderState) it2.next();
                // Queries are compared after normalizeForSearch, so spellings that normalize alike
                // merge into one entry. Seen keys are merged, each flag can only go from false to true
                // here, and the later timestamp wins.
                if (XtreamCatalog.normalizeForSearch(providerState.query).equals(XtreamCatalog.normalizeForSearch(providerState2.query))) {
                    providerState.seenKeys.addAll(providerState2.seenKeys);
                    if (providerState2.moviesChecked) {
                        providerState.moviesChecked = true;
                    }
                    if (providerState2.seriesChecked) {
                        providerState.seriesChecked = true;
                    }
                    providerState.timestamp = Math.max(providerState.timestamp, providerState2.timestamp);
                }
            }
        }
        saveSavedSearches(context, arrayListLoadSavedSearches);
        // When there are no new results, nothing is appended, but the merged state has already
        // been saved.
        if (arrayList2.isEmpty()) {
            return;
        }
        // Groups results by query. LinkedHashMap keeps the queries in the order their first result
        // appears.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it3 = arrayList2.iterator();
        while (it3.hasNext()) {
            SearchResult searchResult = (SearchResult) it3.next();
            List arrayList3 = (List) linkedHashMap.get(searchResult.query);
            if (arrayList3 == null) {
                arrayList3 = new ArrayList();
                linkedHashMap.put(searchResult.query, arrayList3);
            }
            arrayList3.add(searchResult);
        }
        ArrayList arrayList4 = new ArrayList();
        // The cap per query is at least 3. One query gets 12, two get 6 each, and five get 12/5 =
        // 2, raised to 3, so the total passes 12 once more than four queries have results.
        int iMax = Math.max(3, 12 / linkedHashMap.size());
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            List list = (List) entry.getValue();
            if (list.size() > iMax) {
                list = list.subList(0, iMax);
            }
            arrayList4.addAll(list);
        }
        resultsAppender.onResults(arrayList4);
    }

    /**
     * Finds guide entries on every channel whose text contains every word of str and that overlap
     * the window from j to j2. It returns at most i of them, ranked by RankComparator(16),
     * and each result carries the raw str rather than the normalized form.
     */
    public static ArrayList searchPrograms(ChannelRepository appState, String str, long j, long j2, int i) {
        String strNormalizeForSearch = XtreamCatalog.normalizeForSearch(str);
        // A query that normalizes to nothing gives no words and returns an empty list at once.
        String[] strArrSplit = strNormalizeForSearch.isEmpty() ? new String[0] : strNormalizeForSearch.split(" ");
        ArrayList arrayList = new ArrayList();
        if (strArrSplit.length == 0) {
            return arrayList;
        }
        for (ChannelInfo channelInfo : (List<ChannelInfo>) appState.allChannels) {
            TitleKey[] titleKeyArrScheduleFor = appState.guide.scheduleFor(channelInfo);
            if (titleKeyArrScheduleFor != null) {
                // Starts at the index EpgGuide.findIndex gives for j, clamped to 0 when that is
                // negative. The early break below relies on the schedule being in start-time
                // order.
                for (int iMax = Math.max(0, EpgGuide.findIndex(titleKeyArrScheduleFor, j)); iMax < titleKeyArrScheduleFor.length; iMax++) {
                    TitleKey titleKey = titleKeyArrScheduleFor[iMax];
                    if (titleKey.timestamp >= j2) {
                        break;
                    }
                    // Entries that ended at or before j are skipped. An entry with timestamp 100
                    // and expiresAt 200 is kept for j = 150.
                    if (titleKey.expiresAt > j && containsAllWords(titleKey.getKey(), strArrSplit)) {
                        arrayList.add(new SearchResult(str, channelInfo, titleKey));
                    }
                }
            }
        }
        Collections.sort(arrayList, new RankComparator(16));
        // The trimmed sublist is copied into a new ArrayList, so the caller does not get a view of
        // the full list.
        return arrayList.size() > i ? new ArrayList(arrayList.subList(0, i)) : arrayList;
    }

    /**
     * Parses the stored array into ProviderState objects, with the query read from key
     * "q". The flags default to false and the timestamp to 0. Any parse failure, including an
     * entry without "q", stops reading and returns the entries read so far.
     */
    public static ArrayList loadSavedSearches(Context context) {
        ArrayList arrayList = new ArrayList();
        try {
            JSONArray jSONArray = new JSONArray(ProviderStore.getAppPrefs(context).getString("saved_searches", "[]"));
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                ProviderState providerState = new ProviderState();
                providerState.query = jSONObject.getString("q");
                providerState.moviesChecked = jSONObject.optBoolean("bm");
                providerState.seriesChecked = jSONObject.optBoolean("bs");
                providerState.timestamp = jSONObject.optLong("lt");
                JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("seen");
                for (int i2 = 0; jSONArrayOptJSONArray != null && i2 < jSONArrayOptJSONArray.length(); i2++) {
                    providerState.seenKeys.add(jSONArrayOptJSONArray.getString(i2));
                }
                arrayList.add(providerState);
            }
        } catch (Exception unused) {
        }
        return arrayList;
    }

    /**
     * A plain substring test for each word, so "news" also matches "newsroom". An empty word array
     * never matches.
     */
    public static boolean containsAllWords(String str, String[] strArr) {
        if (strArr.length == 0) {
            return false;
        }
        for (String str2 : strArr) {
            if (!str.contains(str2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns only the query text of each stored search, in stored order.
     */
    public static ArrayList loadSearchQueries(Context context) {
        ArrayList arrayList = new ArrayList();
        Iterator it = loadSavedSearches(context).iterator();
        while (it.hasNext()) {
            arrayList.add(((ProviderState) it.next()).query);
        }
        return arrayList;
    }

    /**
     * Cancels the previous toast before showing a long one, so quick messages replace each other
     * instead of queuing. Using the application context keeps the toast from holding an activity.
     */
    public static void showToast(Context context, String str) {
        Toast toast2 = toast;
        if (toast2 != null) {
            toast2.cancel();
        }
        Toast toastMakeText = Toast.makeText(context.getApplicationContext(), str, 1);
        toast = toastMakeText;
        toastMakeText.show();
    }

    /**
     * For each saved search, finds the matching items in channelList and adds their keys to its
     * seen keys. series picks the flag that gates reporting, seriesChecked or moviesChecked. While
     * that flag is still false, keys are only recorded. The flag is then set, so the first pass
     * fills the seen set and later passes report only new keys. A null or empty channelList
     * changes nothing.
     */
    public static void markSeen(ArrayList arrayList, ChannelList channelList, boolean series, ArrayList arrayList2) {
        if (channelList == null || channelList.channels.isEmpty()) {
            return;
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ProviderState providerState = (ProviderState) it.next();
            boolean report = series ? providerState.seriesChecked : providerState.moviesChecked;
            ArrayList arrayListSearchItems = XtreamCatalog.searchItems(channelList, providerState.query);
            int i = 0;
            while (true) {
                if (i >= arrayListSearchItems.size()) {
                    break;
                }
                MediaItem mediaItem = (MediaItem) arrayListSearchItems.get(i);
                // Set.add returns true only for a new key. It is evaluated before the flag, so
                // keys are recorded even when they are not reported.
                if (providerState.seenKeys.add(mediaItem.getKey()) && report) {
                    arrayList2.add(new SearchResult(providerState.query, mediaItem));
                }
                i++;
            }
            if (series) {
                providerState.seriesChecked = true;
            } else {
                providerState.moviesChecked = true;
            }
        }
    }

    /**
     * Writes the list in the same shape loadSavedSearches reads. If building the JSON throws, it
     * returns without writing, and the stored value stays as it was.
     */
    public static void saveSavedSearches(Context context, ArrayList arrayList) {
        JSONArray jSONArray = new JSONArray();
        try {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ProviderState providerState = (ProviderState) it.next();
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("q", providerState.query);
                jSONObject.put("bm", providerState.moviesChecked);
                jSONObject.put("bs", providerState.seriesChecked);
                jSONObject.put("lt", providerState.timestamp);
                jSONObject.put("seen", new JSONArray(providerState.seenKeys));
                jSONArray.put(jSONObject);
            }
        } catch (Exception unused) {
            return;
        }
        ProviderStore.getAppPrefs(context).edit().putString("saved_searches", jSONArray.toString()).apply();
    }
}
