/*
 * The periodic and manual entry points both start an UpdateWorker thread. openUrl,
 * fetchLatestRelease and the version parsers are the pieces needed to read the release JSON and
 * compare version numbers. The static checking flag guards against overlapping checks and
 * downloads, and one toast and one install receiver are kept for the whole process.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.compat.NotificationChannelHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Checks a GitHub releases endpoint for a newer version, registers the
 *  install-status receiver, and shows update messages. Background checks
 *  run at most every six hours. */
public abstract class UpdateManager {

    /**
     * Six hours is 21,600,000 ms.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;

    /**
     * Declared volatile so a write from one thread is seen by others; it is set here and by
     * UpdateDialogListener before their worker threads start.
     */
    public static volatile boolean checking;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static UpdateInstallReceiver installReceiver;
    /**
     * The last toast shown, kept so the next message or dialog can cancel it first.
     */
    public static Toast toast;

    // ---------- Update check ----------
    //
    // Configuration (string resources):
    //   update_url    — GitHub Releases API endpoint
    //   update_asset  — file name of the asset attached to each release

    /** Background check: skipped while a check is running, when no
     *  update_url is configured, or within six hours of the last check. */
    public static void checkForUpdates(Activity act) {
        if (checking || getStringResource(act, "update_url").isEmpty()) return;
        // A missing last_check reads as 0, so the first check always runs; this method only reads
        // the value.
        long lastCheck = act.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getLong("last_check", 0);
        // Example: a check five hours ago gives 18,000,000 ms, which is under the interval, so
        // nothing happens.
        if (System.currentTimeMillis() - lastCheck < UPDATE_CHECK_INTERVAL_MS) {
            return;
        }
        startUpdateCheck(act, false);
    }

    /** Runs the check on a worker thread; a manual check announces
     *  itself with a toast. */
    public static void startUpdateCheck(Activity act, boolean manual) {
        if (checking) return;
        String url = getStringResource(act, "update_url");
        String asset = getStringResource(act, "update_asset");
        if (url.isEmpty()) {
            return;
        }
        // Set before the thread starts, so a second call arriving meanwhile returns at the guard
        // above.
        checking = true;
        if (manual) showToast(act, "Checking for updates…");
        new Thread(new UpdateWorker(url, asset, act, manual), "update-check").start();
    }

    /** GETs url, following redirects; throws on HTTP errors. */
    public static HttpURLConnection openUrl(String url, String accept) throws IOException {
        final int CONNECT_TIMEOUT_MS = 15000;
        final int READ_TIMEOUT_MS = 30000;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "tv-app-update-check");
        if (accept != null) conn.setRequestProperty("Accept", accept);
        // getResponseCode sends the request. Codes of 400 and up disconnect and throw; anything
        // lower returns an open connection that the caller must disconnect.
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    /** This build's own version name, or "" when unavailable. */
    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Fetches the release at url and picks the asset named assetName. */
    public static ReleaseInfo fetchLatestRelease(
            String url, String assetName) throws IOException, JSONException {
        HttpURLConnection conn = openUrl(url, "application/vnd.github+json");
        String body;
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            body = buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }

        JSONObject json = new JSONObject(body);
        ReleaseInfo info = new ReleaseInfo();
        info.tag = json.optString("tag_name", "");
        // Release notes = the body's first paragraph, markdown stripped
        // and capped at 500 characters.
        String raw = json.optString("body", "").replace("\r", "").trim();
        // para > 0 cuts at the first blank line; the trim above means the body cannot start with
        // one.
        int para = raw.indexOf("\n\n");
        if (para > 0) raw = raw.substring(0, para);
        raw = raw.replace("**", "").replace("`", "")
                .replaceAll("(?m)^#+\\s*", "").trim();
        // Longer notes keep 497 characters plus an ellipsis, so notes never exceed 498 characters.
        if (raw.length() > 500) raw = raw.substring(0, 497).trim() + "…";
        info.notes = raw;
        JSONArray assets = json.optJSONArray("assets");
        if (assets != null) {
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                // Every asset is checked, and a later match overwrites an earlier one; with no
                // match, downloadUrl stays null and size stays 0.
                if (assetName.equals(a.optString("name"))) {
                    info.downloadUrl = a.optString("browser_download_url", null);
                    info.size = a.optLong("size", 0);
                }
            }
        }
        return info;
    }

    /** Registers the install-status receiver once. */
    public static void registerInstallReceiver(Context ctx) {
        if (installReceiver != null) return;
        installReceiver = new UpdateInstallReceiver();
        // The action is the package name plus .UPDATE_STATUS, so the install session's status
        // intent must use the same action to reach the receiver.
        IntentFilter filter = new IntentFilter(ctx.getPackageName() + ".UPDATE_STATUS");
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            NotificationChannelHelper.registerReceiver(ctx, installReceiver, filter);
        } else {
            ctx.registerReceiver(installReceiver, filter);
        }
    }

    // ---------- Version helpers ----------

    /** The numeric part of a version string, so tags like "v1.4" or
     *  "manual-v1.4" both parse as "1.4". */
    public static String extractVersion(String s) {
        // With no digits the input is returned as is; for example, beta stays beta.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\\d+(?:\\.\\d+)*").matcher(s == null ? "" : s);
        return m.find() ? m.group() : String.valueOf(s);
    }

    /** The dot-separated segments of the first version number in a
     *  string, as ints: "1.5.3" → {1,5,3}, "1.4-beta" → {1,4}, "" → {}. */
    public static int[] parseVersionParts(String raw) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\\d+(?:\\.\\d+)*").matcher(raw == null ? "" : raw);
        if (!m.find()) return new int[0];
        String[] segs = m.group().split("\\.");
        int[] out = new int[segs.length];
        for (int i = 0; i < segs.length; i++) {
            // A segment too large for an int, such as 99999999999, becomes 0 instead of failing.
            try { out[i] = Integer.parseInt(segs[i]); }
            catch (NumberFormatException e) { out[i] = 0; }
        }
        return out;
    }

    // ---------- Small shared helpers ----------

    /** Reads a string resource by name; "" when it is missing. */
    public static String getStringResource(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        // getIdentifier returns 0 when no such resource exists.
        return id == 0 ? "" : ctx.getString(id);
    }

    /** Dismiss previous Toast (if any) before creating new one */
    public static void showToast(Context ctx, String text) {
        if (toast != null) {
            toast.cancel();
        }
        // Using the application context keeps the toast from holding on to the activity.
        toast = Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    public final static void showMessage(Activity act, final String msg) {
        // Shows the message in an untitled dialog, dismissing any toast.
        if (toast != null) {
            toast.cancel();
        }

        new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show();
    }

}
