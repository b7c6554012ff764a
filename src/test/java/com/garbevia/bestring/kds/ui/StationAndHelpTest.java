/*
 * Opens dialogs from the queue screen's menu and drives them by view id: closing and reopening the
 * station behind the manager code, a station closed at the server, the help request with its
 * webhook post and telemetry event, and the health panel's rows and lifetime. Every test calls
 * openQueue first, which waits for the band to hide before any dialog opens. The helpers call
 * Host.dialog() again before each step instead of keeping one reference, since each tap in the
 * station flow brings up the next sheet.
 */
package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.Host.await;
import static com.garbevia.bestring.kds.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.station.StationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The station switch, the help request and the health panel, each opened from the queue. */
@RunWith(RobolectricTestRunner.class)
public class StationAndHelpTest {

    private QueueActivity queue;

    @Before
    public void setUp() throws Exception {
        Host.up();
    }

    private void openQueue() {
        queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // A hidden band is the sign that the first link check has reported, so a dialog opened
        // afterwards shows settled link states.
        await("the links checked", () -> queue.findViewById(R.id.band).getVisibility() == View.GONE);
    }

    private void fromMenu(int row) {
        // The menu button opens a list whose rows are matched by their visible text, which is why
        // row is a string resource id.
        queue.findViewById(R.id.appMenu).performClick();
        Host.click(Host.dialog(), queue.getString(row));
    }

    /** Runs the station sheet's action through to the manager code. */
    private void changeStation(String code) {
        // Shown directly rather than through the menu, so this can be called again while an
        // approve dialog from an earlier attempt is still up.
        StationSheet.show(queue, QueueActivity.QueueHolder.store(), null);
        Host.dialog().findViewById(R.id.stationAction).performClick();
        // Each tap opens the next step (action, then confirm, then the code entry), so these finds
        // must run in this order.
        Host.dialog().findViewById(R.id.askConfirm).performClick();
        ((EditText) Host.dialog().findViewById(R.id.approveCode)).setText(code);
        Host.dialog().findViewById(R.id.approveGo).performClick();
    }

    private void awaitApproveMessage(int message) {
        // The message comes back only after the server has answered, so it is awaited and compared
        // with the resource text.
        await("the message", () -> queue.getString(message).equals(text(Host.dialog(), R.id.approveMessage)));
    }

    @Test
    public void theStationClosesAndReopensWithTheManagerCode() throws Exception {
        Host.signedIn(9001, "Grill", 301, "Ana Ruiz", true);
        openQueue();
        fromMenu(R.string.kds_menu_station);
        assertEquals(queue.getString(R.string.kds_station_close), text(Host.dialog(), R.id.stationAction));
        // A wrong code leaves the approve dialog open and showing the refusal. The right code is
        // then typed into that same field and sent, with no need to restart the flow.
        changeStation("1357");
        awaitApproveMessage(R.string.kds_station_refused);
        ((EditText) Host.dialog().findViewById(R.id.approveCode)).setText("2468");
        Host.dialog().findViewById(R.id.approveGo).performClick();
        await("the station closed", () -> StationHolder.get().getStatus() == StationState.Status.CLOSED_AT_STATION);
        // The same code that closed the station is accepted for reopening, because the station was
        // closed here and not centrally.
        changeStation("2468");
        await("the station open", () -> StationHolder.get().isOpen());
    }

    @Test
    public void aStationClosedCentrallyCannotBeReopenedHere() throws Exception {
        Host.signedIn(9003, "Dessert Cart", 305, "Eve Stone", false);
        // One poll is enough to carry the server's centrally closed status into the station
        // holder.
        Host.runPollService();
        assertEquals(StationState.Status.CLOSED_AT_SERVER, StationHolder.get().getStatus());
        openQueue();
        StationSheet.show(queue, QueueActivity.QueueHolder.store(), null);
        // For a centrally closed station the sheet disables its action and shows the lock note.
        assertFalse(Host.dialog().findViewById(R.id.stationAction).isEnabled());
        assertEquals(View.VISIBLE, Host.dialog().findViewById(R.id.stationLockNote).getVisibility());
        // A stale belief that it may be reopened: the server refuses.
        StationHolder.set(new StationState(StationState.Status.CLOSED_AT_STATION, true));
        // The server rejects a reopen while its status is closed_at_server, answering 409, and the
        // dialog shows the server-locked message.
        changeStation("2468");
        awaitApproveMessage(R.string.kds_station_server_locked);
    }

