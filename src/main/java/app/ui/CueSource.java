/*
 * Holds one of several payloads in untyped fields chosen by kind, and each method assumes the kind
 * that uses it. Kind 3 is built from a cue tree with style, region and image maps, and serves
 * timed cues through the m0.d_2 methods. B and t expose its sorted event times, h finds a position
 * among them, and n assembles bitmap and text cues for one instant. Kind 2 holds a font request's
 * authority, package, query and certificate lists and prints them in toString. Every kind except 1
 * keeps a HashMap in encodedImages, which lookup and getLong read as strings.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Fields are reused per kind. In kind 2, cueTree, timestamps and tagMap hold strings and
 * encodedImages holds the certificate lists. In kind 3, they hold the tree, the time array, the
 * styles and the image map, and fallbackText holds the regions.
 */
public final class CueSource implements m0.d_2 {
    public final int kind;
    public Object cueTree;
    public Object encodedImages;
    public Object fallbackText;
    public Object tagMap;
    public Object timestamps;

    public CueSource(int kind) {
        this.kind = kind;
        // Kind 1 leaves every field null; any other kind passed here starts with an empty
        // fallbackText and an empty HashMap for lookup.
        switch (kind) {
            case 1:
                return;
            default:
                this.fallbackText = "";
                this.encodedImages = new HashMap();
                return;
        }
    }

    public CueSource(String authority, String providerPackage, String query, List certificates) {
        this.kind = 2;
        this.cueTree = authority;
        this.timestamps = providerPackage;
        this.tagMap = query;
        // A null certificate list aborts construction with NullPointerException.
        if (certificates == null) {
            throw new NullPointerException();
        }
        this.encodedImages = certificates;
        // For example, authority "a", package "b" and query "c" give "a-b-c".
        this.fallbackText = new StringBuilder(authority).append("-").append(providerPackage).append("-").append(query).toString();
    }

    @Override // m0.d_2
    public final int B() {
        // Number of distinct event times; this is valid only for kind 3, where timestamps is a
        // long array.
        return ((long[]) this.timestamps).length;
    }

