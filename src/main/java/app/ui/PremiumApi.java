/*
 * Registers the device with a premium server and turns the server's replies into a locally stored
 * access state. activate builds the device JSON, posts it, and saves the reply through saveState.
 * accessState and trialDaysLeft later check the stored values against serverTime, a local clock
 * corrected by the time the server reports. Everything persists in the "premium"
 * SharedPreferences, and the server base URL comes from an optional string resource. post blocks
 * on network I/O, which Android does not allow on the main thread.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PremiumApi {
    
    public static final ExecutorService executor;
    
    public static final Handler mainHandler;
    
    static {
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public static boolean activate(final Context context) {
        // Recorded before the request, so a failed attempt still leaves a timestamp.
        prefs(context).edit().putLong("tried_at", System.currentTimeMillis()).apply();
        try {
            // Any failure, including an HTTP error or bad JSON, returns false and leaves the saved
            // state unchanged.
            saveState(context, post(context, "/tv/hello", buildDeviceJson(context)));
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static String randomHex(final int n) {
        final byte[] array = new byte[n];
        new SecureRandom().nextBytes(array);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            // %02x prints a byte as its unsigned value in two digits, so n bytes always give 2n
            // characters; randomHex(16) is 32 characters long.
            sb.append(String.format(Locale.ROOT, "%02x", array[i]));
        }
        return sb.toString();
    }
    
    public static JSONObject buildDeviceJson(final Context context) throws JSONException {
        final JSONObject put = new JSONObject();
        String d = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (d != null) {
            d = d.toLowerCase(Locale.ROOT);
        }
        Object s = d;
        // Uses android_id only if it is 8 to 64 lowercase hex digits. Otherwise a random own_id is
        // generated once and reused, which keeps the device id stable between calls.
        if (d == null || !d.matches("[0-9a-f]{8,64}")) {
            s = context.getApplicationContext().getSharedPreferences("premium", 0).getString("own_id", (String)null);
            if (s == null) {
                s = randomHex(16);
                context.getApplicationContext().getSharedPreferences("premium", 0).edit().putString("own_id", (String)s).apply();
            }
        }
        final JSONObject put2 = put.put("device", s);
        Object o;
        if ((o = prefs(context).getString("secret", (String)null)) == null) {
            o = randomHex(32);
            // commit writes synchronously, so the secret is stored before it is sent.
            context.getApplicationContext().getSharedPreferences("premium", 0).edit().putString("secret", (String)o).commit();
        }
        final JSONObject put3 = put2.put("secret", o);
        String string;
        try {
            string = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        catch (Exception ex) {
            string = null;
        }
        // A blank or unreadable device name falls back to Build.MODEL, and to "TV" if that is
        // null.
        if (string == null || string.trim().isEmpty()) {
            string = Build.MODEL;
        }
        return put3.put("model", string == null ? "TV" : string.trim());
    }
    
    public static long serverTime(final Context context) {
        final SharedPreferences prefs = prefs(context);
        final long currentTimeMillis = System.currentTimeMillis();
        // Estimates server time as the local clock plus the offset last saved by saveState.
        final long n = prefs.getLong("offset", 0L) + currentTimeMillis;
        final long long1 = prefs.getLong("high_water", 0L);
        long n2 = n;
        // high_water is written only when the estimate passes it by more than 60 s, which limits
        // writes. The returned value never drops below it: with high_water 1000000, an estimate of
        // 900000 returns 1000000, and 1030000 is returned but not stored.
        if (n > long1 + 60000L) {
            n2 = n;
            prefs.edit().putLong("high_water", n).apply();
        }
        return Math.max(n2, long1);
    }
    
    public static SharedPreferences prefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences("premium", 0);
    }
    
    public static JSONObject post(final Context context, final String str, final JSONObject jsonObject) throws Exception {
        final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(serverUrl(context) + str).openConnection();
        try {
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("User-Agent", "Behemoth/" + UpdateManager.getAppVersion(context));
            try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            final int responseCode = httpURLConnection.getResponseCode();
            // Error responses are still read, from the error stream, so their JSON error message
            // can be used in the exception.
            final InputStream inputStream = (responseCode < 400) ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (inputStream != null) {
                final byte[] b = new byte[4096];
                while (true) {
                    final int read = inputStream.read(b);
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(b, 0, read);
                }
                inputStream.close();
            }
            // An empty body is parsed as {}, so an error reply with no body reports "HTTP" plus
            // its code.
            final JSONObject jsonObject2 = new JSONObject((byteArrayOutputStream.size() == 0) ? "{}" : byteArrayOutputStream.toString("UTF-8"));
            if (responseCode >= 400) {
                throw new Exception(jsonObject2.optString("error", "HTTP " + responseCode));
            }
            return jsonObject2;
        }
        finally {
            // Runs on every path, including when an exception is thrown.
            httpURLConnection.disconnect();
        }
    }
    
    public static void saveState(final Context context, final JSONObject jsonObject) {
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences.Editor putLong = prefs(context).edit().putString("state", jsonObject.optString("state", "locked")).putLong("trial_ends", jsonObject.optLong("trial_ends", 0L)).putLong("premium_until", jsonObject.optLong("premium_until", 0L)).putString("plan", jsonObject.optString("plan", "")).putString("account", jsonObject.optString("account", "")).putLong("ok_at", currentTimeMillis);
        final long optLong = jsonObject.optLong("now", 0L);
        if (optLong > 0L) {
            putLong.putLong("offset", optLong - currentTimeMillis);
            // Replaces high_water with the server's now even when it is lower than the stored
            // value, so a server reply can lower the floor that serverTime enforces.
            putLong.putLong("high_water", optLong);
        }
        putLong.apply();
    }
    
    // 1: no stored state, 2: running trial, 3: premium or no server configured, 4: otherwise.
    public static int accessState(final Context context) {
        if (serverUrl(context).isEmpty()) {
            return 3;
        }
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("premium", 0);
        final String string = prefs.getString("state", "");
        final long serverTime = serverTime(context);
        // An unexpired premium_until takes priority over any state string, including trial.
        if (prefs.getLong("premium_until", 0L) > serverTime) {
            return 3;
        }
        switch (string) {
            default: {
                return 4;
            }
            case "trial": {
                boolean b;
                if (prefs.getLong("trial_ends", 0L) > serverTime) {
                    b = true;
                }
                else {
                    b = false;
                }
                // An expired trial returns 4, the same as any unknown state.
                return b ? 2 : 4;
            }
            case "": {
                return 1;
            }
        }
    }
    
    public static int trialDaysLeft(final Context context) {
        final long n = prefs(context).getLong("trial_ends", 0L) - serverTime(context);
        if (n <= 0L) {
            return 0;
        }
        // Rounds up to whole days: 1 ms left gives 1, exactly 86400000 gives 1, and 86400001 gives
        // 2.
        return (int)((n + 86399999L) / 86400000L);
    }
    
    public static String serverUrl(final Context context) {
        final int identifier = context.getResources().getIdentifier("premium_url", "string", context.getPackageName());
        // A missing resource gives an empty URL, which accessState treats as code 3.
        if (identifier == 0) {
            return "";
        }
        return context.getString(identifier);
    }
}
