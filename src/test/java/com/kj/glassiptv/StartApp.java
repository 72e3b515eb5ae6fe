package com.kj.glassiptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the Android host would, under Robolectric: the launcher intent (App, then the
 * launcher activity), then a script of remote keys and typed text. After each step it prints the
 * top activity, the dialog, the visible texts and the focused view, and saves a PNG under
 * target/run/. It does the host's part only: the window's key dispatch and D-pad focus moves, the
 * start of activities and services that the app asks for, back-stack order and due alarms.
 *
 * mvn -q test -Dtest=StartApp -Dscript="wait:5 DOWN OK text:news BACK"
 * Steps: a key name (UP DOWN LEFT RIGHT OK BACK MENU PLAY_PAUSE CHANNEL_UP CHANNEL_DOWN PAGE_UP
 * PAGE_DOWN INFO 0-9, or any KeyEvent KEYCODE_ name), LONG:key, text:abc (typed into the focused
 * field, "_" for a space), wait:seconds, alarm (fires the next set alarm), shot (screen only),
 * pref:file:key=value (a string setting, e.g. pref:app:tmdb_url=http://127.0.0.1:8480/3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = {RealSleepClock.class, StartApp.SystemInstaller.class, StartApp.TvResources.class})
public class StartApp {
    /** A TV's framework settings: windows start out of touch mode (config_defaultInTouchMode). */
    @org.robolectric.annotation.Implements(android.content.res.Resources.class)
    public static class TvResources extends org.robolectric.shadows.ShadowResources {
        @org.robolectric.annotation.RealObject
        android.content.res.Resources real;

        @org.robolectric.annotation.Implementation
        protected boolean getBoolean(int id) {
            if (id == com.android.internal.R.bool.config_defaultInTouchMode) return false;
            return org.robolectric.util.reflector.Reflector.reflector(ResourcesReflector.class, real).getBoolean(id);
        }
    }

    @org.robolectric.util.reflector.ForType(android.content.res.Resources.class)
    interface ResourcesReflector {
        @org.robolectric.util.reflector.Direct
        boolean getBoolean(int id);
    }

    /** The system's package installer: a committed session waits for the user's confirmation. */
    @org.robolectric.annotation.Implements(value = android.content.pm.PackageInstaller.Session.class, isInAndroidSdk = false)
    public static class SystemInstaller extends org.robolectric.shadows.ShadowPackageInstaller.ShadowSession {
        static android.content.IntentSender committed;

        @org.robolectric.annotation.Implementation
        @Override
        protected void commit(android.content.IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    /** Screens asked for below the top, created but not yet started: they start when they come to the top. */
    private final java.util.Set<ActivityController<? extends Activity>> unstarted = new java.util.HashSet<>();
    /** Results of finished screens, kept for their callers until these come back to the top. */
    private final java.util.Map<Activity, Object[]> results = new java.util.HashMap<>();
    private android.widget.Toast lastToast;
    private Application app;
    private int step;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File[] old = new File("target/run").listFiles();
        if (old != null) for (File f : old) f.delete(); // this run's screens only
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false); // a TV starts out of touch mode, dialogs too
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 22, 1 << 20, 1 << 20); // a device with 4 GiB free
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        for (String s : System.getProperty("script", "").trim().split("\\s+")) if (s.startsWith("pref:")) perform(s);
        open(launch, true);
        settle(3000);
        report("start");
        String script = System.getProperty("script", "");
        for (String s : script.trim().split("\\s+")) {
            if (s.isEmpty() || s.startsWith("pref:")) continue;
            if (stack.isEmpty()) { System.out.println("== the app has closed"); break; }
            perform(s);
            report(s);
        }
        for (int i = stack.size() - 1; i >= 0; i--) try { close(i); } catch (Exception e) { }
        for (ServiceController<? extends Service> s : services) try { s.destroy(); } catch (Exception e) { }
    }

    private void perform(String s) throws Exception {
        if (s.startsWith("wait:")) { settle((long) (Double.parseDouble(s.substring(5)) * 1000)); return; }
        if (s.equals("shot")) return;
        if (s.startsWith("pref:")) {
            String[] kv = s.substring(5).split("[:=]", 3);
            app.getSharedPreferences(kv[0], Context.MODE_PRIVATE).edit().putString(kv[1], kv[2]).commit();
            return;
        }
        if (s.equals("alarm")) { fireAlarm(); settle(1500); return; }
        if (s.startsWith("text:")) {
            View f = focused();
            if (f instanceof EditText) {
                EditText e = (EditText) f;
                e.getText().replace(Math.max(0, e.getSelectionStart()), Math.max(0, e.getSelectionEnd()),
                        s.substring(5).replace('_', ' '));
            } else System.out.println("== no text field has focus");
            settle(800);
            return;
        }
        boolean longPress = s.startsWith("LONG:");
        int code = keyCode(longPress ? s.substring(5) : s);
        View root = window();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        boolean handled = root.dispatchKeyEvent(down);
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the key is held: the view's long-press check runs
            KeyEvent repeat = KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS);
            handled |= root.dispatchKeyEvent(repeat);
        }
        handled |= root.dispatchKeyEvent(new KeyEvent(now, now + (longPress ? 700 : 50), KeyEvent.ACTION_UP, code, 0));
        if (!handled) hostKey(code);
        settle(1200);
    }

    /** What the window host does with a key that no view used: focus moves and Back. */
    private void hostKey(int code) {
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (dir == 0) return;
        View f = focused();
        View next = f != null ? f.focusSearch(dir) : null;
        if (next == null && f == null) {
            ArrayList<View> all = new ArrayList<>();
            window().addFocusables(all, dir);
            if (!all.isEmpty()) next = all.get(0);
        }
        if (next != null) next.requestFocus(dir);
    }

    private int keyCode(String name) {
        switch (name) {
            case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "UP": case "DOWN": case "LEFT": case "RIGHT": return KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
            case "PLAY_PAUSE": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            default:
                int c = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
                if (c == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
                return c;
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View window() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View focused() {
        View w = window();
        if (w.findFocus() == null && dialog() != null) w.restoreDefaultFocus();
        // focus given before the first layout can stay on a scrolling container; once laid out,
        // the window hands it to the first focusable child inside, as on the device
        if (w.findFocus() instanceof android.widget.ScrollView) w.findFocus().requestFocus(View.FOCUS_DOWN);
        return w.findFocus();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper in step with the clock while background threads work. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
        }
    }

    private void open(Intent intent, boolean onTop) {
        String cls = intent.getComponent().getClassName();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) close(stack.size() - 1);
            } else if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass() == c) {
                        while (stack.size() > i + 1) close(stack.size() - 1);
                        stack.get(i).newIntent(intent);
                        resumeTop();
                        return;
                    }
                }
            }
            ActivityController<? extends Activity> below = stack.isEmpty() || unstarted.contains(stack.get(stack.size() - 1)) ? null : stack.get(stack.size() - 1);
            if (below != null) below.windowFocusChanged(false).pause();
            ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent);
            if (onTop) a.setup(); else unstarted.add(a.create());
            if (below != null) below.stop();
            stack.add(a);
            if (onTop) show(a);
        } catch (ClassNotFoundException e) {
            System.out.println("== no such activity " + cls);
        }
    }

    /** Makes a screen that has just come up visible; after the first layout pass the window gives focus. */
    private void show(ActivityController<? extends Activity> a) {
        a.visible();
        View decor = a.get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        if (decor.findFocus() == null) decor.restoreDefaultFocus();
    }

    /** Brings the top screen back: started if it never was, given its pending result, resumed. */
    private void resumeTop() {
        ActivityController<? extends Activity> a = stack.get(stack.size() - 1);
        boolean first = unstarted.remove(a);
        if (first) a.start().postCreate(null); else a.restart();
        // the caller of startActivityForResult gets the result before it resumes
        Object[] r = results.remove(a.get());
        if (r != null) shadowOf(a.get()).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
        a.resume();
        if (first) show(a.topActivityResumed(true));
    }

    /** Closes the screen at i: only the top one runs, and one that never came to the top was never started. */
    private void close(int i) {
        ActivityController<? extends Activity> a = stack.remove(i);
        unstarted.remove(a);
        if (a.get().isResumed()) a.pause().stop();
        a.destroy();
    }

    /** Starts what the app asked for and closes finished screens, as the system does. */
    private void host() {
        Intent next;
        if (SystemInstaller.committed != null) {
            android.content.IntentSender status = SystemInstaller.committed;
            SystemInstaller.committed = null;
            try {
                status.sendIntent(app, 0, new Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                        android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
            } catch (android.content.IntentSender.SendIntentException e) {
                System.out.println("== the installer could not report: " + e);
            }
        }
        List<Intent> asked = new ArrayList<>();
        List<org.robolectric.shadows.ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("== outside intent: " + next);
                if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction())) {
                    System.out.println("== the user allows this app to install apps"); // in the system settings screen
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                }
                if ("android.content.pm.action.CONFIRM_INSTALL".equals(next.getAction())) {
                    System.out.println("== the user confirms: the update installs, the app's process ends and the system announces the new package");
                    while (!stack.isEmpty()) close(stack.size() - 1);
                    for (ServiceController<? extends Service> sc : services) sc.destroy();
                    services.clear();
                    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
                }
                continue;
            }
            asked.add(0, next); // Robolectric hands back the newest first
            forResults.add(0, stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult());
        }
        // the screens asked for in one go come up in the order asked, and only the last one asked for is resumed
        for (int i = 0; i < asked.size(); i++) {
            open(asked.get(i), i == asked.size() - 1);
            if (forResults.get(i) != null && forResults.get(i).requestCode >= 0) requestCodes.put(top(), forResults.get(i).requestCode);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                ServiceController<? extends Service> found = null;
                for (ServiceController<? extends Service> s : services) if (s.get().getClass() == c) found = s;
                if (found == null) { found = Robolectric.buildService(c, next).create(); services.add(found); }
                found.withIntent(next).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                System.out.println("== no such service " + next);
            }
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            for (ServiceController<? extends Service> s : new ArrayList<>(services))
                if (s.get().getClass().getName().equals(next.getComponent().getClassName())) { s.destroy(); services.remove(s); }
        }
        for (ServiceController<? extends Service> s : new ArrayList<>(services))
            if (shadowOf(s.get()).isStoppedBySelf()) { s.destroy(); services.remove(s); }
        // every finishing screen leaves the back stack, wherever it stands; its result waits for the screen below it
        boolean topClosed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity done = stack.get(i).get();
            if (!done.isFinishing()) continue;
            Integer requestCode = requestCodes.remove(done);
            if (requestCode != null && i > 0)
                results.put(stack.get(i - 1).get(), new Object[] {requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent()});
            topClosed |= i == stack.size() - 1;
            close(i);
        }
        if (topClosed && !stack.isEmpty()) resumeTop();
        // the window manager gives the top screen the window focus while no dialog covers it
        if (!stack.isEmpty() && top().hasWindowFocus() != (dialog() == null))
            stack.get(stack.size() - 1).windowFocusChanged(dialog() == null);
    }

    private void fireAlarm() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        if (alarm == null) { System.out.println("== no alarm is set"); return; }
        System.out.println("== alarm fires: " + shadowOf(alarm.operation).getSavedIntent());
        alarm.operation.send();
    }

    private void report(String what) throws Exception {
        step++;
        System.out.println("\n#" + step + " after " + what);
        if (stack.isEmpty()) return;
        Activity a = top();
        System.out.println("activity: " + a.getClass().getSimpleName());
        StringBuilder texts = new StringBuilder();
        texts(a.getWindow().getDecorView(), texts);
        System.out.println("screen: " + texts);
        Dialog d = dialog();
        if (d != null) {
            StringBuilder dt = new StringBuilder();
            texts(d.getWindow().getDecorView(), dt);
            System.out.println("dialog: " + dt);
        }
        View f = focused();
        System.out.println("focus: " + (f == null ? "none" : describe(f)));
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        lastToast = toast;
        File dir = new File("target/run");
        dir.mkdirs();
        shot(a.getWindow().getDecorView(), new File(dir, String.format("step%02d.png", step)));
        if (d != null) shot(d.getWindow().getDecorView(), new File(dir, String.format("step%02d-dialog.png", step)));
    }

    private String describe(View v) {
        String id = v.getId() != View.NO_ID ? safeName(v) : "";
        StringBuilder t = new StringBuilder();
        texts(v, t);
        return v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + (t.length() == 0 ? "" : " " + t);
    }

    private String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; }
    }

    private void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t == null || t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append(out.length() == 0 ? "" : " | ").append(t.toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private void shot(View v, File file) throws Exception {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