    public final long getLong(String key) {
        try {
            // Parses through double, so "12.9" yields 12 because the cast truncates toward zero.
            // An absent key gives "" from lookup, which fails to parse, so the result is 0.
            return (long) Double.parseDouble(lookup(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override // m0.d_2
    public final int h(long time) {
        long[] times = (long[]) this.timestamps;
        // The index is that of the first time after time (times holds no duplicates); when it is
        // at or past the end of times, there is no position to return, and -1 is reported instead.
        int found = java.util.Arrays.binarySearch(times, time);
        int index = found < 0 ? ~found : found + 1;
        if (index >= times.length) {
            return -1;
        }
        return index;
    }

    @Override // m0.d_2
    public final List n(long time) {
        s0.c_2 root = (s0.c_2) this.cueTree;
        // These getClass calls throw NullPointerException right away if the value is null, before
        // any work is done.
        root.getClass();
        ArrayList imageCues = new ArrayList();
        // imageCues is read back below as Pairs: the first element keys the fallbackText map and
        // the second keys encodedImages.
        root.g(time, root.h, imageCues);
        TreeMap textCues = new TreeMap();
        // textCues is a TreeMap, so text cues are added in key order, after all image cues.
        root.i(time, false, root.h, textCues);
        Map styles = (Map) this.tagMap;
        Map regions = (Map) this.fallbackText;
        root.h(time, styles, regions, root.h, textCues);
        ArrayList cues = new ArrayList();
        Iterator it = imageCues.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            String encoded = (String) ((Map) this.encodedImages).get(pair.second);
            if (encoded == null) {
                // No encoded image for this cue
                continue;
            }
            // Flag 0 is Base64's default mode; the decoded bytes become the Bitmap of an
            // image-only cue.
            byte[] decoded = Base64.decode(encoded, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            s0.f_2 style = (s0.f_2) regions.get(pair.first);
            style.getClass();
            u.b_2 build = new u.b_2(null, null, null, bitmap, style.c, 0, style.e, style.b, 0, Integer.MIN_VALUE, -3.4028235E38f, style.f, style.g, false, -16777216, style.j, 0.0f);
            cues.add(build);
        }
        for (Map.Entry entry : (Set<Map.Entry>) textCues.entrySet()) {
            s0.f_2 style2 = (s0.f_2) regions.get(entry.getKey());
            style2.getClass();
            u.a_2 info = (u.a_2) entry.getValue();
            CharSequence charSequence = info.a;
            charSequence.getClass();
            SpannableStringBuilder text = (SpannableStringBuilder) charSequence;
            // Strip the marker spans together with the text they cover
            for (s0.a_2 span : text.getSpans(0, text.length(), s0.a_2.class)) {
                text.replace(text.getSpanStart(span), text.getSpanEnd(span), "");
            }
            // Collapse runs of spaces into a single space
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == ' ') {
                    int end;
                    int start = end = index + 1;
                    // For "a   b", index 1 finds end 4 and extra 2, and deleting the two extra
                    // spaces leaves "a b".
                    for (; end < text.length() && text.charAt(end) == ' '; end++) {}
                    int extra = end - start;
                    if (extra > 0) {
                        text.delete(index, extra + index);
                    }
                }
            }
            // After collapsing runs, at most one leading space can remain, so one delete is
            // enough.
            if (text.length() > 0 && text.charAt(0) == ' ') {
                text.delete(0, 1);
            }
            // Drop spaces that follow a line break
            for (int index = 0; index < text.length() - 1; index++) {
                if (text.charAt(index) == '\n') {
                    int next = index + 1;
                    if (text.charAt(next) == ' ') {
                        // Runs were already collapsed, so at most one space follows the newline,
                        // and this removes exactly that one.
                        text.delete(next, index + 2);
                    }
                }
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                text.delete(text.length() - 1, text.length());
            }
            // Drop spaces that precede a line break
            for (int index = 0; index < text.length() - 1; index++) {
                if (text.charAt(index) == ' ') {
                    int next = index + 1;
                    if (text.charAt(next) == '\n') {
                        // Removes the single space just before the newline.
                        text.delete(index, next);
                    }
                }
            }
            // The trailing space was removed first, so a final newline is now the last character
            // and is dropped here.
            if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                text.delete(text.length() - 1, text.length());
            }
            // Layout values come from the s0.f_2 stored under the same key in fallbackText;
            // info.a() then builds the cue.
            info.e = style2.c;
            info.f = style2.d;
            info.g = style2.e;
            info.h = style2.b;
            info.l = style2.f;
            info.k = style2.i;
            info.j = style2.h;
            info.p = style2.j;
            cues.add(info.a());
        }
        return cues;
    }

    public final String lookup(String key) {
        // The cast requires encodedImages to be a HashMap, which holds for every kind except 1 and
        // 2. Missing keys return an empty string rather than null.
        String value = (String) ((HashMap) this.encodedImages).get(key);
        return value != null ? value : "";
    }

    @Override // m0.d_2
    public final long t(int index) {
        // There is no bounds check; index must lie in 0..B()-1.
        return ((long[]) this.timestamps)[index];
    }

    public final String toString() {
        switch (this.kind) {
            case 2:
                StringBuilder sb = new StringBuilder();
                String authority = (String) this.cueTree;
                String providerPackage = (String) this.timestamps;
                String query = (String) this.tagMap;
                sb.append("FontRequest {mProviderAuthority: " + authority + ", mProviderPackage: " + providerPackage + ", mQuery: " + query + ", mCertificates:");
                // Each certificate list is printed as its own bracketed group of Base64 strings;
                // for example, two lists give two " [ ... ]" groups.
                for (int i = 0; i < ((List) this.encodedImages).size(); i++) {
                    sb.append(" [");
                    List list = (List) ((List) this.encodedImages).get(i);
                    for (int j = 0; j < list.size(); j++) {
                        sb.append(" \"");
                        sb.append(Base64.encodeToString((byte[]) list.get(j), 0));
                        sb.append("\"");
                    }
                    sb.append(" ]");
                }
                sb.append("}");
                sb.append("mCertificatesArray: 0");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public CueSource(s0.c_2 root, HashMap styles, HashMap regions, HashMap images) {
        this.kind = 3;
        this.cueTree = root;
        this.fallbackText = regions;
        this.encodedImages = images;
        // Styles are wrapped read-only, while regions and images are stored as given.
        this.tagMap = Collections.unmodifiableMap(styles);
        TreeSet eventTimes = new TreeSet();
        // The TreeSet handed to root.d keeps its Long values sorted and unique, so the array read
        // by B, t and h is strictly ascending.
        root.d(eventTimes, false);
        long[] times = new long[eventTimes.size()];
        int i = 0;
        for (Object eventTime : eventTimes) {
            times[i] = (Long) eventTime;
            i++;
        }
        this.timestamps = times;
    }
}
