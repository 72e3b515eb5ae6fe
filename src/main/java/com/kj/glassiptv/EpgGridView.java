/*
 * Draws a scrolling two-hour programme grid and turns remote-control keys into selection moves,
 * replays, recording changes or tuning. State flows in one loop. Key handlers change
 * selectedIndex, focusTime or windowStart. updateCurrentProgramme derives currentProgramme,
 * currentStart and currentEnd from the selected channel's schedule. clampScroll keeps the selected
 * row visible, updateInfoPanel copies the result into the owning PlayerActivity, and invalidate
 * leads to onDraw. onDraw reads the same fields to highlight the selected block or gap slot and to
 * restart the marquee timer when the selection changes. Logos are loaded through a shared
 * LogoCache, and the view keeps redrawing itself only while focused text is too wide for its cell.
 */
package com.kj.glassiptv;

import app.tasks.ActionRunnable;
import app.tasks.LogoCache;

import app.ui.EpgCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.EpgGuide;
import app.ui.ViewFocusTask;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;
import app.ui.Skin;
import app.ui.TimeFormat;
import app.ui.TitleKey;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * A scrolling electronic-programme-guide grid: channels down the left,
 * a two-hour time window along the top.
 *
 *   Left / Right step through programmes and half-hour slots,
 *   Up / Down move between channels,
 *   OK replays, records or tunes the selection.
 */
public class EpgGridView extends View {

    /**
     * Null until assigned; onDraw draws nothing while it is null, and updateCurrentProgramme then
     * treats every channel as having no schedule.
     */
    public ChannelRepository guide;
    /**
     * Starts as an empty list so the size and isEmpty checks work before channels are assigned;
     * selectedIndex must stay below its size.
     */
    public List<ChannelInfo> channels = Collections.emptyList();
    public EpgCallback listener;

    /**
     * Left edge of the two-hour window in epoch ms; shiftWindow and the play/pause key keep it on
     * local half-hour boundaries via floorToHalfHour.
     */
    public long  windowStart;
    /**
     * Bounds of the selection: either a whole programme, or a half-hour slot clipped to the
     * neighbouring programmes.
     */
    public long  currentStart, currentEnd;
    public TitleKey currentProgramme;
    /**
     * Index into channels of the selected row; firstVisibleRow is the index drawn at the top of
     * the grid.
     */
    public int   selectedIndex;
    public int   firstVisibleRow;
    /**
     * Uptime at which the current selection began; it is the zero point of every marquee cycle.
     */
    public long  highlightStartMs;
    /**
     * Selection seen by the previous onDraw; the -1 start makes the first draw always start the
     * marquee timer.
     */
    public long  lastSelected = -1L, lastStart, lastEnd;
    /**
     * Reset at the start of each onDraw and set by drawScrollingText when it scrolls, so onDraw
     * knows whether to schedule another frame.
     */
    public boolean marqueeActive;
    /** Catch-up days used to limit how far back the window can be moved. */
    public int replayDays;

    // Resolved theme colours; darkMode switches the text to lighter tones with a shadow.
    public int timelineColor, rowColor, scheduledColor;
    /**
     * Resolved once in the constructor, unlike the colours set in loadThemeColors, so only those
     * three follow a later theme reload.
     */
    public final int selectedColor, focusedRowColor, replayColor, channelTextColor;
    public boolean darkMode;

    // Channel logos. Decoded off-thread + cached.
    public final LogoCache logoCache;

    // Re-resolves the glass-tinted colours and the text shadow from the current settings.
    public final void loadThemeColors() {
        // Called from the constructor, where the density and paint field initialisers have already
        // run, and callable again whenever settings change.
        Context c = getContext();
        timelineColor  = RecordingManager.applyTextAlpha(c, Skin.resolveColor(c, R.attr.guideTimeline));
        rowColor       = RecordingManager.applyTextAlpha(c, Skin.resolveColor(c, R.attr.guideRow));
        scheduledColor = RecordingManager.applyTextAlpha(c, Skin.resolveColor(c, R.attr.guideScheduled));

        // With a glass level set, the text turns light and gets a drop shadow.
        boolean lightText = RecordingManager.getGlassLevel(c) > 0;
        // Kept in darkMode so drawProgramme and onDraw pick the lighter text tones that go with
        // the shadow.
        darkMode = lightText;
        Paint tx = subtitlePaint, ti = titlePaint;
        // The shadow radius and offset scale with density so they look the same on every screen.
        if (lightText) { tx.setShadowLayer(4f * density, 0, 1.5f * density, 0xE6000000); ti.setShadowLayer(4f * density, 0, 1.5f * density, 0xE6000000); }
        else { tx.clearShadowLayer(); ti.clearShadowLayer(); }
        // Repaints so the new colours and shadows show at once.
        invalidate();
    }

