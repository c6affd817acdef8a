/*
 * Checks how ColumnGridLayoutManager sets the span count from the width of the list it lays out,
 * using real layout passes in Robolectric activities. On a large landscape screen the count
 * follows the list width, and after a narrowing followed by reattachment it returns to the
 * default. On the default phone configuration it stays at the default whatever the width.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spans(double screens, int defaultSpans) {
        return ((GridLayoutManager) attach(screens, defaultSpans).getLayoutManager()).getSpanCount();
    }

    /** Attaches a list as wide as the given number of screens and lays it out. */
    private static RecyclerView attach(double screens, int defaultSpans) {
        // Each call builds a fresh activity, so lists from separate calls never share a parent.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, defaultSpans);
        list.setLayoutManager(manager);
        // The width is a multiple of DisplayUtils.getScreenWidth: on a 1200 px screen, 1.5 screens
        // gives a list 1800 px wide. The height of 100 is fixed.
        activity.addContentView(list, new ViewGroup.LayoutParams((int) (screens * DisplayUtils.getScreenWidth(activity)), 100));
        // Idling the main looper runs the pending layout, so the span count is read only after
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The Javadoc's example: 3 spans on a screen of 1200 px, a list of 1600 px gets 4. */
    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenColumnsKeepNearestTheDefaultColumnWidth() {
        assertEquals(4, spans(4 / 3.0, 3));
        assertEquals(5, spans(1.5, 3));
        assertEquals(3, spans(1, 3));
    }

    /** Laid out narrower, then attached again: the count starts over from the default. */
    @Test
    @Config(qualifiers = "large-land")
    public void aListAttachedAgainAfterNarrowingLosesColumns() {
        final RecyclerView list = attach(1.5, 3);
        final ViewGroup parent = (ViewGroup) list.getParent();
        // The list is narrowed to one screen and laid out again before it is detached, so the
        // count checked below reflects the state after reattachment.
        list.getLayoutParams().width = DisplayUtils.getScreenWidth(list.getContext());
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aPhoneKeepsTheDefaultCount() {
        assertEquals(3, spans(2, 3));
    }
}
