/*
 * Grid layout manager that widens the span count beyond the count given at construction, choosing
 * the count whose column width best matches the screen width divided by that minimum. It
 * recalculates whenever it attaches to a RecyclerView. If the view has no width yet, it defers the
 * calculation to a one-shot global layout listener. It keeps only a weak reference to the attached
 * view, and clears it on detach.
 */
package com.ralrorel.sholawat;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The minimum span count. Has no initializer, so the value the setSpanCount override writes
     * during the super constructor is kept, and later counts do not replace it.
     */
    protected int spanCount;
    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive. It
     * holds null while no view is attached, in which case calculateSpanCount returns the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // picks the span count (up to 8 more than the minimum) whose column width
    // is closest to the column width at the minimum span count
    protected final int calculateSpanCount(final int minSpanCount) {
        // Offsets 0 to 8 are tried with the RecyclerView's width, against the target of screen
        // width divided by the minimum. Because the width shrinks as the span grows, the loop
        // stops once the difference rises. For example, with a target of 540 and a view width of
        // 1620, span 2 gives 810 (a difference of 270), span 3 gives 540 (a difference of 0) and
        // span 4 gives 405 (a difference of 135), so the loop stops and returns 3.
        int ret = minSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return ret;
        }
        int rvWidth = rv.getWidth();
        // A zero width means layout has not happened yet, so the listener repeats the calculation
        // once a width exists.
        if (rvWidth == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanUpdater(rv));
            return ret;
        }
        final Context ctx = rv.getContext();
        if (DisplayHelper.isAdaptiveColumnsEnabled(ctx)) {
            final int minOffset = 0;
            final int maxOffset = 9;
            int minDiff = Integer.MAX_VALUE;
            int closestSpanCount = minSpanCount;
            int prevDiff = minDiff;
            int currDiff;
            int currSpanCount;
            final int minWidth = DisplayHelper.getScreenWidth(ctx) / minSpanCount;
            int currWidth;
            int currOffset = minOffset;
            while (currOffset < maxOffset) {
                currSpanCount = minSpanCount + currOffset;
                currWidth = rvWidth / currSpanCount;
                currDiff = Math.abs(currWidth - minWidth);
                if (currDiff < minDiff) {
                    closestSpanCount = currSpanCount;
                    minDiff = currDiff;
                } else {
                    if (currDiff > prevDiff) {
                        break;
                    }
                }
                prevDiff = currDiff;
                currOffset++;
            }
            ret = closestSpanCount;
        }
        return ret;
    }

    protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Starts again from the stored minimum rather than the current span count, so repeated
            // recalculations do not drift.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first nonzero count is kept as the minimum. Later adaptive counts pass through
        // to the grid without replacing it.
        if (this.spanCount == 0)
            this.spanCount = spanCount;
    }
}
