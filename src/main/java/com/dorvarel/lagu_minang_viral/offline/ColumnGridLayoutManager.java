/*
 * Grid layout manager that, once attached, replaces its column count with one chosen from the
 * list's width on large screens. Each recalculation starts from the count given at construction.
 * If the list has no width yet, a one-shot global layout listener repeats the calculation after
 * layout.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached list alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given at construction and the starting point of each recalculation, so a list
     * laid out narrower gets fewer columns again.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
        this.defaultSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recalculates on each attach, since the list's width may differ from the last time.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    /**
     * Returns the count unchanged when no list is attached, when the width is still 0, or when the
     * screen is not large. On a large screen the target cell is the screen width divided by the
     * default count, and up to nine counts from the default upward are tried. Example: a 1200 px
     * screen with default 3 targets 400 px; a 2000 px list gives columns of 666, 500, 400, then
     * 333 px, which is worse, so 5 is chosen.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            final int width = recyclerView.getWidth();
            if (width == 0) {
                // Not laid out yet: recalculate once the layout pass is done
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    final int screenWidthPx = DisplayUtils.getScreenWidth(context);
                    final int cellSizePx = screenWidthPx / defaultSpanCount;
                    int previousDiff = Integer.MAX_VALUE;
                    int bestSpanCount = defaultSpanCount;
                    int bestSpanCountCellSizeDiff = Integer.MAX_VALUE;
                    final int maxSpans = 9;
                    // Pick the span count whose column width is closest to the target cell size
                    for (int i = 0; i < maxSpans; i++) {
                        final int spansCount = defaultSpanCount + i;
                        final int spanWidthPx = width / spansCount;
                        final int spanWidthDiffPx = Math.abs(spanWidthPx - cellSizePx);
                        if (spanWidthDiffPx < bestSpanCountCellSizeDiff) {
                            bestSpanCountCellSizeDiff = spanWidthDiffPx;
                            bestSpanCount = spansCount;
                        } else if (spanWidthDiffPx > previousDiff) {
                            break;
                        }
                        previousDiff = spanWidthDiffPx;
                    }
                    defaultSpanCount = bestSpanCount;
                }
            }
        }
        return defaultSpanCount;
    }

    /**
     * Removes itself on the first callback, so each registration triggers a single recalculation.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from Jelly Bean on, so older versions use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Passes the field, so the calculation starts from the constructor count rather than
            // the current one.
            layoutManager.setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }
}
