package com.kj.glassiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ui.AccountManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Job 30: the iPad and phone server on port 8091, run from the player's "iPad & phone" menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = RealSleepClock.class)
public class IpadJobsTest {
    /**
     * The port is fixed, so serverUp() can probe it directly and only one server can run on the
     * host at a time.
     */
    private static final String SERVER = "http://127.0.0.1:8091";
    /**
     * One background thread stands in for the phone, so requests never block the main looper that
     * has to serve them. It is shut down after all tests have run.
     */
    private static final ExecutorService PHONE = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void servers() throws Exception {
        // Starts the provider server at StandIn.BASE, which the xtream preferences below point the
        // player at.
        StandIn.start();
    }

    @AfterClass
    public static void done() {
        PHONE.shutdownNow();
    }

    @Test
    public void phonePairsBrowsesAndWatchesLiveWhileTheTvYields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears any PIN left in the static field by an earlier test, so the menu has to make a
        // fresh one.
        AccountManager.pin = null;
        app.getSharedPreferences("iptv", 0).edit().putString("type", "xtream").putString("server", StandIn.BASE)
                .putString("user", "demo").putString("pass", "demo").putString("format", "ts").commit();
        app.getSharedPreferences("app", 0).edit().putBoolean("intro", false).commit();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity tv = controller.get();
        // Playback must have started before the menu is used. The remoteListener check waits until
        // AccountManager has been wired to this activity's retryTask.
        idleUntil(() -> tv.player != null && tv.started && AccountManager.remoteListener == tv.retryTask);

