/*
 * Robolectric tests check that the grid layout manager picks its span count from the
 * RecyclerView's laid-out width. They cover attaching after layout, attaching again, and attaching
 * before layout.
 */
package com.elratec.djlilyalanwalker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The columns resource is 600dp, 600 px here: at the default of 2 columns each should be 300 px.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final RecyclerView recyclerView = new RecyclerView(activity);

    private void show() {
        // The fixed 1080 px width sets the width that the span counts in the first test's comment
        // are divided from. Flushing the scheduler runs the layout pass so the view has a real
        // width.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1080, 500));
        Robolectric.flushForegroundThreadScheduler();
    }

    @Test
    public void laidOutGridGetsTheSpanCountNearestTheColumnWidth() {
        show();
        // Confirms that layout has already happened, so this test covers attaching to a view that
        // already has its width.
        assertEquals(1080, recyclerView.getWidth());
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // 1080 / 4 = 270 is the nearest to 300 of 540, 360, 270, 216
        assertEquals(4, layoutManager.getSpanCount());
        // attached again, it computes the same count from the given 2
        recyclerView.setLayoutManager(null);
        // Detaching and attaching again must give 4 again, not a count built on the previous 4.
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void gridAttachedBeforeLayoutRecomputesOnceLaidOut() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Here the manager is attached while the width is still 0, so the count can only come out
        // right once layout has run.
        show();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
