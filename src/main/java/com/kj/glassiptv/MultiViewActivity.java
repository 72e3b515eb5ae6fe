/*
 * Runs up to four live channel players at once on a TV screen, driven by a remote's D-pad, with a
 * channel panel and an options panel drawn over them. Each of the four CueSource cells holds a
 * frame, a PlayerView, a label, a ChannelInfo and a player. layoutScreens sizes and shows the cells
 * for the current layoutMode, starts players for visible cells that have a channel, and releases
 * players for hidden cells. dispatchKeyEvent sends keys first to whichever panel is visible and
 * otherwise uses them to pick a screen. selectedScreen decides which cell the panels act on and
 * which player is heard. Players are built in startPlayer, released in onPause and rebuilt in
 * onResume, and BACK on the screens returns the selected channel's url as the activity result.
 */
package com.kj.glassiptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.CueSource;
import app.ui.ProviderStore;
import app.ui.AccountManager;
import app.ui.RecordingManager;
import app.ui.ViewFocusTask;
import app.ui.MultiViewTask;
import app.ui.SlotErrorListener;
import app.ui.ChannelInfo;
import app.ui.MultiViewAdapter;
import app.ui.ClickHandler2;
import app.ui.ChannelRepository;
import app.ui.Skin;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays two or four channels at once, or a picture-in-picture pair, with a
 * channel list and an options panel that apply to the selected screen.
 */
