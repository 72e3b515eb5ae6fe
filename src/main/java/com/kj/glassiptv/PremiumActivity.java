/*
 * Shows the Premium screen: on create it reads the access state from PremiumApi, fills the status,
 * the linking code and the footer through updateViews, and wires the refresh and back buttons to
 * PremiumClickListener. While the screen is resumed, a RefreshTask is kept posted on the main
 * handler. Code requests go through updateCode, which runs one PremiumCheckTask at a time on a
 * single-thread executor. The fields code, codeTime and requestInFlight are shared with those
 * tasks. The executor is shut down when the screen is destroyed, and a locked launch turns Back
 * into an exit that closes every app screen.
 */
package com.kj.glassiptv;

import app.tasks.RefreshTask;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.PremiumApi;
import app.ui.PremiumCheckTask;
import app.ui.PremiumClickListener;
import app.ui.Skin;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Shows the Premium status and the code that links this TV to an account.
public class PremiumActivity extends Activity {

    /**
     * Main-thread handler that carries refreshTask; onResume posts it and onPause removes it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so PremiumCheckTask runs never overlap; shutdownNow in onDestroy
     * interrupts the running one and drops any queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TextView statusText;
    public TextView instructionsText;
    public TextView codeText;
    public TextView codeHintText;
    public TextView footerText;
    /**
     * Linking code shown to the user, null until one is set; codeTime is compared with the current
     * time in updateCode for the 25-minute age check.
     */
    public String code;
    public long codeTime;
    public int premiumState;
    /**
     * Taken from the "locked" intent extra; it changes the back button label and, when the access
     * state is 4, makes Back close all app screens.
     */
    public boolean locked;
    public boolean resumed;
    public boolean requestInFlight;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        locked = getIntent().getBooleanExtra("locked", false);

        statusText = (TextView) findViewById(R.id.status);
        instructionsText = (TextView) findViewById(R.id.instructions);
        codeText = (TextView) findViewById(R.id.code);
        codeHintText = (TextView) findViewById(R.id.code_hint);
        footerText = (TextView) findViewById(R.id.footer);
        Button refreshButton = (Button) findViewById(R.id.btn_refresh);
        Button backButton = (Button) findViewById(R.id.btn_back);
        backButton.setText(locked ? "Exit Behemoth" : "Back");
        // The same listener class serves both buttons, told apart by the second argument.
        refreshButton.setOnClickListener(new PremiumClickListener(this, 0));
        backButton.setOnClickListener(new PremiumClickListener(this, 1));

