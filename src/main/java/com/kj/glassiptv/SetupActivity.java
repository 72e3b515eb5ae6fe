/*
 * Edits the connection settings of one provider, either an Xtream server with user and password or
 * an M3U playlist URL, stored in that provider's own SharedPreferences. A local web form is
 * started on a daemon thread and writes the same preferences, so the settings can also be filled
 * in from another device. Saving commits the fields, sets awaitingLoad and queues a load on the
 * channel repository; while awaitingLoad is true, the repository's onReady and showMessage
 * callbacks end the wait with success or failure. Both outcomes also answer any pendingRequest
 * through its latch, and success hands over to PlayerActivity.
 */
package com.kj.glassiptv;

import app.ui.SetupHolder;


import app.tasks.ActionRunnable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.TagEntry;
import app.ui.ProviderStore;
import app.ui.PlaybackListener;
import app.ui.SourceConfig;
import app.ui.ChannelRepository;
import app.ui.SetupClickListener;
import app.ui.PendingResult;
import app.ui.WebSetupServer;
import app.ui.Skin;
import app.ui.PlaylistParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SetupActivity extends Activity implements PlaybackListener {
    public static final int DEFAULT_FLAG = 0;
    public SharedPreferences prefs;
    public TextView statusView;
    public TextView hintView;
    public TextView accountView;
    public EditText serverInput;
    public EditText userInput;
    public EditText passwordInput;
    public EditText m3uInput;
    public EditText epgInput;
    public EditText userAgentInput;
    public EditText epgShiftInput;
    public Button xtreamTab;
    public Button m3uTab;
    public Button tsButton;
    public Button m3u8Button;
    public Button saveButton;
    public View xtreamSection;
    public View xtreamFieldsSection;
    public View m3uSection;
    public ChannelRepository providerRepository;
    public WebSetupServer setupServer;
    /**
     * True from a save until the load succeeds or fails; the listener callbacks, onDestroy and
     * onNewIntent all check it.
     */
    public boolean awaitingLoad;

    public PendingResult pendingRequest;
    public String providerId;
    public String providerType;
    public String streamFormat;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        providerRepository = ChannelRepository.getInstance(this);
        providerId = getIntent().getStringExtra("provider");
        // The "provider" extra is honoured only in all-providers mode. Otherwise the first enabled
        // provider is used, or "p1" if none is enabled, and outside that mode the active provider.
        if (providerId == null || !ProviderStore.isAllProvidersMode(this)) {
            providerId = ProviderStore.isAllProvidersMode(this) && !ProviderStore.getEnabledProviders(this).isEmpty()
                    ? (String) ProviderStore.getEnabledProviders(this).get(0)
                    : ProviderStore.isAllProvidersMode(this) ? "p1"
                    : ProviderStore.getActiveProvider(this);
        }
        prefs = ProviderStore.getProviderPrefs(this, providerId);
        serverInput = findViewById(R.id.server_input);
        userInput = findViewById(R.id.user_input);
        passwordInput = findViewById(R.id.password_input);
        m3uInput = findViewById(R.id.m3u_input);
        epgInput = findViewById(R.id.epg_input);
        userAgentInput = findViewById(R.id.user_agent_input);
        epgShiftInput = findViewById(R.id.epg_shift_input);
        xtreamTab = findViewById(R.id.tab_xtream);
        m3uTab = findViewById(R.id.tab_m3u);
        tsButton = findViewById(R.id.format_ts);
        m3u8Button = findViewById(R.id.format_m3u8);
        saveButton = findViewById(R.id.save_button);
        statusView = findViewById(R.id.status_text);
        hintView = findViewById(R.id.remote_hint);
        accountView = findViewById(R.id.account_text);
        xtreamSection = findViewById(R.id.xtream_section);
        m3uSection = findViewById(R.id.m3u_section);
        xtreamFieldsSection = findViewById(R.id.xtream_fields_section);
        providerType = prefs.getString("type", "xtream");
        streamFormat = prefs.getString("format", "ts");
        serverInput.setText(prefs.getString("server", ""));
        userInput.setText(prefs.getString("user", ""));
        passwordInput.setText(prefs.getString("pass", ""));
        m3uInput.setText(prefs.getString("m3u", ""));
        epgInput.setText(prefs.getString("epg", ""));
        userAgentInput.setText(prefs.getString("ua", "GlassIPTV/1.0 (Linux; Android 7.1.2)"));
        epgShiftInput.setText(String.valueOf(prefs.getInt("epg_shift", DEFAULT_FLAG)));
        String accountLabel = prefs.getString("account", "");
        accountView.setText(accountLabel.isEmpty() ? "" : "Account: " + accountLabel);
        accountView.setVisibility(accountLabel.isEmpty() ? View.GONE : View.VISIBLE);
        xtreamTab.setOnClickListener(new SetupClickListener(this, 0));
        m3uTab.setOnClickListener(new SetupClickListener(this, 1));
        tsButton.setOnClickListener(new SetupClickListener(this, 2));
        m3u8Button.setOnClickListener(new SetupClickListener(this, 3));
        boolean geckoAvailable = getResources().getBoolean(R.bool.webview_available);
        View privacyButton = findViewById(R.id.privacy_button);
        // Only the visibility depends on the resource flag; the click listener is attached either
        // way.
        if (!geckoAvailable) {
            privacyButton.setVisibility(View.GONE);
        }
        privacyButton.setOnClickListener(new SetupClickListener(this, 4));
        saveButton.setOnClickListener(new SetupClickListener(this, 5));
        updateFormVisibility();
        // Registering as a listener in the repository's pending list; the contains check keeps one
        // activity from being added twice.
        if (!providerRepository.pendingList.contains(this)) {
            providerRepository.pendingList.add(this);
        }
        int totalProviders = ProviderStore.getProviderCount(this);
        TextView titleView = findViewById(R.id.setup_title);
        if (titleView != null && totalProviders > 1) {
            String displayProvider = ProviderStore.getProviderName(this, providerId);
            titleView.setText("Behemoth  ·  Provider: " + displayProvider);
        }
        WebSetupServer server = new WebSetupServer(prefs,
                getApplicationContext().getSharedPreferences("app", MODE_PRIVATE),
                new SetupHolder(this));
        server.filesDir = getFilesDir();
        server.playlistFileName = ProviderStore.providerFileName(providerId, "playlist.m3u");
        String name = "";
        if (totalProviders > 1) {
            // Finds this provider's 0-based position (0 if no name matches) and shows it 1-based,
            // for example index 1 of 3 as "provider 2 of 3".
            int providerIndex = DEFAULT_FLAG;
            ArrayList<TagEntry> allProviders = ProviderStore.loadProviders(this);
            for (int i = DEFAULT_FLAG; i < allProviders.size(); i++) {
                if (allProviders.get(i).name.equals(providerId)) {
                    providerIndex = i;
                    break;
                }
            }
            name = ProviderStore.getProviderName(this, providerId) + "  (provider " + (providerIndex + 1) + " of " + totalProviders + ")";
        }
        server.providerLabel = name;
        setupServer = server;
        // Local web form so the settings can be filled in from another device
        server.running = true;
        Thread thread = new Thread(new ActionRunnable(server, 18), "setup-web");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        String address = WebSetupServer.localIpAddress();
        // Without a local address the web form cannot be reached, so the hint falls back to advice
        // on typing with the remote.
        hintView.setText(address == null
                ? "Typing with the remote is slow – the Fire TV phone app has a keyboard."
                : "Easier: on your phone or computer (same Wi-Fi) open   http://" + address + ":8090   to fill in the form or upload an M3U file.");
        xtreamTab.requestFocus();
    }

    @Override
    public final void onReady() {
        int count = 0;
        Iterator iterator = providerRepository.providers.iterator();
        // Counts the channels loaded for this provider only; other providers' channels are
        // ignored.
        while (iterator.hasNext()) {
            SourceConfig source = (SourceConfig) iterator.next();
            if (source.sourceKey.equals(providerId)) {
                count = source.channels.size();
                break;
            }
        }
        if (!awaitingLoad) return;
        // A count of 0 is not treated as failure; waiting continues until channels arrive or
        // showMessage reports an error.
        if (count != DEFAULT_FLAG) {
            awaitingLoad = false;
            // The one-time "back_to_all" flag switches the active provider back to "all" and is
            // removed so it applies once only.
            if (getApplicationContext().getSharedPreferences("providers", MODE_PRIVATE).getBoolean("back_to_all", false)) {
                getApplicationContext().getSharedPreferences("providers", MODE_PRIVATE).edit().remove("back_to_all").apply();
                ProviderStore.setActiveProvider(this, "all");
                providerRepository.resetAndRefresh();
            }
            finishPendingRequest("Done – " + count + (count == 1 ? " channel" : " channels")
                    + " loaded. The TV is playing now; the TV guide keeps loading in the background.", true);
            Toast.makeText(this, count + " channels loaded", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }

    @Override
    public final void showMessage(String text, boolean isError) {
        // Status text from the repository is shown only while this screen's own save is loading.
        if (!awaitingLoad) return;
        showStatus(text, isError);
        if (isError) {
            awaitingLoad = false;
            finishPendingRequest(text, false);
            saveButton.setEnabled(true);
            saveButton.requestFocus();
        }
    }

    public final void updateFormVisibility() {
        // Any type other than "m3u" counts as Xtream, and any format other than "m3u8" selects the
        // TS button.
        boolean isXtream = !"m3u".equals(providerType);
        xtreamSection.setVisibility(isXtream ? View.VISIBLE : View.GONE);
        xtreamFieldsSection.setVisibility(isXtream ? View.VISIBLE : View.GONE);
        m3uSection.setVisibility(isXtream ? View.GONE : View.VISIBLE);
        xtreamTab.setSelected(isXtream);
        m3uTab.setSelected(!isXtream);
        tsButton.setSelected(!"m3u8".equals(streamFormat));
        m3u8Button.setSelected("m3u8".equals(streamFormat));
    }

    public final void saveAndConnect() {
        String server = serverInput.getText().toString().trim();
        String user = userInput.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are kept.
        String password = passwordInput.getText().toString();
        String m3u = m3uInput.getText().toString().trim();
        boolean isXtream = !"m3u".equals(providerType);
        // A full Xtream link pasted into either field is recognised; the server field is tried
        // first.
        String[] parsed = PlaylistParser.parseXtreamUrl(server);
        if (parsed == null) {
            parsed = PlaylistParser.parseXtreamUrl(m3u);
        }
        // When no link is recognised, the form switches to the mode whose fields were actually
        // filled: only an M3U URL on the Xtream tab, or all three Xtream fields with an empty M3U
        // field on the M3U tab.
        if (parsed == null && isXtream && server.isEmpty() && user.isEmpty() && !m3u.isEmpty()) {
            providerType = "m3u";
            updateFormVisibility();
            isXtream = false;
        } else if (parsed == null && !isXtream && m3u.isEmpty() && !server.isEmpty() && !user.isEmpty() && !password.isEmpty()) {
            providerType = "xtream";
            updateFormVisibility();
            isXtream = true;
        }
        // A recognised link wins over the chosen tab. Its four parts (server, user, password,
        // stream format) fill the Xtream fields, and the M3U field is cleared.
        if (parsed != null) {
            providerType = "xtream";
            server = parsed[0];
            user = parsed[1];
            password = parsed[2];
            streamFormat = parsed[3];
            serverInput.setText(server);
            userInput.setText(user);
            passwordInput.setText(password);
            m3uInput.setText("");
            m3u = "";
            updateFormVisibility();
            isXtream = true;
        }
        // Incomplete input saves nothing and also fails any waiting web request with a longer
        // message.
        if (isXtream && (server.isEmpty() || user.isEmpty() || password.isEmpty())) {
            String error = "Nothing was saved: fill in the server URL, username and password – or paste your full playlist link.";
            showStatus("Fill in the server URL, username and password.", true);
            finishPendingRequest(error, false);
            return;
        }
        if (!isXtream && m3u.isEmpty()) {
            String error = "Nothing was saved: fill in the M3U playlist URL.";
            showStatus("Fill in the M3U playlist URL.", true);
            finishPendingRequest(error, false);
            return;
        }
        int epgShift = DEFAULT_FLAG;
        try {
            // Clamps to −12..12: "15" becomes 12 and "-3" stays −3, while text that is not a
            // number keeps 0.
            epgShift = Math.max(-12, Math.min(12, Integer.parseInt(epgShiftInput.getText().toString().trim())));
        } catch (NumberFormatException ignored) {
        }
        String userAgent = userAgentInput.getText().toString().trim();
        // An empty user agent is stored as the default string. commit() writes synchronously, so
        // the values are stored before the load is queued.
        prefs.edit()
                .putString("type", providerType)
                .putString("format", streamFormat)
                .putString("server", server)
                .putString("user", user)
                .putString("pass", password)
                .putString("m3u", m3u)
                .putString("epg", epgInput.getText().toString().trim())
                .putString("ua", userAgent.isEmpty() ? "GlassIPTV/1.0 (Linux; Android 7.1.2)" : userAgent)
                .putInt("epg_shift", epgShift)
                .commit();
        String providerIdentifier = providerId;
        ArrayList<TagEntry> allProviders = ProviderStore.loadProviders(this);
        // The provider list entry for this id gets its value refreshed from the newly saved
        // preferences, then the whole list is saved back.
        for (TagEntry provider : allProviders) {
            if (provider.name.equals(providerIdentifier)) {
                provider.value = ProviderStore.getProviderHost(ProviderStore.getProviderPrefs(this, providerIdentifier));
            }
        }
        ProviderStore.saveProviders(this, allProviders);
        // The button stays disabled until showMessage reports an error; success finishes the
        // activity instead.
        awaitingLoad = true;
        saveButton.setEnabled(false);
        showStatus("Connecting…", false);
        providerRepository.executor.execute(new app.tasks2.ActionRunnable(providerRepository, providerId, 14));
    }

    public final void finishPendingRequest(String description, boolean success) {
        PendingResult req = pendingRequest;
        // The field is cleared before answering, and a latch already at zero is skipped, so a
        // request is answered at most once.
        pendingRequest = null;
        if (req != null && req.latch.getCount() != 0) {
            // Slot 0 carries "ok" or "err" and slot 1 the text; countDown then releases whoever
            // waits on the latch.
            req.result[DEFAULT_FLAG] = success ? "ok" : "err";
            req.result[1] = description;
            req.latch.countDown();
        }
    }

    public final void showStatus(String text, boolean isError) {
        statusView.setText(text);
        // Errors use a fixed opaque colour; other messages use the theme's status colour.
        statusView.setTextColor(isError ? 0xFFFF8A80 : Skin.resolveColor(this, R.attr.statusTextColor));
    }

    @Override
    public final void onDestroy() {
        // A load still running fails the waiting web request, so it does not wait for a screen
        // that is gone.
        if (awaitingLoad) {
            finishPendingRequest("The settings screen on the TV was closed before loading finished – open Behemoth and try again.", false);
        }
        WebSetupServer server = setupServer;
        // The running flag is cleared and the socket closed; the listener is then removed from the
        // repository.
        server.running = false;
        try {
            if (server.serverSocket != null) {
                server.serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        providerRepository.pendingList.remove(this);
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        boolean hasData = providerRepository.hasEnabledProvider()
                && !providerRepository.allChannels.isEmpty();
        // With channels already loaded, back just closes this screen. With no data and at most one
        // provider, finishAffinity closes the whole task.
        if (hasData || ProviderStore.getProviderCount(this) <= 1) {
            if (hasData) {
                finish();
            } else {
                finishAffinity();
            }
            return;
        }
        // Outside all-providers mode and with no enabled provider, this unfinished provider is
        // removed and the repository refreshed before the player opens.
        if (!providerRepository.hasEnabledProvider()
                && !ProviderStore.isAllProvidersMode(this)) {
            ProviderStore.removeProvider(this, providerId);
            providerRepository.resetAndRefresh();
        }
        startActivity(new Intent(this, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newProvider = intent.getStringExtra("provider");
        // A different provider rebuilds the screen through recreate, which runs onCreate with the
        // new intent. The switch is ignored while a load is pending so that load can finish.
        if (newProvider != null && !newProvider.equals(providerId) && !awaitingLoad) {
            setIntent(intent);
            recreate();
        }
    }
}
