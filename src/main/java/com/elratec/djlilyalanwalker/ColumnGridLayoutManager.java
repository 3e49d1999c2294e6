package com.elratec.djlilyalanwalker;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Computes Horizontal Column Span Count for GridLayoutManagers given the intended Column Required Width, in order to make width of columns as close to required size
 * to maintain a nice uniform grid
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This mirrors the count last set through setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor. Every recompute starts from it, so the required column
     * width stays the same.
     */
    protected final int defaultSpanCount;
    /**
     * A weak reference, so this manager does not keep a detached RecyclerView alive. It is empty
     * until attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount){
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     *
     * @param defaultSpanCount
     * @return The span count to meet width constraints
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int newSpanCount = defaultSpanCount;

        RecyclerView rv = recyclerRef.get();
        if (null == rv) {
            return newSpanCount;
        }

        if (rv.getWidth() == 0) {
            // width not known yet, register layout listener to compute again once laid out
            final ViewTreeObserver vto = rv.getViewTreeObserver();
            // Each call made while the width is 0 registers another listener, and each listener
            // removes itself after firing once.
            vto.addOnGlobalLayoutListener(new GlobalLayoutUpdater(rv));
            return newSpanCount;
        }

        Context ctx = rv.getContext();
        if (ScreenUtils.useAdaptiveColumns(ctx)) {
            // change span-count so columns are as close to required column-width as possible

            int availableWidth = rv.getWidth();
            // defaultSpanCount must be positive, or this divides by zero.
            int requiredColumnWidth = ScreenUtils.getColumnsWidth(ctx) / defaultSpanCount;
            // increase number of columns until it doesn't get better
            int bestError = Integer.MAX_VALUE;
            int previousError = Integer.MAX_VALUE;
            // This tries defaultSpanCount through defaultSpanCount + 8 and keeps the count whose
            // column width is closest to the required width. Example: width 1080, required 300,
            // default 2. Counts 2 to 5 give widths 540, 360, 270 and 216, with errors 240, 60, 30
            // and 84. The loop stops at 5 and returns 4.
            for (int i = 0; i < 9; i++) {
                int nextSpanCount = defaultSpanCount + i;
                int newColumnWidth = availableWidth / nextSpanCount;
                int error = Math.abs(newColumnWidth - requiredColumnWidth);
                // A tie keeps the smaller count. The loop stops only when the error rises strictly
                // above the previous one.
                if (error < bestError) {
                    bestError = error;
                    newSpanCount = nextSpanCount;
                } else if (error > previousError) {
                    // the error grows again, stop
                    break;
                }
                previousError = error;
            }
        }

        // The result is never below defaultSpanCount. Callers pass the given count, so a recompute
        // at the same width gives the same count.
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // The reference is stored before computing, because computeSpanCount returns the default
        // when it is empty.
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // now calculate new span count and update
        // span count on attached
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // avoid memory leak
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out
     */
    protected final class GlobalLayoutUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it fires once per registration.
                // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // re-calculate number of columns and update
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
