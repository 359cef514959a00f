/*
 * Robolectric host that builds the player activity, waits for its track grid to fill and prints
 * the status line, column count and track titles. It then clicks the first track and waits for
 * either track info or an error, printing whichever arrived.
 */
package com.ralrorel.sholawat;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here (README): Robolectric as its Android host. Launches the player, runs the
 * services it starts and prints what the screen shows; then chooses the first track and prints its
 * info, or the error on the status line. Not named like a test, so `mvn -B test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The cache is bound before the activity is built, in the same order PlayerTest.open uses.
        host.bindCache();
        Audioplayer_1617868626_49a3fc4880 player = Robolectric.buildActivity(Audioplayer_1617868626_49a3fc4880.class).setup().get();
        RecyclerView grid = player.findViewById(R.id.grid);
        // Waits until at least one track row is laid out, so the printing loop never sees an empty
        // grid.
        host.until(() -> grid.getChildCount() > 0);
        System.out.println("Status line: " + player.statusView.getText());
        System.out.println("Columns: " + player.layoutManager.getSpanCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) grid.getChildAt(i)).getText());
        }
        grid.getChildAt(0).performClick();
        // The condition accepts either outcome, so a failed download ends the wait as surely as a
        // successful one does.
        host.until(() -> player.errorMessage != null || player.infoReady);
        System.out.println(player.infoReady ? "Track info:\n" + player.trackInfoView.getText()
                : "Status line: " + player.statusView.getText());
    }
}
