/*
 * Exercises the app menu. Switching clerk from the queue screen ends the session and starts
 * sign-in in a new, cleared task. The display entry cycles Automatic, Day, Night and back to
 * Automatic, and each choice is stored where ThemeMode.get reads it. Setting NIGHT also changes
 * AppCompat's default night mode.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.signin.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() throws Exception {
        Host.up();
    }

    @Test
    public void switchClerkReturnsToSignInForTheNextClerk() throws Exception {
        Host.benAtTheGrill();
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        queue.findViewById(R.id.appMenu).performClick();
        Host.click(Host.dialog(), queue.getString(R.string.kds_menu_switch_clerk));
        assertFalse(SessionHolder.isSignedIn());
        // Skips started intents until one names SignInActivity. If none does, next is null and the
        // flag check fails the test.
        Intent next;
        do {
            next = Host.nextActivity();
        } while (next != null && !SignInActivity.class.getName().equals(next.getComponent().getClassName()));
        // The CLEAR_TASK bit is masked out of the flags so that other flags do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void displayModeCyclesAndIsStored() {
        // A plain host screen: Robolectric cannot recreate an AppCompat screen for a new mode.
        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        // labels[i] is the mode shown before click i, and after[i] is the mode stored after it:
        // Automatic becomes DAY, Day becomes NIGHT, Night becomes AUTOMATIC.
        String[] labels = {"Automatic", "Day", "Night"};
        ThemeMode.Mode[] after = {ThemeMode.Mode.DAY, ThemeMode.Mode.NIGHT, ThemeMode.Mode.AUTOMATIC};
        for (int i = 0; i < labels.length; i++) {
            // The sheet is shown again each round, and the wait is for its display entry.
            AppMenuSheet.show(signIn, QueueActivity.QueueHolder.store());
            Host.await("the menu", () -> Host.find(Host.dialog(), signIn.getString(R.string.kds_menu_display)) != null);
            assertNotNull(Host.find(Host.dialog(), labels[i]));
            Host.click(Host.dialog(), signIn.getString(R.string.kds_menu_display));
            assertEquals(after[i], ThemeMode.get(signIn));
        }
        // After three clicks the mode is back to Automatic, which maps to following the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        ThemeMode.set(signIn, ThemeMode.Mode.NIGHT);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ThemeMode.Mode.NIGHT, ThemeMode.get(Host.context()));
    }
}