        // ☰ → iPad & phone → Turn on starts the foreground service, which serves on 8091.
        tv.showIpadMenu();
        // click() idles the main looper after the click, so the preference write below is done by
        // the time it is read.
        click(tv, "Turn on");
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("ipad_on", false));
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric only records the start intent, so the service is built from it by hand and
        // given its start command. This is what opens the port.
        ServiceController<IpadService> service = Robolectric.buildService(IpadService.class, start).create().startCommand(0, 1);
        idleUntil(IpadJobsTest::serverUp);

        // The menu now shows the PIN; a wrong one counts, the right one gives a token.
        tv.showIpadMenu();
        // Keeps the first run of digits in the row's text. For example, "PIN: 482 913" becomes
        // "482 913", so the first run is "482". The test relies on the PIN being shown as one
        // unbroken run.
        String pin = row(tv, "PIN:").getText().toString().replaceAll("\\D+", " ").trim().split(" ")[0];
        // Picks a code that cannot equal the real PIN: "111111" when the PIN happens to be
        // "000000", otherwise "000000".
        assertEquals(403, call("/api/pair?pin=" + (pin.equals("000000") ? "111111" : "000000"), null)[0]);
        assertEquals(1, AccountManager.pinFailures);
        // A request without a token is refused before the channel list is reached.
        assertEquals(401, call("/api/channels", null)[0]);
        Object[] paired = call("/api/pair?pin=" + pin, null);
        assertEquals(200, paired[0]);
        String token = new JSONObject((String) paired[1]).getString("token");
        // The token is stored in the "ipad_tokens" string set in preferences, not only in memory.
        assertTrue(app.getSharedPreferences("app", 0).getStringSet("ipad_tokens", null).contains(token));

        // Channel list with the guide, one channel's schedule, a favourite, the movie catalog.
        JSONArray channels = new JSONObject((String) call("/api/channels", token)[1]).getJSONArray("channels");
        // Ten is the channel count of the playlist that StandIn serves. The first entry must carry
        // guide data in "now".
        assertEquals(10, channels.length());
        assertTrue(channels.getJSONObject(0).has("now"));
        String second = channels.getJSONObject(1).getString("id");
        // The id is URL-encoded because it is passed back in a query string.
        assertTrue(new JSONObject((String) call("/api/channel?id=" + enc(second), token)[1]).getJSONArray("list").length() > 0);
        assertTrue(new JSONObject((String) call("/api/favorite?id=" + enc(second), token)[1]).getBoolean("fav"));
        // Marking a favourite from the phone changes the TV's own channelStore.
        assertTrue(tv.channelStore.favorites.contains(second));
        assertTrue(new JSONObject((String) call("/api/catalog?type=movie", token)[1]).getJSONArray("groups").length() > 0);

        // Live: the playlist lists segments cut from the provider's TS; the TV gives up its connection.
        JSONObject live = new JSONObject((String) call("/api/live?id=" + enc(second), token)[1]);
        // The playlist address comes from the /api/live response and is fetched with the token
        // argument null, so no token parameter is appended to it.
        String playlist = (String) call(live.getString("playlist"), null)[1];
        // The playlist text is the assertion message, so a failure prints it. Both 0.ts and 1.ts
        // must be listed as their own lines.
        assertTrue(playlist, playlist.contains("#EXTINF") && playlist.contains("\n0.ts\n") && playlist.contains("\n1.ts\n"));
        // A segment's address is the playlist's address with the file name swapped.
        Object[] segment = call(live.getString("playlist").replace("index.m3u8", "0.ts"), null);
        byte[] ts = (byte[]) segment[2];
        assertEquals(200, segment[0]);
        // Every segment is made of whole 188-byte transport stream packets. It must hold more than
        // one packet and start with the 0x47 sync byte.
        assertTrue(ts.length > 188 && ts.length % 188 == 0 && ts[0] == 0x47);
        // The TV gives up its own player once the phone streams. The banner confirms this and the
        // player is released to null.
        idleUntil(() -> tv.errorBanner.getText().toString().startsWith("Watching on the iPad"));
        assertNull(tv.player);

        // Forget paired devices, then Turn off stops the service and closes the port.
        tv.showIpadMenu();
        click(tv, "Forget paired devices");
        // Forgetting the devices makes the token that was valid earlier return 401.
        assertEquals(401, call("/api/channels", token)[0]);
        tv.showIpadMenu();
        click(tv, "Turn off");
        assertFalse(app.getSharedPreferences("app", 0).getBoolean("ipad_on", true));
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // Destroying the service clears the static AccountManager.instance.
        assertNull(AccountManager.instance);
        // The port may close a little after destroy(), so this polls until a connect fails.
        idleUntil(() -> !serverUp());
        controller.pause().stop().destroy();
    }

    /**
     * Finds the first direct child of menuContainer whose text starts with prefix. Failing with an
     * AssertionError names the missing row instead of causing a NullPointerException later.
     */
    private static TextView row(PlayerActivity tv, String prefix) {
        for (int i = 0; i < tv.menuContainer.getChildCount(); i++) {
            View v = tv.menuContainer.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        }
        throw new AssertionError("no menu row " + prefix);
    }

    private static void click(PlayerActivity tv, String prefix) {
        row(tv, prefix).performClick();
        // Runs whatever the click posted to the main looper before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Counts the server as up if a plain TCP connect succeeds; any exception means it is down.
     */
    private static boolean serverUp() {
        try (Socket s = new Socket("127.0.0.1", 8091)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A phone's GET, made on another thread while the main looper runs: {status, text, bytes}. */
    private static Object[] call(String path, String token) throws Exception {
        Callable<Object[]> get = () -> {
            // Adds the token with "&" when the path already has a query and with "?" otherwise.
            // For example, "/api/channel?id=x" becomes "/api/channel?id=x&token=t".
            String url = SERVER + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "token=" + token);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            // HttpURLConnection throws from getInputStream() for statuses of 400 and above, so
            // those bodies are read from the error stream instead.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // Returns the same body twice: as UTF-8 text for JSON and playlists, and as raw
                // bytes for TS segments.
                return new Object[] {code, out.toString(StandardCharsets.UTF_8), out.toByteArray()};
            }
        };
        Future<Object[]> f = PHONE.submit(get);
        // The main looper has to keep running while the request is in flight. The Future is only
        // read once it is done, so get() returns at once or rethrows the request's failure.
        idleUntil(f::isDone);
        return f.get();
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Tries up to 600 times. Each round advances the main looper's clock by 50 ms and sleeps
        // 50 ms of real time, so the other threads can make progress. The limit gives about 30 s
        // of each.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a condition that never came true
        // fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