public class MultiViewActivity extends Activity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Detaches the view before releasing the player, then clears the slot. A null slot is what
     * layoutScreens and onResume test to decide on a restart, and a second call on the same cell
     * does nothing.
     */
    public static void releasePlayer(CueSource screen) {
        if (screen.fallbackText != null) {
            ((PlayerView) screen.timestamps).setPlayer(null);
            ((ExoPlayer) screen.fallbackText).release();
            screen.fallbackText = null;
        }
    }

    public ChannelRepository channelRepository;
    public float density;

    // layout slot 0 is the big screen when mode == 0
    public final CueSource[] screens = new CueSource[4];
    public int layoutMode = 1; // 0 = picture-in-picture, 1 = 2 screens, 2 = 4
    /**
     * Index of the screen the panels act on and the only one with sound. layoutScreens and
     * selectScreen keep it below the visible count, which is 2, or 4 in mode 2.
     */
    public int selectedScreen;

    public FrameLayout root;
    public LinearLayout channelPanel, optionsPanel;
    public TextView headerText, bannerText;
    public RecyclerView groupList, channelList;
    public LinearLayout optionsList;

    public ArrayList<String> groups = new ArrayList<>();
    public ArrayList<ChannelInfo> channels = new ArrayList<>();
    /**
     * Position in groups of the group the channel list shows; showChannelPanel clamps it before
     * use.
     */
    public int groupIndex;
    public final MultiViewAdapter groupAdapter = new MultiViewAdapter(this, 0);
    public final MultiViewAdapter channelAdapter = new MultiViewAdapter(this, 1);

    public final MultiViewTask hideBannerTask = new MultiViewTask(this, 7);
    public int pendingFocus = -1;
    public final MultiViewTask hideHintTask = new MultiViewTask(this, 8);

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.0, dp(28) gives 56 and
     * dp(12.3f) gives 25.
     */
    public final int dp(float v) {
        return Math.round(v * density);
    }

    /**
     * Each row is inflated from item_option without attaching and is then appended. The order of
     * addOption calls is therefore the child order that showOptions relies on when it focuses a
     * row by index.
     */
    public final void addOption(String label, Runnable action) {
        TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_option, optionsList, false);
        item.setText(label);
        item.setOnClickListener(new ClickHandler2(this, action, 3));
        optionsList.addView(item);
    }

    // ---------------------------------------------------------------- layout

    public final void layoutScreens() {
        // Sizes come from the display metrics rather than from root, so this works in onCreate
        // before root has been measured.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // Modes 0 and 1 both show two cells; only mode 2 shows all four.
        int visible = layoutMode == 2 ? 4 : 2;

        for (int i = 0; i < 4; i++) {
            CueSource cell = screens[i];
            // Cells past the visible count are hidden and their players released, so going from 4
            // screens to 2 stops the streams of cells 2 and 3. Their channels are kept, so
            // switching back to 4 restarts them.
            if (i >= visible) {
                ((FrameLayout) cell.cueTree).setVisibility(View.GONE);
                releasePlayer(cell);
                continue;
            }
            FrameLayout.LayoutParams lp;
            if (layoutMode == 0) {
                // picture-in-picture: layout slot 0 is the big picture, slot 1 the
                // small one pinned bottom-right
                if (i == 0) {
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                } else {
                    // The small picture is 30 % of the width at 16:9. On a 1920-pixel-wide display
                    // that is 576 by 324 px.
                    int pw = w * 3 / 10;
                    lp = new FrameLayout.LayoutParams(pw, pw * 9 / 16,
                            Gravity.BOTTOM | Gravity.END);
                }
                // Only cell 1 gets this margin, which moves it 28 dp in from the bottom and right
                // edges (56 px at density 2).
                if (i == 1) lp.setMargins(0, 0, dp(28), dp(28));
            } else if (layoutMode == 1) {
                // two side-by-side windows, vertically centred
                int pw = w / 2;
                // Each window is half the width at 16:9. On 1920×1080 both windows are 960×540 and
                // centred vertically, which leaves bands above and below them.
                int side = (i == 0 ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
                lp = new FrameLayout.LayoutParams(pw, pw * 9 / 16, side);
            } else {
                // The 2×2 grid uses half the width and half the height rather than 16:9. Cells 0
                // and 1 sit on top and cells 2 and 3 below, with even indices on the left.
                int pw = w / 2, ph = h / 2;
                lp = new FrameLayout.LayoutParams(pw, ph,
                        (i < 2 ? Gravity.TOP : Gravity.BOTTOM)
                                | (i % 2 == 0 ? Gravity.START : Gravity.END));
            }
            ((FrameLayout) cell.cueTree).setLayoutParams(lp);
            ((FrameLayout) cell.cueTree).setVisibility(View.VISIBLE);

            // start a visible screen that has a channel but no player yet
            if (cell.encodedImages != null && cell.fallbackText == null) {
                // A cell that already has a player keeps it, so a relayout does not restart
                // streams that are running.
                startPlayer(cell);
            }
        }
        // After a drop from 4 screens to 2, a selection of cell 2 or 3 falls back to cell 0.
        if (selectedScreen >= visible) selectedScreen = 0;
        // keep the overlays in front of the screens
        channelPanel.bringToFront();
        optionsPanel.bringToFront();
        bannerText.bringToFront();
        // Labels and volumes are refreshed last because both depend on the final value of
        // selectedScreen.
        updateScreenLabels();
        updateVolumes();
    }

    public final void updateScreenLabels() {
        for (int i = 0; i < 4; i++) {
            CueSource cell = screens[i];
            // The loop covers all four cells, hidden ones too, so a cell shown later already has a
            // correct label and frame.
            boolean selected = i == selectedScreen;
            ((TextView) cell.tagMap).setText(cell.encodedImages == null ? "Press OK for the channel list"
                    : ((ChannelInfo) cell.encodedImages).index + "  " + ((ChannelInfo) cell.encodedImages).name
                    + (selected ? "   \uD83D\uDD0A" : ""));

            // the selected screen gets a thick accent frame, the others a thin faint one
            GradientDrawable frame = new GradientDrawable();
            // A transparent fill with only a stroke, set as the foreground, draws the frame over
            // the video without covering it.
            frame.setColor(0);
            // The stroke is 4 dp for the selected cell and 1 dp for the others. 0x33FFFFFF is
            // white at about 20 % alpha.
            frame.setStroke(dp(selected ? 4 : 1),
                    selected ? Skin.resolveColor(this, R.attr.gIptvAccent) : 0x33FFFFFF);
            ((FrameLayout) cell.cueTree).setForeground(frame);
        }
    }

    public final void selectScreen(int index) {
        int visible = layoutMode == 2 ? 4 : 2;
        // Out-of-range indices and re-selecting the current screen are ignored, so a key press
        // that changes nothing does no work.
        if (index < 0 || index >= visible || index == selectedScreen) return;
        selectedScreen = index;
        updateScreenLabels();
        updateVolumes();
    }

    public final void setLayoutMode(int mode) {
        // The mode is saved under multiview_mode, which onCreate reads as the default when the
        // intent carries no mode.
        layoutMode = mode;
        getApplicationContext().getSharedPreferences("app", MODE_PRIVATE)
                .edit().putInt("multiview_mode", mode).apply();
        layoutScreens();
        if (mode == 2) {
            // The warning appears only in mode 2, and only when the summed limit is known and
            // below four.
            int allowed = totalMaxConnections();
            if (allowed > 0 && allowed < 4) {
                showBanner("Your plan allows " + allowed + " streams at a time \u2013 some screens may be refused.");
            }
        }
    }

    /** Sum of the providers' connection limits, or 0 if any provider has no known limit. */
    public final int totalMaxConnections() {
        // For example, two providers with limits 2 and 1 give 3. If any provider has no max_conns,
        // or a value of 0 or less, the method returns 0, which callers treat as unknown and pass
        // over. With no providers it also returns 0.
        int total = 0;
        for (String provider : ProviderStore.getEnabledProviders(this)) {
            int max = ProviderStore.getProviderPrefs(this, provider).getInt("max_conns", 0);
            if (max <= 0) {
                return 0;
            }
            total += max;
        }
        return total;
    }

    // ---------------------------------------------------------------- options

    public final void showChannelPanel() {
        // Group names are reloaded every time the panel opens, and groupIndex is clamped into the
        // new list.
        groups = channelRepository.groupNames();
        groupIndex = Math.max(0, Math.min(groupIndex, groups.size() - 1));
        // If the remembered group is now empty, the panel falls back to "All channels". If that
        // name is absent, indexOf returns -1 and the max() turns it into the first group.
        if (channelRepository.channelsInGroup(groups.get(groupIndex)).isEmpty()) {
            groupIndex = Math.max(0, groups.indexOf("All channels"));
        }
        groupAdapter.notifyDataSetChanged();
        refreshChannels();
        channelPanel.setVisibility(View.VISIBLE);
        channelPanel.bringToFront();
        // Runs the banner task at once so the banner does not stay over the opened panel.
        hideBannerTask.run();
        ((LinearLayoutManager) groupList.getLayoutManager()).scrollToPositionWithOffset(groupIndex, dp(140));
        // park the highlight on the channel that is already playing
        if (channels.isEmpty()) scrollListTo(groupList, groupIndex);
        else scrollListTo(channelList, indexOfCurrentChannel());
    }

    public final void hideChannelPanel() {
        // Cancels the delayed hint task on root before hiding the panel. The key hint then shows
        // as a banner that hides itself after 6 s.
        root.removeCallbacks(hideHintTask);
        channelPanel.setVisibility(View.GONE);
        showBanner("◀ ▶  choose a screen        OK  channel list        "
                + "☰  2 / 4 / PiP and options");
    }

    public final void showOptions() {
        // The pending banner task is cancelled and run at once. The banner is gone before the
        // panel shows, and a stale delayed post cannot fire later.
        bannerText.removeCallbacks(hideBannerTask);
        hideBannerTask.run();
        optionsList.removeAllViews();
        // Labels number screens from 1, while selectedScreen counts from 0.
        addOption("Channel list for screen " + (selectedScreen + 1), new MultiViewTask(this, 0));
        addOption("Recent channels for screen " + (selectedScreen + 1), new MultiViewTask(this, 1));
        // A check mark marks the current layout. The other rows are padded with spaces so their
        // labels line up.
        addOption((layoutMode == 1 ? "\u2713   " : "       ").concat("2 screens side by side"),
                new MultiViewTask(this, 2));
        addOption((layoutMode == 2 ? "\u2713   " : "       ").concat("4 screens  (2 \u00d7 2)"),
                new MultiViewTask(this, 3));
        addOption((layoutMode == 0 ? "\u2713   " : "       ").concat("Picture-in-picture"),
                new MultiViewTask(this, 4));
        // The swap row exists only in picture-in-picture, so later rows shift with the mode. The
        // focus step below only touches rows 2 to 4, which never move.
        if (layoutMode == 0) {
            addOption("Swap big and small picture", new MultiViewTask(this, 5));
        }
        // The full-screen row appears only when the selected screen has a channel.
        if (screens[selectedScreen].encodedImages != null) {
            addOption("Full screen: " + ((ChannelInfo) screens[selectedScreen].encodedImages).name,
                    new MultiViewTask(this, 6));
        }
        addOption("Close multi-view", new MultiViewTask(this, 6));
        optionsPanel.setVisibility(View.VISIBLE);
        optionsPanel.bringToFront();
        // focus the entry of the current layout
        int modeRow = layoutMode == 1 ? 0 : layoutMode == 2 ? 1 : 2;
        // Rows 0 and 1 are the two list entries, so modeRow + 2 is the row of the current layout:
        // mode 1 gives row 2, mode 2 gives row 3 and mode 0 gives row 4.
        optionsList.getChildAt(modeRow + 2).requestFocus();
    }

    public final void showBanner(String message) {
        bannerText.setText(message);
        bannerText.setVisibility(View.VISIBLE);
        bannerText.bringToFront();
        // Removing the earlier post before posting again restarts the 6 s timer, so every new
        // message stays up its full time.
        bannerText.removeCallbacks(hideBannerTask);
        bannerText.postDelayed(hideBannerTask, 6000);
    }

    public final void refreshChannels() {
        // groupIndex must point into groups here. The channels are copied into a new list, so the
        // adapter's data does not change when the repository's list does.
        final String group = groups.get(groupIndex);
        channels = new ArrayList<>(channelRepository.channelsInGroup(group));
        channelAdapter.notifyDataSetChanged();
        groupAdapter.notifyItemRangeChanged(0, groups.size(), "sel");
        // The header reads, for example, "Screen 2 · Sports · 48" when selectedScreen is 1, the
        // group is Sports and it has 48 channels.
        headerText.setText("Screen " + (selectedScreen + 1) + "   ·   " + group + "   ·   " + channels.size());
        // Scrolls without focusing, placing the row 120 dp from the top. The row is the selected
        // screen's channel, or row 0 when that channel is not in this group.
        if (!channels.isEmpty()) {
            ((LinearLayoutManager) channelList.getLayoutManager())
                    .scrollToPositionWithOffset(indexOfCurrentChannel(), dp(120));
        }
    }

    /**
     * Scrolls a row close to the middle of the list, then focuses it a moment
     * later once the row is bound.
     */
    public final void scrollListTo(final RecyclerView list, final int index) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Calls for a list without an adapter, or for a position outside it, are dropped, so
        // callers may pass count - 1 for an empty list.
        if (adapter == null || index < 0 || index >= adapter.getItemCount()) return;
        ((LinearLayoutManager) list.getLayoutManager())
                .scrollToPositionWithOffset(index, Math.max(0, list.getHeight() / 2 - dp(40)));
        // The offset is half the list height minus 40 dp, so a 1000 px list at density 2 puts the
        // row 420 px from the top. Focusing waits 40 ms because the row's view may not be bound
        // right after the scroll.
        list.postDelayed(new ViewFocusTask(this, list, index, 8, 2), 40);
    }

    /** Position of the selected screen's channel in the channel list, or 0. */
    public final int indexOfCurrentChannel() {
        // Channels are matched by url rather than by identity, because refreshChannels builds
        // fresh lists. When nothing matches, or the screen is empty, the result is 0, the first
        // row.
        ChannelInfo current = (ChannelInfo) screens[selectedScreen].encodedImages;
        if (current == null) return 0;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).url.equals(current.url)) return i;
        }
        return 0;
    }

    // ---------------------------------------------------------------- keys

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // All key handling is done here, so keys are seen before the focused list acts on them.
        int key = event.getKeyCode();
        // volume keys keep their system behaviour
        if (key == KeyEvent.KEYCODE_VOLUME_UP
                || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        }
        // down is true for every press, auto-repeats included. first is true only for the initial
        // press, so toggles such as BACK and MENU fire once while the key is held.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean first = down && event.getRepeatCount() == 0;

        // While the channel panel is open, every key is decided here and never reaches screen
        // selection.
        if (channelPanel.getVisibility() == View.VISIBLE) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (first) hideChannelPanel();
                return true;
            }
            if (key == KeyEvent.KEYCODE_MENU) {
                if (first) {
                    hideChannelPanel();
                    showOptions();
                }
                return true;
            }

            // Focus decides which list the D-pad acts on. pos is NO_POSITION when no row of that
            // list has focus.
            boolean onGroups = groupList.hasFocus();
            RecyclerView list = onGroups ? groupList : channelList;
            View focused = list.getFocusedChild();
            int pos = focused == null ? RecyclerView.NO_POSITION : list.getChildAdapterPosition(focused);
            int count = (onGroups ? groups : channels).size();

            switch (key) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Wrapping uses down rather than first, so holding UP on row 0 keeps jumping
                    // to the last row. The key-up is consumed too, so the list does not move a
                    // second time.
                    if (pos == 0) {                      // wrap to the bottom
                        if (down) scrollListTo(list, count - 1);
                        return true;
                    }
                    if (pos < 0) return true;            // nothing focused in the list
                    break;                               // normal move: let the list handle it
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // For example, with 48 channels and row 47 focused, DOWN jumps to row 0.
                    if (pos == count - 1) {              // wrap to the top
                        if (down) scrollListTo(list, 0);
                        return true;
                    }
                    if (pos < 0) return true;            // nothing focused in the list
                    break;                               // normal move: let the list handle it
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // LEFT in the channel list moves focus back to the current group row. LEFT in
                    // the group list does nothing but is still consumed.
                    if (down && !onGroups) scrollListTo(groupList, groupIndex);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // RIGHT on a group row loads that group and moves focus into its channels;
                    // selectGroup ignores a position of -1.
                    if (down && onGroups) selectGroup(pos);
                    return true;
                default:
                    break;
            }
            // Other keys, including OK on a row, go on to the focused view.
            return super.dispatchKeyEvent(event);
        }

        if (optionsPanel.getVisibility() == View.VISIBLE) {
            // Both BACK and MENU close the options panel; other keys reach the focused option row.
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
                if (first) optionsPanel.setVisibility(View.GONE);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // From here on no panel is open, and only key-down events act.
        if (!down) return true;              // key-ups are consumed
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                if (first) returnSelectedChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (first) {
                    // In the two-cell layouts, UP and LEFT pick cell 0, while DOWN and RIGHT pick
                    // cell 1.
                    if (layoutMode == 0 || layoutMode == 1) {
                        // PiP and the 50/50 split are a row: left/up = first, right/down = second
                        selectScreen(key == KeyEvent.KEYCODE_DPAD_LEFT
                                || key == KeyEvent.KEYCODE_DPAD_UP ? 0 : 1);
                    } else {
                        // In the grid a cell is row * 2 + column. From cell 3 (row 1, column 1),
                        // LEFT gives column 0 and so cell 2, and UP gives row 0 and so cell 1.
                        int row = selectedScreen / 2, column = selectedScreen % 2;
                        if (key == KeyEvent.KEYCODE_DPAD_LEFT) column = 0;
                        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) column = 1;
                        if (key == KeyEvent.KEYCODE_DPAD_UP) row = 0;
                        if (key == KeyEvent.KEYCODE_DPAD_DOWN) row = 1;
                        selectScreen(row * 2 + column);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (first) showChannelPanel();
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (first) showOptions();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (first) {
                    // Falls back to group 0 when there is no "Recently watched" group.
                    groupIndex = Math.max(0, groups.indexOf("Recently watched"));
                    showChannelPanel();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /** Returns the selected screen's channel (or the first screen's) as the result and finishes. */
    public final void returnSelectedChannel() {
        // Falls back to screen 0 when the selected screen is empty. With both empty, finish runs
        // without a result being set.
        ChannelInfo selected = (ChannelInfo) screens[selectedScreen].encodedImages;
        if (selected == null) selected = (ChannelInfo) screens[0].encodedImages;
        if (selected != null) {
            // Only the channel's url is returned, under the key result_channel.
            setResult(RESULT_OK, new Intent().putExtra("result_channel", selected.url));
        }
        finish();
    }

    public final void selectGroup(int index) {
        // Cancels the delayed hint task on root before switching groups.
        root.removeCallbacks(hideHintTask);
        // An invalid position or the current group skips the reload. Focus still moves to the
        // channel list, or the empty-group banner shows.
        if (index >= 0 && index < groups.size() && index != groupIndex) {
            groupIndex = index;
            refreshChannels();
        }
        if (channels.isEmpty()) showBanner(groups.get(groupIndex) + " is empty");
        else scrollListTo(channelList, indexOfCurrentChannel());
    }

    // ---------------------------------------------------------------- audio

    /** Only the watched screen carries sound; the other streams are muted. */
    public final void updateVolumes() {
        // All four cells are checked; released cells have no player and are skipped.
        for (int i = 0; i < 4; i++) {
            ExoPlayer player = (ExoPlayer) screens[i].fallbackText;
            if (player != null) {
                // The target is 1 for the selected cell and 0 for the others.
                float target = i == selectedScreen ? 1f : 0f;
                player.setVolume(target);
            }
        }
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before any of the views below are created.
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        channelRepository = ChannelRepository.getInstance(this);
        // density is read before the first dp call below, since every dp value depends on it.
        density = getResources().getDisplayMetrics().density;

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // ---- the four players -------------------------------------------------
        for (int i = 0; i < 4; i++) {
            // Each cell is a dark frame in cueTree, holding a full-size PlayerView in timestamps
            // and a label in tagMap at the top-left corner.
            CueSource cell = new CueSource(1);
            cell.cueTree = new FrameLayout(this);
            ((FrameLayout) cell.cueTree).setBackgroundColor(0xff05070b);

            // The PlayerView shows no controls and never takes focus, so the D-pad stays with the
            // activity. It always shows buffering and fits the video inside the cell.
            cell.timestamps = new PlayerView(this);
            ((PlayerView) cell.timestamps).setUseController(false);
            ((PlayerView) cell.timestamps).setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            ((PlayerView) cell.timestamps).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            ((PlayerView) cell.timestamps).setFocusable(false);
            // screens after the first draw their video surface above the first one
            if (i > 0 && ((PlayerView) cell.timestamps).getVideoSurfaceView() instanceof SurfaceView) {
                ((SurfaceView) ((PlayerView) cell.timestamps).getVideoSurfaceView()).setZOrderMediaOverlay(true);
            }
            ((FrameLayout) cell.cueTree).addView((PlayerView) cell.timestamps,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            cell.tagMap = new TextView(this);
            ((TextView) cell.tagMap).setTextColor(Color.WHITE);
            ((TextView) cell.tagMap).setTextSize(14);
            ((TextView) cell.tagMap).setShadowLayer(6, 0, 0, Color.BLACK);
            ((TextView) cell.tagMap).setPadding(dp(10), dp(6), dp(10), dp(6));
            ((FrameLayout) cell.cueTree).addView((TextView) cell.tagMap,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.START));

            // Cells are added to root before the panels and the banner, so those overlays draw
            // over them.
            root.addView((FrameLayout) cell.cueTree);
            screens[i] = cell;
        }

        // ---- the channel panel ------------------------------------------------
        channelPanel = new LinearLayout(this);
        channelPanel.setOrientation(LinearLayout.VERTICAL);
        // the theme background, slightly translucent
        channelPanel.setBackgroundColor((0xffffff & RecordingManager.getBackgroundColor(this)) | 0xd8000000);
        channelPanel.setPadding(dp(10), dp(18), dp(10), 0);

        headerText = new TextView(this);
        headerText.setTextColor(Color.WHITE);
        headerText.setTextSize(16);
        headerText.setPadding(dp(10), 0, dp(10), dp(10));
        headerText.setShadowLayer(6, 0, 0, Color.BLACK);
        channelPanel.addView(headerText);

        TextView hint = new TextView(this);
        hint.setText("◀  groups      ▶  channels      OK  watch here      ☰  2 / 4 / PiP      "
                + "BACK  close");
        hint.setTextColor(0xffd5dbe4);
        hint.setTextSize(13);
        hint.setShadowLayer(6, 0, 0, Color.BLACK);
        hint.setPadding(dp(10), 0, dp(10), dp(10));
        channelPanel.addView(hint);

        LinearLayout body = new LinearLayout(this);
        groupList = new RecyclerView(this);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupList.setAdapter(groupAdapter);
        groupList.setItemAnimator(null);
        // The group list is 270 dp wide with a 12 dp gap after it. The channel list takes the rest
        // of the panel through weight 1.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(270), LinearLayout.LayoutParams.MATCH_PARENT);
        gp.rightMargin = dp(12);
        body.addView(groupList, gp);
        channelList = new RecyclerView(this);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelList.setAdapter(channelAdapter);
        channelList.setItemAnimator(null);
        body.addView(channelList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        channelPanel.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        channelPanel.setVisibility(View.GONE);
        // The channel panel is 700 dp wide, anchored left, and starts hidden.
        root.addView(channelPanel, new FrameLayout.LayoutParams(dp(700), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));

        // ---- the options panel ------------------------------------------------
        optionsPanel = new LinearLayout(this);
        optionsPanel.setOrientation(LinearLayout.VERTICAL);
        optionsPanel.setBackgroundColor(RecordingManager.getBackgroundColor(this));
        optionsPanel.setPadding(dp(20), dp(30), dp(20), 0);
        TextView optionsTitle = new TextView(this);
        optionsTitle.setText("Multi-view");
        optionsTitle.setTextColor(Color.WHITE);
        optionsTitle.setTextSize(22);
        optionsTitle.setPadding(dp(16), 0, 0, dp(12));
        optionsPanel.addView(optionsTitle);
        optionsList = new LinearLayout(this);
        optionsList.setOrientation(LinearLayout.VERTICAL);
        optionsPanel.addView(optionsList);
        optionsPanel.setVisibility(View.GONE);
        // The options panel is 360 dp wide on the right, uses the opaque theme background, and
        // stays hidden until showOptions.
        root.addView(optionsPanel, new FrameLayout.LayoutParams(dp(360), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));

        // ---- the transient hint strip -----------------------------------------
        bannerText = new TextView(this);
        bannerText.setTextColor(Color.WHITE);
        bannerText.setTextSize(15);
        bannerText.setBackgroundResource(R.drawable.bg_banner);
        bannerText.setPadding(dp(18), dp(10), dp(18), dp(10));
        bannerText.setVisibility(View.GONE);
        // The banner is centred at the top, 20 dp down, and sized to its text.
        root.addView(bannerText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL) {{
            topMargin = dp(20);
        }});

        setContentView(root);

        // ---- initial content --------------------------------------------------
        groups = channelRepository.groupNames();
        String startGroup = getIntent().getStringExtra("group");
        // A group named in the intent is used when it is found. Otherwise "All channels" is used,
        // or the first group if neither exists.
        groupIndex = Math.max(0, groups.indexOf(startGroup != null ? startGroup : "All channels"));
        ChannelInfo start = channelRepository.findChannel(getIntent().getStringExtra("channel"));
        // The intent's channel, if found, goes on cell 0; the other cells start empty.
        screens[0].encodedImages = start;
        selectedScreen = start != null ? 1 : 0;  // with a start channel on the first screen, select the second

        // layout from the intent, else the saved one, else 2 screens
        layoutMode = getIntent().getIntExtra("mode", getApplicationContext()
                .getSharedPreferences("app", MODE_PRIVATE).getInt("multiview_mode", 1));
        // A mode from the intent or the preferences outside 0..2 falls back to 2 screens.
        if (layoutMode < 0 || layoutMode > 2) layoutMode = 1;
        // This first layout starts the player for cell 0 when it has a channel.
        layoutScreens();

        int allowed = totalMaxConnections();
        // A single-stream plan is warned in every mode, since even two screens need two streams.
        // Mode 2 with a known limit of 2 or 3 gets the other message.
        if (allowed == 1) {
            showBanner("Your plan allows 1 stream at a time – the provider may refuse a second screen.");
        } else if (layoutMode == 2 && allowed > 0 && allowed < 4) {
            showBanner("Your plan allows " + allowed + " streams at a time – some screens may be refused.");
        }
        // the channel panel opens itself on entry to multi-view
        root.post(new MultiViewTask(this, 0));
    }

    @Override
    public final void onResume() {
        // Restarts visible cells that have a channel but no player, which after onPause means all
        // of them. It then re-applies the mute rule to the new players.
        super.onResume();
        AccountManager.setActiveTag(this, "*");
        for (CueSource cell : screens) {
            if (cell.encodedImages != null && ((FrameLayout) cell.cueTree).getVisibility() == View.VISIBLE
                    && cell.fallbackText == null) {
                startPlayer(cell);
            }
        }
        updateVolumes();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // release the wildcard tag only while this activity still holds it
        if ("*".equals(AccountManager.active)) {
            AccountManager.active = null;
        }
        // Every player is released on pause, so no stream stays open while the activity is in the
        // background.
        for (CueSource cell : screens) releasePlayer(cell);
    }

    public final void startPlayer(CueSource cell) {
        // Any old player on the cell is released first, so a cell never holds two players. An
        // empty cell stops here.
        releasePlayer(cell);
        if (cell.encodedImages == null) return;

        DefaultHttpDataSource.Factory client = new DefaultHttpDataSource.Factory();
        // The user agent is looked up per provider using the channel's tag, and redirects are
        // followed.
        client.setUserAgent(ProviderStore.getUserAgent(this, ((ChannelInfo) cell.encodedImages).tag));
        client.setAllowCrossProtocolRedirects(true);
        // short timeouts so a dead stream fails quickly
        client.setConnectTimeoutMs(12_000);
        // Reads fail after 8 s without data. Together with the 12 s connect timeout, a dead stream
        // errors out within seconds.
        client.setReadTimeoutMs(8_000);
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
        // buffering: 8 s minimum, 20 s maximum, 2 s to start, 4 s after a rebuffer
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(8_000, 20_000, 2_000, 4_000)
                .build();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this);
        renderers.setEnableDecoderFallback(true);
        renderers.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderers);
        builder.setMediaSourceFactory(new DefaultMediaSourceFactory(client, extractors));
        builder.setLoadControl(loadControl);
        // Each cell gets its own player, built from a fresh factory, load control and HTTP client.
        ExoPlayer player = builder.build();
        // The error listener is bound to this cell.
        player.addListener(new SlotErrorListener(cell));

        // The stream address is read from the channel's epg field.
        String url = ((ChannelInfo) cell.encodedImages).epg;
        Uri uri = url == null ? null : Uri.parse(url);
        // Any address containing ".m3u8", in any letter case, is marked as HLS; other addresses
        // get no MIME type.
        String mimeType = ((ChannelInfo) cell.encodedImages).epg.toLowerCase(Locale.ROOT).contains(".m3u8")
                ? "application/x-mpegURL" : null;
        MediaItem item = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();
        player.setMediaItem(item);
        ((PlayerView) cell.timestamps).setPlayer(player);
        // The player is prepared before play is called.
        player.prepare();
        player.play();
        // The player is stored only after play starts. If any step above throws, the cell stays
        // without a player, and the next layout or resume tries again.
        cell.fallbackText = player;
    }
}