    @Test
    public void helpIsPostedToTheWebhookAndLogged() throws Exception {
        Host.benAtTheGrill();
        openQueue();
        fromMenu(R.string.kds_menu_help);
        // With every link up, the delayed note stays hidden.
        assertEquals(View.GONE, Host.dialog().findViewById(R.id.helpDelayed).getVisibility());
        ((EditText) Host.dialog().findViewById(R.id.helpNote)).setText("Out of cups");
        Host.dialog().findViewById(R.id.helpSend).performClick();
        // The sent title appears right away, while the webhook post itself lands later and is
        // awaited.
        assertEquals(queue.getString(R.string.kds_help_sent_title), text(Host.dialog(), R.id.helpSentTitle));
        await("the webhook post", () -> Host.webhook.messages().size() == 1);
        String message = Host.webhook.messages().get(0);
        // The message is checked only for labelled lines containing the clerk's name and the typed
        // note, not for its full text.
        assertTrue(message.contains("*Clerk Name*: Ben Okafor"));
        assertTrue(message.contains("*Note*: Out of cups"));
        await("the help event shipped", () -> Host.vendor.telemetry().stream()
                .anyMatch(e -> "HELP_REQUESTED".equals(e.optString("action"))));
    }

    @Test
    public void helpIsHeldWhenALinkIsDown() throws Exception {
        Host.benAtTheGrill();
        openQueue();
        Host.loseWifi(queue);
        fromMenu(R.string.kds_menu_help);
        // With Wi-Fi down, the help dialog shows the delayed note naming the failed link, and
        // sending gives the saved title instead of the sent one.
        assertEquals(View.VISIBLE, Host.dialog().findViewById(R.id.helpDelayed).getVisibility());
        assertEquals("Wi-Fi is down", text(Host.dialog(), R.id.helpDetected));
        Host.dialog().findViewById(R.id.helpSend).performClick();
        assertEquals(queue.getString(R.string.kds_help_saved_title), text(Host.dialog(), R.id.helpSentTitle));
    }

    /**
     * Returns "word / meaning" for the row whose label equals area, or null when no row matches.
     * Group header rows have no healthLabel, so they are skipped.
     */
    private String healthWord(String area) {
        LinearLayout rows = Host.dialog().findViewById(R.id.healthRows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.healthLabel) != null && area.equals(text(row, R.id.healthLabel))) {
                // The words take the level's ink, so they must sit on the level's surface.
                View lamp = row.findViewById(R.id.healthLamp);
                assertTrue(lamp.findViewById(R.id.healthLabel) != null && lamp.findViewById(R.id.healthWord) != null);
                return text(row, R.id.healthWord) + " / " + text(row, R.id.healthMeaning);
            }
        }
        return null;
    }

    @Test
    public void theHealthPanelFollowsTheIndicatorTable() throws Exception {
        Host.benAtTheGrill();
        openQueue();
        fromMenu(R.string.kds_menu_health);
        LinearLayout rows = Host.dialog().findViewById(R.id.healthRows);
        assertEquals(8, rows.getChildCount()); // two group headers and the six areas
        assertEquals("Strong / The tablet has a strong Wi-Fi signal.", healthWord("Wi-Fi"));
        assertEquals("Reachable / The order service is reachable.", healthWord("Cloud"));
        assertEquals("Orders arriving / Orders are arriving normally.", healthWord("Order flow"));
        Host.loseWifi(queue);
        // Starts a new check cycle straight away so the open panel has fresh states to follow.
        // Local network then reads Not known because Wi-Fi, the link before it, is down.
        NetworkMonitor.runCycleAsync(queue);
        await("the panel to follow", () -> "No Wi-Fi / The tablet has no Wi-Fi connection.".equals(healthWord("Wi-Fi"))
                && "Not known / Not checked: an earlier link is down.".equals(healthWord("Local network")));
    }

    @Test
    public void theHealthPanelStopsWithItsScreen() throws Exception {
        Host.benAtTheGrill();
        openQueue();
        fromMenu(R.string.kds_menu_health);
        // The dialog is kept before finishing so that, after the main looper runs its pending
        // second, it can be shown to have been dismissed.
        Dialog panel = ShadowDialog.getLatestDialog();
        queue.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(panel.isShowing());
        // A destroyed screen's windows went with it: the panel no longer re-renders.
        ActivityController<QueueActivity> screen = Robolectric.buildActivity(QueueActivity.class).setup();
        queue = screen.get();
        fromMenu(R.string.kds_menu_health);
        LinearLayout rows = Host.dialog().findViewById(R.id.healthRows);
        View header = rows.getChildAt(0);
        // After a second screen is destroyed its panel must not rebuild its rows, so the first
        // child is still the very same header view.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(header, rows.getChildAt(0));
    }
}
