/*
 * Parses an XMLTV programme guide into per-channel schedules, keeps only the channels and time
 * window asked for, and looks up the current and next programme for a channel. parse reads the XML
 * in one pass. It first maps channel ids or normalized display names to wanted keys, then collects
 * programmes under those keys. Afterwards each channel's list is sorted, deduplicated by start
 * time, given end times and clipped so entries never overlap. scheduleFor, currentAt and nextAfter
 * rely on each array being ordered by start, which findIndex searches by binary search, and save
 * writes the schedules in a versioned binary form through a temporary file.
 */
package app.ui;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EpgGuide {
    /**
     * Matches bracketed or parenthesized runs; normalizeName replaces them with a space before
     * trimming.
     */
    public static final Pattern bracketPattern = Pattern.compile("\\[[^\\]]*\\]|\\([^)]*\\)");
    /**
     * Matches a two- or three-letter lowercase tag followed by a colon or bar at the start, so it
     * only works on names already lowercased.
     */
    public static final Pattern prefixPattern = Pattern.compile("^[a-z]{2,3}\\s*[:|]\\s*");
    /**
     * Any run of characters that are neither letters nor digits, spaces included; it is deleted,
     * so the words are joined.
     */
    public static final Pattern nonAlnumPattern = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Matches one quality tag at the very end; because matching scans from the left, a name ending
     * in "fhd" loses all three letters rather than just "hd".
     */
    public static final Pattern qualitySuffixPattern = Pattern.compile("(fhd|uhd|hd|sd|4k|hevc|h265)$");
    /**
     * Channel key to its schedule; arrays built by parse are ordered by start time with no
     * overlapping entries.
     */
    public final HashMap<String, TitleKey[]> schedules;
    /**
     * When set, maps a channel's tag to a separate EpgGuide whose schedules are used instead of
     * this object's own.
     */
    public HashMap guides;
    public long updatedAt;
    public String source;

    public EpgGuide() {
        this.schedules = new HashMap<>();
        this.source = "";
    }

    /**
     * Returns the entry after the one at or before now. When now is before the first start,
     * findIndex gives -1, so the first entry is returned; past the last start it returns null. It
     * does not check whether the current entry has ended.
     */
    public final TitleKey nextAfter(ChannelInfo ch, long now) {
        TitleKey[] s = scheduleFor(ch);
        if (s == null) {
            return null;
        }
        int i = findIndex(s, now) + 1;
        if (i < s.length) {
            return s[i];
        }
        return null;
    }

    /**
     * Returns the entry that started at or before now and whose end is still ahead; in a gap
     * between programmes, or before the first one, it returns null.
     */
    public final TitleKey currentAt(ChannelInfo ch, long now) {
        TitleKey[] s = scheduleFor(ch);
        if (s == null) {
            return null;
        }
        int i = findIndex(s, now);
        if (i >= 0 && s[i].expiresAt > now) {
            return s[i];
        }
        return null;
    }

    /**
     * Picks the guide for the channel (this one, or the one under ch.tag when guides is set), then
     * looks up its schedule by sortKey and falls back to key.
     */
    public final TitleKey[] scheduleFor(ChannelInfo ch) {
        if (ch == null) {
            return null;
        }
        EpgGuide g = this.guides == null ? this : (EpgGuide) this.guides.get(ch.tag);
        if (g == null) {
            return null;
        }
        TitleKey[] s = (TitleKey[]) g.schedules.get(ch.sortKey);
        if (s == null) {
            return (TitleKey[]) g.schedules.get(ch.key);
        }
        return s;
    }

    /**
     * Caps a string at max characters by keeping max-1 and appending an ellipsis: with max 160, a
     * 200-character title becomes 159 characters plus the ellipsis. Null gives an empty string.
     */
    public static String truncate(int max, String s) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    // Index of the last entry starting at or before the given time, or -1 if none.
    public static int findIndex(TitleKey[] sched, long now) {
        int lo = 0;
        int hi = sched.length - 1;
        int idx = -1;
        // Keeps moving right past every start at or before now, so among equal starts the last one
        // wins; with starts 100, 200, 300, now 250 gives 1, now 300 gives 2 and now 50 gives -1.
        // The array must be in ascending start order.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (sched[mid].timestamp <= now) {
                idx = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return idx;
    }

    /**
     * wanted holds lowercased channel ids and "name:" plus normalized display names. Channels in
     * priorityKeys use the earlier of the two eviction times. Start and end are shifted by
     * timeOffset before being compared with the cutoff and horizon, and before being stored.
     */
    public static EpgGuide parse(BufferedInputStream in, HashSet<String> wanted, HashSet<String> priorityKeys, long evictBefore, long evictBeforePriority, long horizon, long timeOffset) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        try {
            // Relaxed parsing is requested where supported; a parser that rejects the feature is
            // used as is.
            p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (Exception e) {
        }
        p.setInput(in, null);
        // Lowercased channel id to the wanted key its programmes are filed under.
        HashMap<String, String> aliases = new HashMap<>();
        HashMap<String, ArrayList<TitleKey>> lists = new HashMap<>();
        int programmes = 0;
        try {
            int ev = p.getEventType();
            // Event codes follow XmlPullParser: 1 end of document, 2 start tag, 3 end tag, 4 text.
            while (ev != 1) {
                if (ev == 2) {
                    String tag = p.getName();
                    if ("channel".equals(tag)) {
                        String cid = p.getAttributeValue(null, "id");
                        // Ids are trimmed and lowercased so they match the wanted set whatever the
                        // feed's case; a missing id becomes the empty key.
                        String key = cid == null ? "" : cid.trim().toLowerCase(Locale.ROOT);
                        boolean wantedId = wanted.contains(key);
                        if (wantedId) {
                            aliases.put(key, key);
                        }
                        // Reads to this channel's own end tag so its children are never taken for
                        // top-level elements.
                        int depth2 = p.getDepth();
                        while (true) {
                            int ev2 = p.next();
                            if (ev2 == 1) {
                                break;
                            }
                            if (ev2 == 3 && p.getDepth() == depth2) {
                                break;
                            }
                            // Channels without a wanted id may still match by display name.
                            if (!wantedId && ev2 == 2 && "display-name".equals(p.getName()) && !aliases.containsKey(key)) {
                                // readText leaves the parser on the display-name end tag, one
                                // level deeper than the channel, so the depth test does not stop
                                // early. The first matching name wins, since containsKey then
                                // holds.
                                String dk = "name:" + normalizeName(readText(p));
                                if (wanted.contains(dk)) {
                                    aliases.put(key, dk);
                                }
                            }
                        }
                    } else if ("programme".equals(tag)) {
                        programmes++;
                        String cid2 = p.getAttributeValue(null, "channel");
                        String channelKey = null;
                        if (cid2 != null) {
                            channelKey = cid2.trim().toLowerCase(Locale.ROOT);
                            // An alias wins, and a wanted id with no channel element is kept as
                            // is. Any other id becomes null, so the programme is skipped.
                            String alias = aliases.get(channelKey);
                            if (alias != null || !wanted.contains(channelKey)) {
                                channelKey = alias;
                            }
                        }
                        long start = parseTime(p.getAttributeValue(null, "start"));
                        long stop = parseTime(p.getAttributeValue(null, "stop"));
                        // Priority channels use whichever eviction time is earlier, so they keep
                        // at least as much past schedule as the others.
                        long cutoff = (channelKey == null || !priorityKeys.contains(channelKey)) ? evictBefore : Math.min(evictBefore, evictBeforePriority);
                        // Kept only with a known channel and a parsable start, and only if it has
                        // no end or ends at or after the cutoff.
                        if (channelKey != null && start != 0 && (stop == 0 || stop + timeOffset >= cutoff)) {
                            if (start + timeOffset <= horizon) {
                                // Only direct children count, and only the first title and first
                                // desc are kept.
                                int depth3 = p.getDepth();
                                String titleText = null;
                                String desc = null;
                                while (true) {
                                    int ev3 = p.next();
                                    if (ev3 == 1 || (ev3 == 3 && p.getDepth() == depth3)) {
                                        break;
                                    }
                                    if (ev3 == 2 && p.getDepth() == depth3 + 1) {
                                        String child = p.getName();
                                        if ("title".equals(child)) {
                                            String tt = readText(p);
                                            if (titleText == null) {
                                                titleText = tt;
                                            }
                                        } else if ("desc".equals(child)) {
                                            String dc = readText(p);
                                            if (desc == null) {
                                                desc = dc;
                                            }
                                        }
                                    }
                                }
                                String title = truncate(160, titleText);
                                String desc2 = truncate(320, desc);
                                ArrayList<TitleKey> bucket = lists.get(channelKey);
                                if (bucket == null) {
                                    bucket = new ArrayList<>();
                                    lists.put(channelKey, bucket);
                                }
                                // An end of 0 stays 0 rather than being shifted, so the
                                // missing-end handling below can spot it.
                                bucket.add(new TitleKey(start + timeOffset, stop != 0 ? stop + timeOffset : 0L, title, desc2));
                                // The programme's end tag has already been consumed, so continuing
                                // skips the skip loop below, which would otherwise read past it.
                                ev = p.next();
                                continue;
                            }
                        }
                        // Skip the rest of a programme that is not kept.
                        int depth4 = p.getDepth();
                        // Reached with the parser still on the programme's start tag, so depth4 is
                        // the programme's own level.
                        while (true) {
                            int ev4 = p.next();
                            if (ev4 == 1 || (ev4 == 3 && p.getDepth() == depth4)) {
                                break;
                            }
                        }
                    }
                }
                ev = p.next();
            }
        } catch (XmlPullParserException e2) {
            // A malformed document ends parsing but keeps everything collected so far, so a partly
            // broken guide still yields schedules.
            Log.w("GlassIPTV", "guide is broken after " + programmes + " programmes of " + lists.size() + " channels, line " + p.getLineNumber());
        }
        EpgGuide g = new EpgGuide();
        for (Map.Entry<String, ArrayList<TitleKey>> entry : lists.entrySet()) {
            ArrayList<TitleKey> keepLast = entry.getValue();
            // The loop below only compares neighbours, so duplicates are dropped only where this
            // ordering leaves equal starts adjacent; the first of each run is kept.
            Collections.sort(keepLast, new app.sorting.RankComparator(11));
            ArrayList<TitleKey> dedup = new ArrayList<>(keepLast.size());
            for (int i = 0; i < keepLast.size(); i++) {
                TitleKey it = keepLast.get(i);
                if (dedup.isEmpty() || dedup.get(dedup.size() - 1).timestamp != it.timestamp) {
                    // Missing or invalid end: run until the next start, or 30 minutes.
                    if (it.expiresAt <= it.timestamp) {
                        long exp = it.timestamp + 1800000;
                        // A following entry with the same start does not count, so the 30-minute
                        // default applies then. An entry whose successor starts 20 minutes later
                        // gets exactly those 20 minutes.
                        if (i + 1 < keepLast.size() && keepLast.get(i + 1).timestamp > it.timestamp) {
                            exp = keepLast.get(i + 1).timestamp;
                        }
                        it.expiresAt = exp;
                    }
                    dedup.add(it);
                }
            }
            // Clips each end to the next start so entries never overlap: 10:00–11:00 followed by a
            // 10:30 start becomes 10:00–10:30.
            for (int i2 = 1; i2 < dedup.size(); i2++) {
                if (dedup.get(i2 - 1).expiresAt > dedup.get(i2).timestamp) {
                    dedup.get(i2 - 1).expiresAt = dedup.get(i2).timestamp;
                }
            }
            g.schedules.put(entry.getKey(), dedup.toArray(new TitleKey[0]));
        }
        return g;
    }

    /**
     * Layout: format number 1, updatedAt, source, channel count, then per channel its key and
     * entry count, and per entry start, end and two strings in modified UTF-8. Data goes to a .tmp
     * file first, so a failed write leaves the existing file as it was.
     */
    public final void save(File f) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 65536));
        try {
            out.writeInt(1);
            out.writeLong(this.updatedAt);
            out.writeUTF(this.source);
            out.writeInt(this.schedules.size());
            for (Map.Entry<String, TitleKey[]> entry : this.schedules.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                for (TitleKey e : entry.getValue()) {
                    out.writeLong(e.timestamp);
                    out.writeLong(e.expiresAt);
                    out.writeUTF(e.rawTitle);
                    out.writeUTF(e.subtitle);
                }
            }
        } catch (Throwable th) {
            // On failure the stream is still closed, a close error is attached as suppressed, and
            // the original error is rethrown.
            try {
                out.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        out.close();
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    // Converts an XMLTV time (yyyyMMddHHmm[ss] [+-hhmm]) to epoch milliseconds, or 0 if invalid.
    public static long parseTime(String s) {
        int tzStart;
        if (s == null) {
            return 0L;
        }
        s = s.trim();
        // At least yyyyMMddHHmm is needed; shorter strings give 0.
        if (s.length() < 12) {
            return 0L;
        }
        try {
            int year = Integer.parseInt(s.substring(0, 4));
            int mon = Integer.parseInt(s.substring(4, 6));
            int day = Integer.parseInt(s.substring(6, 8));
            int hour = Integer.parseInt(s.substring(8, 10));
            int min = Integer.parseInt(s.substring(10, 12));
            int sec = 0;
            // Seconds are read only when two digits follow the minutes; otherwise the time-zone
            // part starts right after the minutes.
            if (s.length() >= 14 && Character.isDigit(s.charAt(12)) && Character.isDigit(s.charAt(13))) {
                sec = Integer.parseInt(s.substring(12, 14));
                tzStart = 14;
            } else {
                tzStart = 12;
            }
            // Days since the epoch from the civil date.
            int a = year - (mon <= 2 ? 1 : 0);
            // Counts years from March in 400-year eras, so February falls at the end of each year;
            // subtracting 399 first makes the division floor for negative years.
            long era = (a >= 0 ? a : a - 399) / 400;
            long yoe = a - (400 * era);
            // Day within the March-based year: for January (mon 1), ((1+9)*153+2)/5 = 306, so
            // January 1 is day 306.
            long doy = ((((mon + (mon > 2 ? -3 : 9)) * 153) + 2) / 5) + (day - 1);
            long doe = (((((365 * yoe) + (yoe / 4)) - (yoe / 100)) + doy) + (146097 * era)) - 719468;
            long ms = ((((((doe * 24) + hour) * 60) + min) * 60) + sec) * 1000;
            String tz = s.substring(tzStart).trim();
            // A +hhmm or -hhmm offset turns local time into UTC: +0130 gives offMin 90, so
            // 5,400,000 ms are subtracted. Anything else is taken as UTC.
            if (tz.length() >= 5 && (tz.charAt(0) == '+' || tz.charAt(0) == '-')) {
                int sign = tz.charAt(0) == '-' ? -1 : 1;
                int offMin = (Integer.parseInt(tz.substring(1, 3)) * 60) + Integer.parseInt(tz.substring(3, 5));
                ms -= sign * offMin * 60000L;
            }
            return ms;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Called on a start tag. It joins all text inside, nested elements included, stops on that
     * element's end tag at the same depth, and returns the text trimmed.
     */
    public static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        StringBuilder sb = new StringBuilder();
        while (true) {
            int ev = p.next();
            if (ev != 4) {
                if (ev == 1) {
                    break;
                }
                if (ev == 3 && p.getDepth() == depth) {
                    break;
                }
            } else {
                sb.append(p.getText());
            }
        }
        return sb.toString().trim();
    }

    /**
     * Lowercases, then drops bracketed parts, a short leading tag, every non-alphanumeric
     * character and one trailing quality tag: "US: News 24 FHD [x]" becomes "news24". parse
     * compares this with the "name:" keys in wanted.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        String s = name.toLowerCase(Locale.ROOT);
        return qualitySuffixPattern.matcher(nonAlnumPattern.matcher(prefixPattern.matcher(bracketPattern.matcher(s).replaceAll(" ").trim()).replaceAll("")).replaceAll("")).replaceAll("");
    }
}