    /**
     * Field initialisers run in order, so every field below that uses density must stay after this
     * one.
     */
    public final float density = getResources().getDisplayMetrics().density;
    /** Channel column width, in pixels. */
    public final float channelColumnWidth = 250 * density;
    /** Height of one channel row, in pixels. */
    public final float rowHeight = 58 * density;

    /**
     * Paints and rects are reused by every draw call so onDraw allocates none of them per frame;
     * callers set colour and bounds each time before use.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final RectF cellRect = new RectF();
    public final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF logoRect = new RectF();
    /** Height of the time strip at the top, in pixels. */
    public final float headerHeight = 34 * density;

    public EpgGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text sizes follow the user's font scale.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Sizes use scaledDensity while layout uses density, so text grows with the font setting
        // but cells do not.
        titlePaint.setTextSize(15.5f * scaledDensity);
        titlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        subtitlePaint.setTextSize(12.5f * scaledDensity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        logoCache = new LogoCache(context, new ActionRunnable(this, 8));
        // These colours are final, so they are resolved once here; theme changes afterwards reach
        // only the ones set in loadThemeColors.
        selectedColor = Skin.resolveColor(context, R.attr.gIptvAccent);
        focusedRowColor = Skin.resolveColor(context, R.attr.guideFocusedRow);
        loadThemeColors();
        replayColor = Skin.resolveColor(context, R.attr.guideReplay);
        channelTextColor = Skin.resolveColor(context, R.attr.guideChannelText);
    }

    /** Number of rows that fit vertically on the current screen. */
    public final int visibleRowCount() {
        // E.g. a 600px-high view at density 1 gives (600 - 34) / 58 = 9.76, so 9 rows; the floor
        // of 1 keeps page jumps moving even before layout.
        return Math.max(1, (int) ((getHeight() - headerHeight) / rowHeight));
    }

    public final void clampScroll() {
        // Without a height, visibleRowCount would report 1 and the list would scroll as if one row
        // were visible; onSizeChanged calls this again once laid out.
        if (getHeight() == 0) return;                  // no layout yet
        int visible = visibleRowCount();
        if (selectedIndex < firstVisibleRow) firstVisibleRow = selectedIndex;
        // Scrolls only as far as needed: with 9 visible rows, selectedIndex 20 and firstVisibleRow
        // 5, 20 >= 14 so firstVisibleRow becomes 12 and the selection sits on the last row.
        if (selectedIndex >= firstVisibleRow + visible) firstVisibleRow = selectedIndex - visible + 1;
        // Keeps the last page full, e.g. 15 channels with 9 visible rows cap firstVisibleRow at 6;
        // with fewer channels than rows it stays 0.
        firstVisibleRow = Math.max(0, Math.min(firstVisibleRow, Math.max(0, channels.size() - visible)));
    }