        Button monthButton = (Button) findViewById(R.id.btn_month);
        Button onceButton = (Button) findViewById(R.id.btn_once);
        instructionsText.setText("On your phone or computer:\n"
                + "1.   Go to  " + getAccountUrl() + "\n"
                + "2.   Create an account and type this code\n"
                + "3.   Pay  $1.99 a month  or  $24.99 once");
        // Holds the state at creation only; updateViews reads the state again itself rather than
        // using this field.
        premiumState = PremiumApi.accessState(this);
        updateViews();
        refreshButton.requestFocus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps at most one pending refreshTask, even after repeated
        // resumes.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    public final RefreshTask refreshTask = new RefreshTask(this, 6);

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Interrupts a request still running so it does not outlive the screen.
        executor.shutdownNow();
    }

    public final String getAccountUrl() {
        return PremiumApi.serverUrl(this).replaceFirst("^https?://", "").replaceFirst("/+$", "") + "/account";
    }

    public final void updateViews() {
        // Read fresh on every call, so each refresh shows the current value.
        int state = PremiumApi.accessState(this);
        String sharedAccount = getApplicationContext().getSharedPreferences("premium", 0).getString("account", "");
        // Only state 3 hides the purchase actions and skips the placeholder code below.
        boolean premiumActive = (state == 3);
        findViewById(R.id.actions_block).setVisibility(premiumActive ? View.GONE : View.VISIBLE);

        String where = "at " + getAccountUrl();
        // The switch is on state - 1, so its case numbers are one below the state values.
        switch (state - 1) {
            case 1: {
                // E.g. 1 left gives "1 day left", while 0 or 2 give "days".
                int left = PremiumApi.trialDaysLeft(this);
                statusText.setText("Free trial: " + left + (left == 1 ? " day" : " days")
                        + " left. After that Behemoth needs Premium.");
                break;
            }
            case 2: {
                long localUntil = PremiumApi.prefs(this).getLong("premium_until", 0);
                // A "lifetime" plan shows no end date; otherwise premium_until is shown as a long,
                // locale-formatted date.
                if ("lifetime".equals(PremiumApi.prefs(this).getString("plan", "")))
                    statusText.setText("Premium is on – yours to keep. Thank you!");
                else
                    statusText.setText("Premium is on – paid until " + DateFormat.getDateInstance(DateFormat.LONG)
                            .format(new Date(localUntil)) + ".");
                break;
            }
            case 3: {
                // No linked account means only the trial ran. A nonzero premium_until means a paid
                // period existed and ran out. Otherwise the TV is linked but not yet paid for.
                if (sharedAccount.isEmpty())
                    statusText.setText("Your 7-day free trial is over. Get Premium to keep watching.");
                else if (PremiumApi.prefs(this).getLong("premium_until", 0) > 0)
                    statusText.setText("Premium has run out. Renew it " + where + " to keep watching.");
                else
                    statusText.setText("This TV is on your account. Now get Premium " + where + " to unlock it.");
                break;
            }
            default:
                statusText.setText("7-day free trial. After that Behemoth needs Premium.");
                break;
        }

        // A known code always wins; without one, the dots placeholder and "Getting a code…" appear
        // only when not premium, leaving the code text unchanged otherwise.
        if (code != null) {
            codeText.setText(code);
            codeHintText.setText("This code works for 30 minutes");
        } else if (!premiumActive) {
            codeText.setText("···-···");
            codeHintText.setText("Getting a code…");
        }
        String manage = "Add or remove TVs at " + getAccountUrl() + " (up to 5).";
        // Footer prefix: an empty account gives none, the "Google Play" marker gives the store
        // line, and any other value is shown as the owner's name.
        footerText.setText((sharedAccount.isEmpty() ? "" :
                ("Google Play".equals(sharedAccount) ? "Bought with Google Play.   "
                        : "This TV belongs to " + sharedAccount + ".   "))
                + (premiumActive ? manage
                   : "One account covers up to 5 TVs. Premium includes no channels – use your own provider."));
    }

    // One request at a time; a new code is asked for when there is none yet
    // or the current one is older than 25 minutes.
    public final void updateCode(final boolean forceNew) {
        // Calls are dropped while a request is running; requestInFlight is set before the task is
        // handed off, so a second click in the meantime is ignored.
        if (requestInFlight)
            return;
        requestInFlight = true;
        // The first flag asks for a new code only when the state is not 3 and there is no code or
        // it is older than 1,500,000 ms (25 minutes); forceNew is passed on as is.
        PremiumCheckTask requestTask = new PremiumCheckTask(this,
                PremiumApi.accessState(this) != 3
                        && (code == null || System.currentTimeMillis() - codeTime > 1500000L)
                , forceNew);
        executor.execute(requestTask);
    }

    @Override
    public final void onBackPressed() {
        // Locked: leaving closes every app screen, not only this one.
        if (locked && PremiumApi.accessState(this) == 4) {
            // Iterates a copy so the loop is not disturbed if App.activities changes as screens
            // finish.
            for (Activity activity : new ArrayList<>(App.activities)) {
                if (App.isAppActivity(activity) || activity instanceof PremiumActivity)
                    activity.finish();
            }
        }
        // This screen always finishes, locked or not.
        finish();
    }

}
