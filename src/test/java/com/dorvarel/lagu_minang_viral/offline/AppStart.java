/*
 * Drives one launch of Audioplayer_1596865389_708e38d3ac under Robolectric and prints a text
 * snapshot of the screen: the title, each list row's text, the latest dialog if it is still
 * showing, and the latest toast. It asserts nothing, so it fails only if the launch or one of the
 * casts throws.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the host: starts the launcher activity, does the host's
 * part (Host.run) and prints what the screen shows. Not named *Test, so the test command skips it;
 * run it with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        final Audioplayer_1596865389_708e38d3ac activity =
                Robolectric.buildActivity(Audioplayer_1596865389_708e38d3ac.class).setup().get();
        Host.run();

        // The list is taken as the content view's first child and each row as a TextView; a
        // different layout makes these casts throw ClassCastException.
        final RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + activity.getTitle() + " ==");
        // Only rows the RecyclerView has laid out are its children, so rows beyond the visible
        // area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            final ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + shown.getTitle() + "\n" + shown.getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