    /** Draws one cell on the timeline spanning {@code vStart}→{@code vEnd}, with its title and optional subtitle. */
    public final void drawProgramme(Canvas canvas, float trackTop, long vStart, long vEnd, float sidebarWidth,
                               double pxPerMs, String title, String subtitle, boolean selected, boolean scheduled, boolean truncatedStart) {
        // Time maps linearly to x from the end of the sidebar; cells may reach past the view
        // edges, and the canvas drops what lies outside.
        float cellLeft  = (float) (sidebarWidth + (vStart - windowStart) * pxPerMs);
        float cellRight = (float) (sidebarWidth + (vEnd - windowStart) * pxPerMs);
        // A 1.5dp inset on every side leaves a 3dp gap between neighbouring cells and between
        // rows.
        cellRect.set(cellLeft + 1.5f * density, trackTop + 1.5f * density,
                     cellRight - 1.5f * density, trackTop + rowHeight - 1.5f * density);
        if (cellRect.width() < 1) return; // sub-pixel slot — nothing worth drawing

        // Selected = accent fill; scheduled = tinted; else the plain row colour.
        fillPaint.setColor(selected ? selectedColor
                                    : scheduled ? scheduledColor : rowColor);
        canvas.drawRoundRect(cellRect, 4 * density, 4 * density, fillPaint);

        // Clip the text so a long title can't spill past the cell / grid edge.
        canvas.save();
        canvas.clipRect(cellRect.left + 6 * density, cellRect.top,
                        cellRect.right - 6 * density, cellRect.bottom);
        // Text starts 10dp inside the cell, 4dp right of the clip edge, so a scrolling title
        // slides out under the clip.
        float textLeft = cellRect.left + 10 * density;
        // Selected = white; cells without a subtitle get a subdued title.
        titlePaint.setColor(selected ? Color.WHITE : subtitle == null
                ? (darkMode ? 0xFFC3CBD6 : 0xFF6B7584) : 0xFFE6EBF2);
        String shownTitle = truncatedStart ? "\u2039 " + title : title; // mark a block that started before the window
        // A title alone sits at 58% of the row height; with a subtitle it moves up to 46% to leave
        // room for the subtitle at 78%.
        drawScrollingText(canvas, shownTitle, textLeft, trackTop + rowHeight * (subtitle == null ? 0.58f : 0.46f),
                cellRect.right - 6 * density, titlePaint, selected);
        if (subtitle != null) {
            subtitlePaint.setColor(selected ? 0xFFDDE8FF : (darkMode ? 0xFFC9D0DA : 0xFF8994A3));
            canvas.drawText(subtitle, textLeft, trackTop + rowHeight * 0.78f, subtitlePaint);
        }
        // Restores the clip saved before the text so later cells and rows draw unclipped.
        canvas.restore();
    }

    /** Recomputes the programme + times behind the current selection at {@code focusTime}. On a scheduled block the
     * whole block is selected; in a gap the half-hour slot containing {@code focusTime} is selected, clamped to the
     * neighbouring programmes. The programme is null when the selection is a gap or there is nothing to show. */
    public final void updateCurrentProgramme() {
        // Cleared first so every early return leaves the selection as a gap.
        currentProgramme = null;
        if (channels.isEmpty()) return;
        // Requires selectedIndex to be within channels; a null guide is handled like a channel
        // with no schedule.
        TitleKey[] programmes = guide != null ? guide.guide.scheduleFor(channels.get(selectedIndex)) : null;
        // Without a schedule the selection is the plain half-hour slot, e.g. focus 20:40 selects
        // 20:30 to 21:00.
        currentStart = floorToHalfHour(focusTime);   // the half-hour slot containing focusTime
        currentEnd = currentStart + 1_800_000;
        if (programmes == null) return;              // no schedule — keep the slot
        // The code below treats idx as the last programme starting at or before focusTime, with
        // idx + 1 as the next one and a negative idx when none starts that early.
        int idx = EpgGuide.findIndex(programmes, focusTime);
        if (idx >= 0 && programmes[idx].expiresAt > focusTime) {
            // Focus is on a scheduled block: select the full block.
            currentProgramme = programmes[idx];
            currentStart = currentProgramme.timestamp;
            currentEnd = currentProgramme.expiresAt;
            return;
        }
        // Focus is in a gap: clamp the slot between the previous and the next programme.
        if (idx >= 0) currentStart = Math.max(currentStart, programmes[idx].expiresAt);
        int next = idx + 1;
        if (next < programmes.length) currentEnd = Math.min(currentEnd, programmes[next].timestamp);
    }

