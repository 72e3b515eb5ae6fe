/*
 * Small stand-in for androidx.recyclerview.widget.RecyclerView (androidx.recyclerview is not served
 * here). Same public names as the real library, only the members this app uses. It really works:
 * a layout pass creates holders per view type, binds them (with payloads), lays the rows out in a
 * line or a grid for the visible range plus one row on each side, recycles the rest per view type;
 * notify* rebinds; scrollToPosition / scrollToPositionWithOffset move the rows; when a row takes
 * focus it is scrolled into view, so D-pad focus walks on to the next row.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    /**
     * Null until set, unlike the library, which starts with a DefaultItemAnimator, so
     * getItemAnimator() there is not null by default.
     */
    private ItemAnimator mItemAnimator;
    private final RecyclerViewDataObserver mObserver = new RecyclerViewDataObserver();
    /** Holders currently attached as children, in layout order. */
    private final ArrayList<ViewHolder> mAttached = new ArrayList<>();
    private final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<>();
    /**
     * At most ten pooled holders are kept per view type, where the library's pool defaults to five
     * per type.
     */
    private static final int MAX_SCRAP = 10;

    // Scroll state: row mAnchorRow starts at mAnchorOffset pixels from the start padding.
    private int mAnchorRow;
    private int mAnchorOffset;
    /** Position to bring into view at the next layout (scrollToPosition), or NO_POSITION. */
    private int mPendingVisiblePosition = NO_POSITION;

    private boolean mFirstLayoutComplete;
    private boolean mDataSetChanged;
    private boolean mPendingUpdates;
    private boolean mComputingLayout;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClipChildren(true);
        setWillNotDraw(true);
    }

    // ---- configuration ------------------------------------------------------------------------

    public void setLayoutManager(LayoutManager layout) {
        if (layout == mLayout) return;
        recycleAll();
        if (mLayout != null) mLayout.mRecyclerView = null;
        mLayout = layout;
        if (layout != null) layout.mRecyclerView = this;
        mAnchorRow = 0;
        mAnchorOffset = 0;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.unregisterAdapterDataObserver(mObserver);
        recycleAll();
        mPool.clear();
        if (mAdapter != null) mAdapter.onDetachedFromRecyclerView(this);
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            adapter.onAttachedToRecyclerView(this);
        }
        mAnchorRow = 0;
        mAnchorOffset = 0;
        markChanged(true);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * The flag is ignored: this always does a full setAdapter, which also empties the view pool,
     * while the library's swapAdapter keeps the pool for the new adapter.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    /**
     * Ignored here; in the library a fixed size lets item changes skip a full re-measure of the
     * RecyclerView.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Ignored here: there is no cache of off-screen views beside the pool, unlike the library,
     * which keeps this many views for rebinding without the adapter.
     */
    public void setItemViewCacheSize(int size) {
    }

    // ---- queries --------------------------------------------------------------------------------

    public boolean hasPendingAdapterUpdates() {
        return !mFirstLayoutComplete || mPendingUpdates;
    }

    public boolean isComputingLayout() {
        return mComputingLayout;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (mDataSetChanged) return null;
        for (ViewHolder holder : mAttached) {
            if (holder.mPosition == position && !holder.mInvalid) return holder;
        }
        return null;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        for (ViewHolder holder : mAttached) {
            if (holder.mPosition == position) return holder;
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        // A view whose parent is another view gives null here, unlike the library, which throws
        // IllegalArgumentException for a view that is not its direct child.
        if (child == null || child.getParent() != this) return null;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    public View findContainingItemView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && parent != this && parent instanceof View) {
            view = (View) parent;
            parent = view.getParent();
        }
        return parent == this ? view : null;
    }

    public ViewHolder findContainingViewHolder(View view) {
        View itemView = findContainingItemView(view);
        return itemView == null ? null : getChildViewHolder(itemView);
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAbsoluteAdapterPosition() : NO_POSITION;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getLayoutPosition() : NO_POSITION;
    }

    // ---- scrolling ------------------------------------------------------------------------------

    public void scrollToPosition(int position) {
        if (mLayout != null) mLayout.scrollToPosition(position);
    }

    /**
     * Jumps at once with no animation, unlike the library, which scrolls there gradually with a
     * smooth scroller.
     */
    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mLayout == null) return;
        mAnchorOffset -= isVertical() ? y : x;
        mPendingVisiblePosition = NO_POSITION;
        layoutNow();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Like the real RecyclerView: absolute scrolling is not supported, the view keeps no scroll.
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return isVertical() && canScrollMain(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !isVertical() && canScrollMain(direction);
    }

    void scrollToPositionWithOffset(int position, int offset) {
        mAnchorRow = Math.max(0, position) / spanCount();
        mAnchorOffset = offset;
        mPendingVisiblePosition = NO_POSITION;
        requestLayout();
    }

    void scrollToVisible(int position) {
        mPendingVisiblePosition = Math.max(0, position);
        requestLayout();
    }

    private boolean canScrollMain(int direction) {
        int count = itemCount();
        if (count == 0 || mAttached.isEmpty()) return false;
        int extent = mainExtent();
        if (direction < 0) {
            return firstLaidOutRowStart() < 0 || rowOf(mAttached.get(0).mPosition) > 0 || hasRowBefore();
        }
        return lastLaidOutRowEnd() > extent || hasRowAfter();
    }

    private boolean hasRowBefore() {
        for (ViewHolder h : mAttached) if (mainStart(h.itemView) < 0) return true;
        return false;
    }

    private boolean hasRowAfter() {
        int extent = mainExtent();
        int last = -1;
        for (ViewHolder h : mAttached) last = Math.max(last, h.mPosition);
        for (ViewHolder h : mAttached) if (mainEnd(h.itemView) > extent) return true;
        return last >= 0 && last < itemCount() - 1;
    }

    private int firstLaidOutRowStart() {
        int min = Integer.MAX_VALUE;
        for (ViewHolder h : mAttached) min = Math.min(min, mainStart(h.itemView));
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    private int lastLaidOutRowEnd() {
        int max = 0;
        for (ViewHolder h : mAttached) max = Math.max(max, mainEnd(h.itemView));
        return max;
    }

    // ---- focus ----------------------------------------------------------------------------------

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (mComputingLayout || mLayout == null) return;
        ViewHolder holder = getChildViewHolder(child);
        if (holder == null) return;
        // Brings the focused row fully into view, aligning it to the edge it crossed.
        int extent = mainExtent();
        int start = mainStart(child) - marginBefore(child);
        int end = mainEnd(child) + marginAfter(child);
        if (start < 0) {
            mAnchorRow = rowOf(holder.mPosition);
            mAnchorOffset = 0;
            mPendingVisiblePosition = NO_POSITION;
            layoutNow();
        } else if (end > extent) {
            mAnchorRow = rowOf(holder.mPosition);
            mAnchorOffset = Math.max(0, extent - (end - start));
            mPendingVisiblePosition = NO_POSITION;
            layoutNow();
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View result = super.focusSearch(focused, direction);
        if (mLayout == null || mAdapter == null || focused == null) return result;
        ViewHolder holder = findContainingViewHolder(focused);
        if (holder == null || (result != null && findContainingItemView(result) != null)) return result;
        // At the edge of the laid-out rows: bind the next row in that direction and search again.
        int step = directionStep(direction);
        if (step == 0) return result;
        int next = rowOf(holder.mPosition) + step;
        int rows = rowCount();
        if (next < 0 || next >= rows) return result;
        mPendingVisiblePosition = next * spanCount();
        layoutNow();
        View retry = super.focusSearch(focused, direction);
        return retry != null ? retry : result;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Rows in view first, so a focus request does not land on the extra row beyond an edge.
        int extent = mainExtent();
        List<View> shown = new ArrayList<>();
        List<View> beyond = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            (mainEnd(child) > 0 && mainStart(child) < extent ? shown : beyond).add(child);
        }
        if (direction == View.FOCUS_UP || direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD) {
            Collections.reverse(shown);
            Collections.reverse(beyond);
        }
        shown.addAll(beyond);
        for (View child : shown) {
            if (child.requestFocus(direction, previouslyFocusedRect)) return true;
        }
        return false;
    }

    private int directionStep(int direction) {
        boolean vertical = isVertical();
        switch (direction) {
            case View.FOCUS_DOWN: return vertical ? 1 : 0;
            case View.FOCUS_UP: return vertical ? -1 : 0;
            case View.FOCUS_RIGHT: return vertical ? 0 : 1;
            case View.FOCUS_LEFT: return vertical ? 0 : -1;
            case View.FOCUS_FORWARD: return 1;
            case View.FOCUS_BACKWARD: return -1;
            default: return 0;
        }
    }

    // ---- adapter changes ------------------------------------------------------------------------

    private void markChanged(boolean dataSet) {
        if (dataSet) {
            mDataSetChanged = true;
            for (ViewHolder h : mAttached) h.mInvalid = true;
        }
        mPendingUpdates = true;
        requestLayout();
        invalidate();
    }

    private void onRangeChanged(int start, int count, Object payload) {
        for (ViewHolder h : mAttached) {
            if (h.mPosition >= start && h.mPosition < start + count) {
                if (payload == null) {
                    h.mFullUpdate = true;
                    h.mPayloads.clear();
                } else if (!h.mFullUpdate) {
                    h.mPayloads.add(payload);
                }
                h.mNeedsBind = true;
            }
        }
        markChanged(false);
    }

    /**
     * Inserts and removals invalidate every attached holder, so each one is rebound and reports
     * NO_POSITION until the next layout; the library keeps the holders, shifts their positions and
     * binds only the new items.
     */
    private void onRangeShifted(int start, int delta) {
        int anchorPosition = mAnchorRow * spanCount();
        if (anchorPosition >= start) {
            mAnchorRow = Math.max(0, anchorPosition + delta) / spanCount();
        }
        markChanged(true);
    }

    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override public void onChanged() { markChanged(true); }
        @Override public void onItemRangeChanged(int positionStart, int itemCount) { onRangeChanged(positionStart, itemCount, null); }
        @Override public void onItemRangeChanged(int positionStart, int itemCount, Object payload) { onRangeChanged(positionStart, itemCount, payload); }
        @Override public void onItemRangeInserted(int positionStart, int itemCount) { onRangeShifted(positionStart, itemCount); }
        @Override public void onItemRangeRemoved(int positionStart, int itemCount) { onRangeShifted(positionStart, -itemCount); }
        /**
         * A move is handled as a whole data-set change, with every holder rebound, while the
         * library only moves the affected holders.
         */
        @Override public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) { markChanged(true); }
    }

    // ---- measure and layout ---------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int wMode = MeasureSpec.getMode(widthSpec), hMode = MeasureSpec.getMode(heightSpec);
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        if ((wMode != MeasureSpec.EXACTLY || hMode != MeasureSpec.EXACTLY) && mLayout != null && mAdapter != null) {
            // Wraps the content: the rows along the main axis, the largest item across it.
            boolean vertical = isVertical();
            int crossLimit = vertical ? (wMode == MeasureSpec.UNSPECIFIED ? 0 : w) : (hMode == MeasureSpec.UNSPECIFIED ? 0 : h);
            int mainLimit = vertical ? (hMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : h) : (wMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : w);
            int main = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
            int cross = 0;
            int rows = rowCount();
            Map<Integer, ViewHolder> used = new HashMap<>();
            for (int r = 0; r < rows && main < mainLimit; r++) {
                Row row = buildRow(r, used, crossLimit);
                main += row.size;
                cross = Math.max(cross, row.cross);
            }
            releaseUnattached(used);
            cross += vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
            int mw = vertical ? cross : main, mh = vertical ? main : cross;
            if (wMode == MeasureSpec.EXACTLY) mw = w; else if (wMode == MeasureSpec.AT_MOST) mw = Math.min(mw, w);
            if (hMode == MeasureSpec.EXACTLY) mh = h; else if (hMode == MeasureSpec.AT_MOST) mh = Math.min(mh, h);
            setMeasuredDimension(Math.max(mw, getSuggestedMinimumWidth()), Math.max(mh, getSuggestedMinimumHeight()));
            return;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestLayout();
    }

    /** Lays the rows out again at once (scrolling, focus moves), without waiting for a frame. */
    private void layoutNow() {
        if (getWidth() == 0 && getHeight() == 0) {
            requestLayout();
            return;
        }
        layoutChildren();
        invalidate();
    }

    private static final class Row {
        final int index;
        final List<ViewHolder> holders = new ArrayList<>();
        int size;
        int cross;

        Row(int index) {
            this.index = index;
        }
    }

    private void layoutChildren() {
        if (mComputingLayout) return;
        mComputingLayout = true;
        try {
            if (mLayout == null || mAdapter == null) {
                recycleAll();
                return;
            }
            int rows = rowCount();
            if (rows == 0) {
                recycleAll();
                mAnchorRow = 0;
                mAnchorOffset = 0;
                return;
            }
            int extent = Math.max(0, mainExtent());
            Map<Integer, ViewHolder> used = new HashMap<>();
            Map<Integer, Row> measured = new HashMap<>();

            if (mPendingVisiblePosition != NO_POSITION) {
                // As LinearLayoutManager.scrollToPosition: a row already in view stays put; one
                // before the shown rows (or any, on the first layout) goes to the start, one after
                // them to the end.
                int target = Math.min(rowOf(mPendingVisiblePosition), rows - 1);
                ViewHolder current = findViewHolderForLayoutPosition(target * spanCount());
                boolean attached = current != null && current.itemView.getParent() == this;
                boolean alignEnd;
                if (attached && mainStart(current.itemView) >= 0 && mainEnd(current.itemView) <= extent) {
                    alignEnd = false;
                    target = -1;
                } else if (attached) {
                    alignEnd = mainStart(current.itemView) >= 0;
                } else {
                    alignEnd = !mAttached.isEmpty() && target > firstVisibleRow();
                }
                if (target >= 0) {
                    mAnchorRow = target;
                    mAnchorOffset = alignEnd ? Math.max(0, extent - measureRow(target, used, measured).size) : 0;
                }
                mPendingVisiblePosition = NO_POSITION;
            }
            if (mAnchorRow >= rows) {
                mAnchorRow = rows - 1;
                mAnchorOffset = 0;
            }
            if (mAnchorRow < 0) mAnchorRow = 0;

            // Fill forward from the anchor; if the end leaves a gap, pull the rows down to close it.
            int pos = mAnchorOffset;
            int i = mAnchorRow;
            while (i < rows && pos < extent) {
                pos += measureRow(i, used, measured).size;
                i++;
            }
            int start = mAnchorOffset;
            if (i >= rows && pos < extent) start += extent - pos;
            // Fill backward until the start is covered.
            int first = mAnchorRow;
            int top = start;
            while (first > 0 && top > 0) {
                first--;
                top -= measureRow(first, used, measured).size;
            }
            if (first == 0 && top > 0) top = 0;
            // Drop leading rows that lie wholly before the start.
            while (first < rows - 1 && top + measureRow(first, used, measured).size <= 0) {
                top += measureRow(first, used, measured).size;
                first++;
            }
            mAnchorRow = first;
            mAnchorOffset = top;

            // Place the visible rows plus one more on each side.
            List<ViewHolder> placed = new ArrayList<>();
            if (first > 0) {
                Row before = measureRow(first - 1, used, measured);
                placeRow(before, top - before.size, placed);
            }
            pos = top;
            int row = first;
            while (row < rows && pos < extent) {
                Row current = measureRow(row, used, measured);
                placeRow(current, pos, placed);
                pos += current.size;
                row++;
            }
            if (row < rows) {
                placeRow(measureRow(row, used, measured), pos, placed);
            }

            // Recycle what is no longer shown.
            List<ViewHolder> dropped = new ArrayList<>(mAttached);
            for (ViewHolder h : used.values()) if (!dropped.contains(h)) dropped.add(h);
            for (ViewHolder h : dropped) {
                if (!placed.contains(h)) {
                    if (h.itemView.getParent() == this) removeViewInLayout(h.itemView);
                    recycle(h);
                }
            }
            mAttached.clear();
            mAttached.addAll(placed);
            mFirstLayoutComplete = true;
            mDataSetChanged = false;
            mPendingUpdates = false;
        } finally {
            mComputingLayout = false;
        }
    }

    private int firstVisibleRow() {
        int min = Integer.MAX_VALUE;
        for (ViewHolder h : mAttached) {
            if (h.itemView.getParent() == this && mainEnd(h.itemView) > 0) min = Math.min(min, rowOf(h.mPosition));
        }
        return min == Integer.MAX_VALUE ? mAnchorRow : min;
    }

    private Row measureRow(int index, Map<Integer, ViewHolder> used, Map<Integer, Row> measured) {
        Row row = measured.get(index);
        if (row == null) {
            row = buildRow(index, used, crossExtent());
            measured.put(index, row);
        }
        return row;
    }

    /** Gets (binding as needed) and measures the holders of one row. */
    private Row buildRow(int index, Map<Integer, ViewHolder> used, int crossSize) {
        Row row = new Row(index);
        int span = spanCount();
        int count = itemCount();
        boolean vertical = isVertical();
        int cell = span > 1 && crossSize > 0 ? crossSize / span : crossSize;
        for (int c = 0; c < span; c++) {
            int position = index * span + c;
            if (position >= count) break;
            ViewHolder holder = used.get(position);
            if (holder == null) {
                holder = obtainHolder(position, used);
                used.put(position, holder);
            }
            View v = holder.itemView;
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            int crossMode = cell > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED;
            int crossSpec = MeasureSpec.makeMeasureSpec(cell, crossMode);
            int mainSpec;
            int mainDim = vertical ? lp.height : lp.width;
            if (mainDim >= 0) {
                mainSpec = MeasureSpec.makeMeasureSpec(mainDim, MeasureSpec.EXACTLY);
            } else if (mainDim == LayoutParams.MATCH_PARENT && mainExtent() > 0) {
                mainSpec = MeasureSpec.makeMeasureSpec(mainExtent(), MeasureSpec.EXACTLY);
            } else {
                mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            if (vertical) {
                int ws = getChildMeasureSpec(crossSpec, lp.leftMargin + lp.rightMargin, lp.width);
                if (crossMode == MeasureSpec.UNSPECIFIED && lp.width < 0) ws = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                v.measure(ws, mainSpec);
                row.size = Math.max(row.size, v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                row.cross = Math.max(row.cross, (v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin) * (span > 1 ? span : 1));
            } else {
                int hs = getChildMeasureSpec(crossSpec, lp.topMargin + lp.bottomMargin, lp.height);
                if (crossMode == MeasureSpec.UNSPECIFIED && lp.height < 0) hs = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                v.measure(mainSpec, hs);
                row.size = Math.max(row.size, v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                row.cross = Math.max(row.cross, (v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin) * (span > 1 ? span : 1));
            }
            row.holders.add(holder);
        }
        return row;
    }

    private void placeRow(Row row, int offset, List<ViewHolder> placed) {
        int span = spanCount();
        int cell = span > 1 ? crossExtent() / span : crossExtent();
        boolean vertical = isVertical();
        for (int c = 0; c < row.holders.size(); c++) {
            ViewHolder holder = row.holders.get(c);
            View v = holder.itemView;
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (v.getParent() != this) {
                if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
                addViewInLayout(v, -1, lp, true);
            }
            int left, top;
            if (vertical) {
                left = getPaddingLeft() + c * cell + lp.leftMargin;
                top = getPaddingTop() + offset + lp.topMargin;
            } else {
                left = getPaddingLeft() + offset + lp.leftMargin;
                top = getPaddingTop() + c * cell + lp.topMargin;
            }
            v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
            placed.add(holder);
        }
    }

    /** The holder for a position: the attached one if it still fits, else one from the pool or new. */
    private ViewHolder obtainHolder(int position, Map<Integer, ViewHolder> used) {
        int type = mAdapter.getItemViewType(position);
        ViewHolder holder = null;
        for (ViewHolder h : mAttached) {
            if (h.mPosition == position && h.mItemViewType == type && !used.containsValue(h)) {
                holder = h;
                break;
            }
        }
        if (holder == null) {
            ArrayList<ViewHolder> scrap = mPool.get(type);
            if (scrap != null && !scrap.isEmpty()) holder = scrap.remove(scrap.size() - 1);
        }
        if (holder == null) {
            holder = mAdapter.createViewHolder(this, type);
            holder.mInvalid = true;
        }
        holder.mOwnerRecyclerView = this;
        holder.mBindingAdapter = mAdapter;
        ViewGroup.LayoutParams raw = holder.itemView.getLayoutParams();
        LayoutParams lp;
        if (raw == null) {
            lp = (LayoutParams) generateDefaultLayoutParams();
        } else if (!(raw instanceof LayoutParams)) {
            lp = (LayoutParams) generateLayoutParams(raw);
        } else {
            lp = (LayoutParams) raw;
        }
        lp.mViewHolder = holder;
        if (raw != lp) holder.itemView.setLayoutParams(lp);
        if (holder.mPosition != position || holder.mInvalid || holder.mNeedsBind) {
            List<Object> payloads = holder.mPosition == position && !holder.mInvalid && !holder.mFullUpdate
                    ? new ArrayList<>(holder.mPayloads) : Collections.emptyList();
            holder.mPosition = position;
            holder.mItemViewType = type;
            holder.mInvalid = false;
            holder.mNeedsBind = false;
            holder.mFullUpdate = false;
            holder.mPayloads.clear();
            mAdapter.onBindViewHolder(holder, position, Collections.unmodifiableList(payloads));
        }
        return holder;
    }

    private void recycle(ViewHolder holder) {
        if (mAdapter != null && holder.mBindingAdapter == mAdapter) mAdapter.onViewRecycled(holder);
        holder.mPayloads.clear();
        holder.mNeedsBind = false;
        holder.mFullUpdate = false;
        holder.mInvalid = true;
        ArrayList<ViewHolder> scrap = mPool.get(holder.mItemViewType);
        if (scrap == null) {
            scrap = new ArrayList<>();
            mPool.put(holder.mItemViewType, scrap);
        }
        // The recyclable flag of the holder is not consulted, unlike the library, which keeps
        // holders marked not recyclable out of the pool.
        if (scrap.size() < MAX_SCRAP && !scrap.contains(holder)) scrap.add(holder);
    }

    private void releaseUnattached(Map<Integer, ViewHolder> used) {
        for (ViewHolder h : used.values()) {
            if (h.itemView.getParent() == null && !mAttached.contains(h)) recycle(h);
        }
    }

    private void recycleAll() {
        boolean wasComputing = mComputingLayout;
        mComputingLayout = true;
        for (ViewHolder h : new ArrayList<>(mAttached)) {
            if (h.itemView.getParent() == this) removeViewInLayout(h.itemView);
            recycle(h);
        }
        mAttached.clear();
        mComputingLayout = wasComputing;
    }

    // ---- geometry helpers -----------------------------------------------------------------------

    private boolean isVertical() {
        return mLayout == null || mLayout.orientation() == VERTICAL;
    }

    private int spanCount() {
        return mLayout == null ? 1 : Math.max(1, mLayout.spanCount());
    }

    private int itemCount() {
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    private int rowCount() {
        int span = spanCount();
        return (itemCount() + span - 1) / span;
    }

    private int rowOf(int position) {
        return Math.max(0, position) / spanCount();
    }

    private int mainExtent() {
        return isVertical() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int crossExtent() {
        int size = isVertical() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        if (size <= 0) {
            size = isVertical() ? getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                    : getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        }
        return Math.max(0, size);
    }

    private int mainStart(View v) {
        return isVertical() ? v.getTop() - getPaddingTop() : v.getLeft() - getPaddingLeft();
    }

    private int mainEnd(View v) {
        return isVertical() ? v.getBottom() - getPaddingTop() : v.getRight() - getPaddingLeft();
    }

    private int marginBefore(View v) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (!(p instanceof MarginLayoutParams)) return 0;
        return isVertical() ? ((MarginLayoutParams) p).topMargin : ((MarginLayoutParams) p).leftMargin;
    }

    private int marginAfter(View v) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (!(p instanceof MarginLayoutParams)) return 0;
        return isVertical() ? ((MarginLayoutParams) p).bottomMargin : ((MarginLayoutParams) p).rightMargin;
    }

    int findFirstVisiblePosition(boolean completely) {
        int extent = mainExtent();
        int best = NO_POSITION;
        for (ViewHolder h : mAttached) {
            int s = mainStart(h.itemView), e = mainEnd(h.itemView);
            boolean in = completely ? s >= 0 && e <= extent : e > 0 && s < extent;
            if (in && (best == NO_POSITION || h.mPosition < best)) best = h.mPosition;
        }
        return best;
    }

    int findLastVisiblePosition(boolean completely) {
        int extent = mainExtent();
        int best = NO_POSITION;
        for (ViewHolder h : mAttached) {
            int s = mainStart(h.itemView), e = mainEnd(h.itemView);
            boolean in = completely ? s >= 0 && e <= extent : e > 0 && s < extent;
            if (in && h.mPosition > best) best = h.mPosition;
        }
        return best;
    }

    View findViewByPosition(int position) {
        ViewHolder h = findViewHolderForLayoutPosition(position);
        return h == null ? null : h.itemView;
    }

    // ---- layout params --------------------------------------------------------------------------

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        if (mLayout != null) return mLayout.generateDefaultLayoutParams();
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) return new LayoutParams((LayoutParams) p);
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---- nested types ---------------------------------------------------------------------------

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();
        private boolean mHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /**
         * Stored only: layout never reads item ids, whereas the library uses stable ids to keep
         * holders across notifyDataSetChanged and throws if this is changed while observers are
         * registered.
         */
        public void setHasStableIds(boolean hasStableIds) {
            mHasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return mHasStableIds;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            if (holder.itemView.getParent() != null) {
                throw new IllegalStateException("ViewHolder views must not be attached when created.");
            }
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            holder.mBindingAdapter = this;
            onBindViewHolder(holder, position, Collections.emptyList());
        }

        public void onViewRecycled(VH holder) {
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (!mObservers.contains(observer)) mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeChanged(positionStart, itemCount);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeChanged(positionStart, itemCount, payload);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeRemoved(positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType = INVALID_TYPE;
        boolean mInvalid = true;
        boolean mNeedsBind;
        boolean mFullUpdate;
        final ArrayList<Object> mPayloads = new ArrayList<>();
        RecyclerView mOwnerRecyclerView;
        Adapter<? extends ViewHolder> mBindingAdapter;
        private boolean mRecyclable = true;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getBindingAdapterPosition() {
            return getAbsoluteAdapterPosition();
        }

        public final int getAbsoluteAdapterPosition() {
            if (mOwnerRecyclerView == null || mInvalid || mOwnerRecyclerView.mDataSetChanged) return NO_POSITION;
            return mPosition;
        }

        @Deprecated
        public final int getAdapterPosition() {
            return getAbsoluteAdapterPosition();
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        @Deprecated
        public final int getPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final long getItemId() {
            return mBindingAdapter == null || mPosition == NO_POSITION ? NO_ID : mBindingAdapter.getItemId(mPosition);
        }

        public final Adapter<? extends ViewHolder> getBindingAdapter() {
            return mBindingAdapter;
        }

        /**
         * Stored only, since recycle() pools holders regardless of this flag.
         */
        public final void setIsRecyclable(boolean recyclable) {
            mRecyclable = recyclable;
        }

        public final boolean isRecyclable() {
            return mRecyclable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{position=" + mPosition + " type=" + mItemViewType + "}";
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public abstract LayoutParams generateDefaultLayoutParams();

        int orientation() {
            return VERTICAL;
        }

        int spanCount() {
            return 1;
        }

        public void scrollToPosition(int position) {
            if (mRecyclerView != null) mRecyclerView.scrollToVisible(position);
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return mRecyclerView == null ? null : mRecyclerView.getChildAt(index);
        }

        public int getItemCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.itemCount();
        }

        public int getPosition(View view) {
            return mRecyclerView == null ? NO_POSITION : mRecyclerView.getChildLayoutPosition(view);
        }

        public View findViewByPosition(int position) {
            return mRecyclerView == null ? null : mRecyclerView.findViewByPosition(position);
        }

        public int getWidth() {
            return mRecyclerView == null ? 0 : mRecyclerView.getWidth();
        }

        public int getHeight() {
            return mRecyclerView == null ? 0 : mRecyclerView.getHeight();
        }

        public void requestLayout() {
            if (mRecyclerView != null) mRecyclerView.requestLayout();
        }

        public boolean isAttachedToWindow() {
            return mRecyclerView != null && mRecyclerView.isAttachedToWindow();
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((MarginLayoutParams) source);
        }

        public int getViewAdapterPosition() {
            return mViewHolder == null ? NO_POSITION : mViewHolder.getBindingAdapterPosition();
        }

        public int getViewLayoutPosition() {
            return mViewHolder == null ? NO_POSITION : mViewHolder.getLayoutPosition();
        }
    }

    /** Item change animations; this stand-in never animates, the animator is only stored. */
    public abstract static class ItemAnimator {
        private long mChangeDuration = 250;

        public long getChangeDuration() {
            return mChangeDuration;
        }

        public void setChangeDuration(long changeDuration) {
            mChangeDuration = changeDuration;
        }
    }
}
