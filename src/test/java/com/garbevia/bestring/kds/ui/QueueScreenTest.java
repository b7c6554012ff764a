package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.Host.await;
import static com.garbevia.bestring.kds.Host.awaitServerStatus;
import static com.garbevia.bestring.kds.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {

    private QueueActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of the sign-in helper each test calls, so no activity
        // exists yet at this point.
        Host.up();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Gives null while the RecyclerView has no holder bound at that adapter position, which is why
     * every test awaits ticket(n) != null before reading a ticket.
     */
    private View ticket(int position) {
        RecyclerView list = activity.findViewById(R.id.queueList);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void theGridShowsTheOpenOrdersOldestFirstWithCountsStripAndBand() throws Exception {
        Host.benAtTheGrill();
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // A holder at position 2 means at least three tickets are bound, so positions 0 to 2 can
        // be read below without a null check.
        await("three tickets", () -> ticket(2) != null);
        assertEquals("EF5N", text(ticket(0), R.id.ticketCode));
        assertEquals("AB3K", text(ticket(1), R.id.ticketCode));
        assertEquals("CD4M", text(ticket(2), R.id.ticketCode));
        assertEquals("1", text(screen(), R.id.newCountN));
        assertEquals("1", text(screen(), R.id.startedCountN));
        assertEquals("1", text(screen(), R.id.readyCountN));
        // The band hides and the tiles read these words only once the link checks have reported,
        // which can happen after the first frame, so this is awaited rather than asserted.
        await("the links checked", () -> activity.findViewById(R.id.band).getVisibility() == View.GONE
                && "Connected".equals(text(activity.findViewById(R.id.tileConnection), R.id.tileState))
                && "Orders arriving".equals(text(activity.findViewById(R.id.tileFlow), R.id.tileState)));
        // With three open orders the empty-state view must stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void thePollFetchesThroughAMintedTokenAndMintsAgainAfterA401() throws Exception {
        // Signs in without building a screen; this test works on the shared store through the poll
        // service alone.
        Host.signedIn(9001, "Grill", 302, "Ben Okafor", false);
        Host.runPollService();
        QueueStore store = QueueActivity.QueueHolder.store();
        await("the first fetch", () -> store.getOrders().size() == 3);
        // After the server drops its tokens the app's held token is answered with 401, and the
        // order's status is changed on the server. The store can only reach status 1 if the next
        // poll mints a new token and fetches again.
        Host.vendor.forgetTokens();
        Host.vendor.order("o-1001").put("status", 1);
        Host.runPollService();
        await("the fetch after a 401", () -> store.find("o-1001").getFulfillmentStatus() == 1);
    }

    @Test
    public void emptyStatesSayWhyNothingShows() throws Exception {
        Host.signedIn(9004, "Noodle Bar", 303, "Cy Lind", false);
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // Before any poll has run the title is the never-fetched one; after one poll it turns to
        // the quiet wording.
        await("the loading state", () -> activity.getString(R.string.kds_empty_never_fetched_title)
                .equals(text(screen(), R.id.emptyTitle)));
        Host.runPollService();
        await("the quiet state", () -> activity.getString(R.string.kds_empty_quiet_title)
                .equals(text(screen(), R.id.emptyTitle)));
        Host.loseWifi(activity);
        // Once Wi-Fi is lost, the empty title, the help line and the band title all name the same
        // failed link.
        await("the unreachable state", () -> "No orders: Wi-Fi is down".equals(text(screen(), R.id.emptyTitle)));
        assertEquals(activity.getString(R.string.kds_act_wifi_stop), text(screen(), R.id.emptyHelp));
        assertEquals("Wi-Fi is down", text(screen(), R.id.bandTitle));
    }

    @Test
    public void startAndReadyFromATicketReachTheServer() throws Exception {
        Host.benAtTheGrill();
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        await("three tickets", () -> ticket(1) != null);
        // Ticket 1 is o-1001, as the server check below shows. Its secondary action moves it to
        // status 1, after which the redrawn ticket hides that button and the primary action moves
        // it to 2. ticket(1) is looked up again each time because the holder can be rebound after
        // a redraw.
        ticket(1).findViewById(R.id.ticketActionSecondary).performClick();
        awaitServerStatus("o-1001", 1);
        await("the ticket redrawn", () -> ticket(1) != null
                && ticket(1).findViewById(R.id.ticketActionSecondary).getVisibility() == View.GONE);
        ticket(1).findViewById(R.id.ticketActionPrimary).performClick();
        awaitServerStatus("o-1001", 2);
    }

    @Test
    public void aWriteMadeWhileTheServerIsDownWaitsInTheOutboxForTheNextGoodCycle() throws Exception {
        Host.benAtTheGrill();
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        await("three tickets", () -> ticket(1) != null);
        // With the server stopped, the tap cannot reach it, so the write is expected to sit in the
        // outbox with a count of 1.
        Host.vendor.stop();
        ticket(1).findViewById(R.id.ticketActionSecondary).performClick();
        await("the write queued", () -> Writes.pendingCount(activity) == 1);
        Host.runPollService();
        // A poll while the server is still down must leave the write queued and unsent.
        assertEquals(1, Writes.pendingCount(activity));
        Host.vendor.start();
        Host.runPollService();
        awaitServerStatus("o-1001", 1);
        await("the outbox drained", () -> Writes.pendingCount(activity) == 0);
    }

    @Test
    public void tappingTheNewCountStartsAPoll() throws Exception {
        Host.benAtTheGrill();
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // Drains every start already recorded, however many there are, so that the next read
        // returns only the start caused by the click; otherwise the assertion could read the start
        // made on resume.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the start the screen itself made on resume
        }
        activity.findViewById(R.id.newCount).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(QueuePollService.class.getName(), started.getComponent().getClassName());
    }
}