    /** Horizontal text that fits between {@code leftX} and {@code rightLimit} is drawn normally. When a row/block is
     * focused and the text exceeds that room it scrolls (marquee) so the full title is readable. */
    public final void drawScrollingText(Canvas canvas, String text, float leftX, float baseline, float rightLimit, Paint paint, boolean scroll) {
        // Measured on every call, so the scroll length follows the paint's current size and the
        // text passed in.
        float width = paint.measureText(text);
        if (!scroll || leftX + width <= rightLimit) { canvas.drawText(text, leftX, baseline, paint); return; }
        // Only reached for focused text that overflows, so marqueeActive stays false while
        // everything fits.
        marqueeActive = true;
        // Pause 1.5s at the start, then scroll at a steady pace.
        float PPS = 45 * density / 1000f;            // pixels per millisecond
        float gap = 48 * density;                    // breathing space before the text repeats
        // One cycle is a 1500ms pause plus the time to move width + gap; e.g. at density 1 a 300px
        // title with a 48px gap moves 348 / 0.045 = 7733ms, so the cycle repeats every 9233ms from
        // highlightStartMs.
        long elapsed = (SystemClock.uptimeMillis() - highlightStartMs) % ((long) ((width + gap) / PPS) + 1500L);
        float offset = elapsed < 1500 ? 0 : (elapsed - 1500) * PPS;
        // The second copy drawn width + gap further right keeps the loop seamless when the offset
        // wraps back to 0.
        float x = leftX - offset;
        canvas.drawText(text, x, baseline, paint);
        canvas.drawText(text, x + width + gap, baseline, paint); // wraps around to follow
    }

    /** Draws an unscheduled gap [gapStart, gapEnd) as half-hour cells, labelled "Replay" when it can be replayed,
     * "● Recording set" when a recording overlaps it, else "No information". */
    public final void drawGapSegments(Canvas canvas, int channelIndex, float trackTop, long gapStart, long gapEnd,
                                 float sidebarWidth, double pxPerMs) {
        // Starting at the half-hour containing gapStart keeps slot edges on the grid of the time
        // strip, e.g. a gap 20:10 to 21:20 becomes 20:10–20:30, 20:30–21:00 and 21:00–21:20.
        long t = floorToHalfHour(gapStart);
        while (t < gapEnd) {
            long cs = Math.max(t, gapStart), ce = Math.min(t + 1_800_000, gapEnd);
            // Advanced before the empty-cell check so the continue below cannot loop forever.
            t += 1_800_000;
            // A gap slot is highlighted only on the selected row, when no programme is selected and it overlaps the selection.
            boolean sel = channelIndex == selectedIndex && currentProgramme == null
                    && cs < currentEnd && ce > currentStart;
            if (ce <= cs) continue;

            ChannelInfo ch = channels.get(channelIndex);
            long now = System.currentTimeMillis();
            // The channel's number is used as its catch-up days: a slot is replayable only when it
            // has fully ended and starts within that many days before now.
            boolean isReplay = ch.number > 0 && ce <= now && cs >= now - ch.number * 24 * HOUR_MS;
            // Only slots that end in the future are checked against recordings; the lookup runs
            // for each such slot on every frame.
            boolean isRecorded = ce > now && RecordingManager.findOverlapping(getContext(), ch.url, cs, ce) != null;
            String title    = isReplay ? "\u21ba Replay"      : isRecorded ? "\u25CF Recording set"  : "No information";
            String subtitle = isReplay ? TimeFormat.formatRange(getContext(), cs, ce) : null;
            // Gap cells are never tinted as on now and never marked as starting before the window.
            drawProgramme(canvas, trackTop, cs, ce, sidebarWidth, pxPerMs, title, subtitle, sel, false, false);
        }
    }

    public final void moveSelection(int delta) {
        int count = channels.size();
        if (count == 0) return;
        // focusTime is not changed, so the new row selects whatever covers the same time.
        int next = selectedIndex + delta;
        // A single step wraps around the ends; a page jump stops at them.
        if (next < 0) next = delta == -1 ? count - 1 : 0;
        else if (next >= count) next = delta == 1 ? 0 : count - 1;
        selectedIndex = next;
        // The programme is recomputed for the new row before the panel reads it and before the
        // redraw highlights it.
        updateCurrentProgramme();
        clampScroll();
        updateInfoPanel();
        invalidate();
    }

