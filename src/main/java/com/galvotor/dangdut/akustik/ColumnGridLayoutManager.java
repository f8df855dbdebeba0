package com.galvotor.dangdut.akustik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>A {@link RecyclerView.LayoutManager} implementation which provides
 * similar functionality to {@link android.widget.GridView}.</p>
 * <p>It automatically calculates the span count.</p>
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so this manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    protected final int minSpanCount;

    /**
     * Creates a vertical GridLayoutManager
     *  @param context   Current context, will be used to access resources.
     * @param minSpanCount Minimum number of spans (columns or rows) in the grid
     */
    public ColumnGridLayoutManager(Context context, int minSpanCount) {
        super(context, minSpanCount);
        this.minSpanCount = minSpanCount;
    }

    /**
     * Returns a span count whose column width is closest to the screen width
     * divided by the given span count.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // The RecyclerView's width is not set yet, so add a listener to
            // recalculate the span count after it's set.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));

            return minSpanCount;
        } else {
            return calculateClosestSpanCount(recyclerView, minSpanCount);
        }
    }

    private int calculateClosestSpanCount(RecyclerView recyclerView, int minSpanCount) {
        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // minSpanCount must be positive or this divides by zero.
                int maxElementWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;

                int closestSpanCount = minSpanCount;
                int closestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;

                // The target width is the screen width divided by minSpanCount. Trying up to nine
                // counts, it stops once the difference starts growing. Example: a 1200 px screen
                // with minimum 2 gives a target of 600. In an 1800 px view, 2 gives 900 (diff
                // 300), 3 gives 600 (diff 0), and 4 gives 450 (diff 150, rising), so the result is
                // 3.
                for (int spanCount = minSpanCount; spanCount < minSpanCount + 9; spanCount++) {
                    int columnWidth = recyclerViewWidth / spanCount;
                    int diff = Math.abs(columnWidth - maxElementWidth);
                    if (diff < closestDiff) {
                        closestDiff = diff;
                        closestSpanCount = spanCount;
                    } else if (diff > previousDiff) {
                        // Diff is greater than previous iteration,
                        // so stop trying larger spanCounts.
                        break;
                    }
                    previousDiff = diff;
                }

                return closestSpanCount;
            } else {
                return minSpanCount;
            }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // The minimum given to the constructor is passed each time, so attaching again gives the
        // same span count.
        setSpanCount(calculateSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove the listener first so this doesn't get called again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Set the span count to the new calculated amount
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(minSpanCount));
        }
    }
}