    /** Moves the selection to the next (right) or previous (left) programme or slot, panning the time window when the
     * selection leaves it. Right stops 46 hours ahead; left stops at the catch-up span (at most 3 days), or two hours
     * back when the channel list has no catch-up. */
    public final void shiftWindow(int direction) {
        if (channels.isEmpty()) return;
        if (direction > 0) {
            // Right stops once the selection ends 46 hours or more after now.
            if (currentEnd >= System.currentTimeMillis() + 46 * HOUR_MS) return;
            // Focusing on currentEnd selects whatever starts exactly where the current selection
            // ends: the next programme or the next slot.
            focusTime = currentEnd;
            updateCurrentProgramme();
            // Pans only after the selection starts 90 minutes or more into the window, keeping
            // half an hour of context: window 20:00 with a selection at 21:40 gives floor 21:30
            // minus 30 minutes, so the window becomes 21:00.
            if (currentStart >= windowStart + 90 * 60_000L) {
                long preview = floorToHalfHour(currentStart) - 1_800_000L;
                windowStart = Math.max(windowStart, preview);
            }
        } else {
            long last = currentStart - 1;                   // just before the current selection
            // E.g. replayDays 7 is capped to three days; 0 allows two hours back.
            long reach = replayDays > 0 ? Math.min(replayDays, 3) * 24 * HOUR_MS : 2 * HOUR_MS;
            long floor = floorToHalfHour(System.currentTimeMillis() - reach);
            // The floor is on the half-hour grid, so the earliest reachable slot lines up with the
            // slots drawn in gaps.
            if (last < floor) return;                       // already at the earliest reachable time
            focusTime = last;
            updateCurrentProgramme();
            if (currentStart < windowStart) {
                // The later of the two values wins, so one step moves the window back by at most
                // 90 minutes, and it is never moved before floor.
                long historyContext = floorToHalfHour(Math.max(currentStart, windowStart - 90 * 60_000L));
                windowStart = Math.max(floor, historyContext);
            }
        }
        // Up and Down reuse focusTime on the new row, so anchoring it to the visible start of the
        // selection makes them land on what airs at the window's left part of the selection.
        focusTime = Math.max(currentStart, windowStart);
        updateInfoPanel();
        invalidate();
    }

    /** Fills the player's info panel with the selected channel, programme, time and the action OK would take. */
    public final void updateInfoPanel() {
        // With no listener or no channels there is no panel to fill.
        if (listener == null || channels.isEmpty()) return;
        ChannelInfo channel = channels.get(selectedIndex);
        TitleKey programme = currentProgramme;
        long start = currentStart, end = currentEnd;
        // listener.owner must be a PlayerActivity.
        PlayerActivity activity = (PlayerActivity) listener.owner;
        long now = System.currentTimeMillis();
        StringBuilder header = new StringBuilder().append(channel.index).append("   ").append(channel.name);
        // The group name is appended unless it is "All channels".
        header.append("All channels".equals(activity.selectedGroup) ? "" : "   \u00b7   " + activity.selectedGroup);
        activity.channelLabel.setText(header.toString());
        activity.programmeTitle.setText(programme != null ? programme.rawTitle : "No programme information");
        String time = TimeFormat.dayLabel(start) + "   " + TimeFormat.formatRange(activity, start, end);
        // On now: the hint depends on whether a recording overlaps the selection.
        if (start <= now && end > now) {
            time += RecordingManager.findOverlapping(activity, channel.url, start, end) != null
                    ? "   \u00b7   \u25cf recording   (\u2630 to stop)"
                    : "   \u00b7   on now   \u00b7   \u2630 to record";
        } else if (end <= now && channel.number > 0 && start >= now - channel.number * 86400000L) {
            time += "   \u00b7   \u21ba press OK to replay";
        } else if (start > now) {
            time += RecordingManager.findOverlapping(activity, channel.url, start, end) != null
                    ? "   \u00b7   \u25cf will be recorded (OK to cancel)"
                    : programme != null ? "   \u00b7   press OK to record" : "   \u00b7   press OK to set a recording";
        }
        activity.programmeTime.setText(time);
        activity.programmeDescription.setText(programme != null ? programme.subtitle : "");
    }

    /** Recomputes the current selection and the info panel without moving, so time-dependent labels stay current. */
    public final void refresh() {
        // Keeps focusTime and the row, so only the derived selection and the labels change.
        if (channels.isEmpty()) return;
        updateCurrentProgramme();
        updateInfoPanel();
        invalidate();
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first call with a real height is where the scroll position can be clamped.
        clampScroll();
    }

    @Override public final void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Nothing is drawn until a guide is set, not even the time strip.
        if (guide == null) return;

        // Restart the marquee timer whenever the selection changes (row
        // hop or programme-to-programme).
        if (lastSelected != selectedIndex || lastStart != currentStart || lastEnd != currentEnd) {
            lastSelected = selectedIndex; lastStart = currentStart; lastEnd = currentEnd;
            highlightStartMs = SystemClock.uptimeMillis();
        }
        marqueeActive = false; // set below by any text too wide to fit in its cell

        float sidebarWidth = channelColumnWidth;
        // E.g. a 1920px view at density 1 gives 1670 / 7.2E6 px per ms, so a programme starting 30
        // minutes after windowStart is drawn at 250 + 417.5 = 667.5px.
        double pxPerMs = (width - sidebarWidth) / 7.2E06;     // the window spans two hours
        long nowMs = System.currentTimeMillis();
        long windowEnd = windowStart + 7_200_000L;

        // Time strip with the day label at its left.
        fillPaint.setColor(timelineColor);
        canvas.drawRect(0, 0, width, headerHeight, fillPaint);

        subtitlePaint.setColor(0xFFB8C2CF);
        canvas.drawText(TimeFormat.dayLabel(windowStart), 14 * density, headerHeight * 0.66f, subtitlePaint);

        // Half-hour ticks + times, in the same grey as the day label.
        for (long t = windowStart; t < windowEnd; t += 30 * 60_000) {
            float x = (float) (sidebarWidth + (t - windowStart) * pxPerMs);
            fillPaint.setColor(0x33FFFFFF);
            canvas.drawRect(x, headerHeight - 10 * density, x + density, headerHeight, fillPaint);
            canvas.drawText(TimeFormat.formatTime(getContext(), t), x + 6 * density, headerHeight * 0.66f, subtitlePaint);
        }

        // Channel rows.
        EpgGuide programmes = guide.guide;
        int rowsToDraw = visibleRowCount();
        // Using <= draws one more row than fully fits so a partly visible row fills the bottom;
        // the height check below stops the loop.
        for (int row = 0; row <= rowsToDraw && (firstVisibleRow + row) < channels.size(); row++) {
            int index = firstVisibleRow + row;
            ChannelInfo channel = channels.get(index);
            float top = headerHeight + row * rowHeight;
            if (top >= height) break;

            // Channel cell on the left: number, catch-up marker, logo and name.
            boolean selectedRow = index == selectedIndex;
            fillPaint.setColor(selectedRow ? focusedRowColor : rowColor);
            // The channel cell ends 2dp short of the timeline and leaves 1dp above and below,
            // giving visible separators.
            cellRect.set(0, top + density, sidebarWidth - 2 * density, top + rowHeight - density);
            canvas.drawRect(cellRect, fillPaint);

            subtitlePaint.setColor(darkMode ? 0xFFD5DBE4 : channelTextColor);
            canvas.drawText(String.valueOf(channel.index), 10 * density, top + rowHeight * 0.58f, subtitlePaint);

            // Catch-up marker under the number, only on channels that offer replay.
            if (channel.number > 0) {
                subtitlePaint.setColor(replayColor);
                canvas.drawText("\u21ba", 10 * density, top + rowHeight * 0.88f, subtitlePaint);
            }

            // Cached logo, or queue a load unless it is already pending or has failed before.
            String icon = channel.icon;
            int logoWidth = (int) (60 * density), logoHeight = (int) (38 * density);
            Bitmap logo;
            // An icon that failed is skipped on every later frame, and pending.add returns false
            // while a load is queued, so each icon is posted at most once at a time.
            if (icon != null && !icon.isEmpty() && !logoCache.failed.contains(icon)) {
                logo = logoCache.cache.get(icon);
                if (logo == null && logoCache.pending.add(icon)) {
                    logoCache.handler.post(new ViewFocusTask(logoCache, icon, logoWidth, logoHeight, 1));
                }
            } else {
                logo = null;
            }
            if (logo != null) {
                float maxW = 60 * density, maxH = 38 * density, shift = 48 * density;
                // Fits the logo inside a 60x38dp box keeping its aspect ratio, e.g. a 200x100 logo
                // at density 1 scales by min(0.3, 0.38) = 0.3 to 60x30, placed at x 48 and centred
                // vertically in the row.
                float scale = Math.min(maxW / logo.getWidth(), maxH / logo.getHeight());
                float w = logo.getWidth() * scale, h = logo.getHeight() * scale;
                float left = shift + (maxW - w)/2f, vtop = top + (rowHeight - h)/2f;
                logoRect.set(left, vtop, left + w, vtop + h); // logical bounds; filtering smooths the downscale
                canvas.drawBitmap(logo, null, logoRect, logoPaint);
            }

            canvas.save();
            // The name area starts at 114dp, just right of the 48dp to 108dp logo box, and is
            // clipped so a long name scrolls inside it.
            canvas.clipRect(114 * density, top, sidebarWidth - 8 * density, top + rowHeight);
            titlePaint.setColor(selectedRow ? Color.WHITE : 0xFFDDE3EA);
            drawScrollingText(canvas, channel.name, 114 * density, top + rowHeight * 0.58f, sidebarWidth - 8 * density, titlePaint, selectedRow);
            canvas.restore();

            // Schedule for this single channel — one lookup, reused by every block and gap below.
            TitleKey[] schedule = programmes.scheduleFor(channel);
            long cursor = windowStart;
            if (schedule != null) {
                // Starts at the programme covering windowStart; max(0, ...) starts from the first
                // programme when none starts before the window.
                for (int i = Math.max(0, EpgGuide.findIndex(schedule, cursor)); i < schedule.length; i++) {
                    TitleKey p = schedule[i];
                    if (p.timestamp >= windowEnd) break;
                    if (p.expiresAt <= cursor) continue;                    // wholly before the cursor

                    // Empty time between the cursor and the next programme is drawn as half-hour
                    // gap cells.
                    if (p.timestamp > cursor) drawGapSegments(canvas, index, top, cursor, p.timestamp, sidebarWidth, pxPerMs);
                    // The block is clipped to the window, while the subtitle keeps the programme's
                    // full times.
                    long seg0 = Math.max(p.timestamp, cursor);
                    long seg1 = Math.min(p.expiresAt, windowEnd);

                    // Highlighted only on the selected row when this block is the selected programme.
                    boolean highlighted = selectedRow && currentProgramme == p;
                    // The programme airing now gets the scheduled tint through drawProgramme's
                    // scheduled flag.
                    boolean onNow = p.timestamp <= nowMs && p.expiresAt > nowMs;
                    boolean gone = p.expiresAt <= nowMs;
                    // Same catch-up rule as for gap slots: fully ended and started within the
                    // channel's number of days.
                    boolean replay = channel.number > 0 && gone && p.timestamp >= nowMs - channel.number * 24 * HOUR_MS;
                    String title = replay ? "\u21ba " + p.rawTitle
                                         : !gone && RecordingManager.findOverlapping(getContext(), channel.url, p.timestamp, p.expiresAt) != null
                                         ? "\u25CF " + p.rawTitle : p.rawTitle;
                    String subtitle = TimeFormat.formatRange(getContext(), p.timestamp, p.expiresAt);
                    // A block that began before windowStart is marked with a leading arrow.
                    drawProgramme(canvas, top, seg0, seg1, sidebarWidth, pxPerMs, title, subtitle, highlighted, onNow, p.timestamp < windowStart);
                    // Taking the max keeps the cursor from moving back when programmes overlap.
                    cursor = Math.max(cursor, p.expiresAt);
                }
            }
            // Fills the rest of the window with gap cells; with no schedule the whole row becomes
            // gap cells.
            if (cursor < windowEnd) drawGapSegments(canvas, index, top, cursor, windowEnd, sidebarWidth, pxPerMs);
        }

        // "Now" line from the bottom of the time strip down over the grid.
        if (nowMs >= windowStart && nowMs < windowEnd) {
            float nowX = (float) (sidebarWidth + (nowMs - windowStart) * pxPerMs);
            fillPaint.setColor(0xFFFF4D4D);
            canvas.drawRect(nowX - density, headerHeight - 6 * density, nowX + density, height, fillPaint);
        }

        // Re-render ~30fps so long text scrolls smoothly while a row/block is selected.
        if (marqueeActive) postInvalidateDelayed(33);
    }

    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:      moveSelection(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:    moveSelection(1);  return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:   shiftWindow(1);    return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:    shiftWindow(-1);   return true;
            // Rewind, fast forward, page and channel keys all jump a page, which moveSelection
            // stops at the ends instead of wrapping.
            case KeyEvent.KEYCODE_MEDIA_REWIND:       moveSelection(-visibleRowCount()); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: moveSelection(visibleRowCount());  return true;
            case KeyEvent.KEYCODE_PAGE_UP:      moveSelection(-visibleRowCount()); return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:    moveSelection(visibleRowCount());  return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:   moveSelection(-visibleRowCount()); return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: moveSelection(visibleRowCount());  return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:   // jump the timeline back to "now"
                long now = System.currentTimeMillis();
                // Puts the window's left edge on the half-hour containing now and selects what
                // airs now on the current row.
                windowStart = floorToHalfHour(now);
                focusTime = now;
                updateCurrentProgramme();
                updateInfoPanel();
                invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // A held OK auto-repeats — only the first press acts.
                if (event.getRepeatCount() == 0 && !channels.isEmpty() && listener != null) {
                    ChannelInfo channel = channels.get(selectedIndex);
                    TitleKey programme = currentProgramme;
                    long start = currentStart, end = currentEnd;
                    long nowMs = System.currentTimeMillis();
                    PlayerActivity activity = (PlayerActivity) listener.owner;
                    // The action depends on where the selection lies against now: fully past,
                    // fully future, or spanning now.
                    if (end <= nowMs) {
                        // Past: replay the programme, or the bare slot when the guide has none there.
                        activity.replayProgramme(channel, programme == null ? new TitleKey(start, end, "Recording", "") : programme);
                    } else if (start > nowMs) {
                        // Future: cancel an existing recording, or set one.
                        RecordingInfo recording = RecordingManager.findOverlapping(activity, channel.url, start, end);
                        if (recording != null) {
                            RecordingManager.stopRecording(activity, recording.recordId);
                            activity.showBanner("Recording cancelled: " + recording.recordingTitle, false);
                        } else if (programme == null) {
                            activity.showRecordDialog(channel, null, start, end);
                        } else {
                            activity.startRecording(channel, programme.rawTitle, start, end);
                        }
                        // Refreshes the guide so the recording marks and panel hint reflect the
                        // change at once.
                        activity.epgGrid.refresh();
                    } else {
                        // On now: OK on the playing channel closes the guide; any other channel is tuned.
                        ChannelInfo playing = activity.currentChannel;
                        // The playing channel is matched by URL, not by object identity.
                        if (playing != null && playing.url.equals(channel.url)) {
                            activity.hideGuide();
                        } else {
                            activity.playChannel(channel);
                        }
                    }
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Floors an epoch-ms time to its local half-hour slot. */
    public static long floorToHalfHour(long timestamp) {
        // Adding the local offset before flooring makes slots begin at local :00 and :30, also in
        // zones offset by a quarter hour; floorDiv keeps times before the epoch flooring
        // downwards.
        long offsetMs = TimeZone.getDefault().getOffset(timestamp); // local UTC offset
        return Math.floorDiv(timestamp + offsetMs, 1_800_000L) * 1_800_000L - offsetMs;
    }

    private static final long HOUR_MS = 3_600_000L;

    /**
     * Set by shiftWindow, the play/pause key and refresh callers; updateCurrentProgramme reads it
     * to pick the programme or slot on the selected row.
     */
    public long focusTime; // the time the selection is anchored to
}
