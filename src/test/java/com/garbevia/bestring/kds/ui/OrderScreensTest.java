/*
 * Before each test the server is up, Ana Ruiz is signed in at Grill, location 9001, and one poll
 * has filled the shared QueueStore. Screens are opened directly with an intent carrying orderId,
 * plus previous=true for a past order. Server effects are checked with awaitServerStatus because
 * writes leave on background threads. Navigation is checked through the intents Host records.
 * Server statuses seen here are 0 for new, 2 for ready and 3 for handed over.
 */
package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.Host.await;
import static com.garbevia.bestring.kds.Host.awaitServerStatus;
import static com.garbevia.bestring.kds.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Hand-over, detail, void and find: the screens that act on one order. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    private QueueStore store;

    @Before
    public void setUp() throws Exception {
        Host.up();
        Host.signedIn(9001, "Grill", 301, "Ana Ruiz", true);
        // The screens look orders up by id, so the store has to be filled before any of them
        // opens.
        Host.runPollService();
        store = QueueActivity.QueueHolder.store();
    }

    /**
     * The previous extra is added only when true, so an absent extra reads as false in
     * awaitDetailFor.
     */
    private static <T extends Activity> T open(Class<T> screen, String orderId, boolean previous) {
        Intent intent = new Intent().putExtra("orderId", orderId);
        if (previous) intent.putExtra("previous", true);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void awaitBackOnTheQueue() {
        await("the queue screen", () -> {
            Intent next = Host.nextActivity();
            return next != null && QueueActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void handOverWithTheCodeMarksThePickupOnTheServer() {
        PickupActivity pickup = open(PickupActivity.class, "o-1003", false);
        View screen = pickup.getWindow().getDecorView();
        assertEquals("EF5N", text(screen, R.id.pickupCode));
        assertEquals(pickup.getString(R.string.kds_ask_for_code), text(screen, R.id.pickupAsk));
        pickup.findViewById(R.id.pickupConfirm).performClick();
        awaitBackOnTheQueue();
        // The handover puts the order at status 3 on the server, and it is no longer among the
        // store's open orders.
        awaitServerStatus("o-1003", 3);
        assertNull(findOpen("o-1003"));
    }

    @Test
    public void handOverWithoutACodeAsksForConfirmationFirst() {
        PickupActivity pickup = open(PickupActivity.class, "o-1001", false);
        View screen = pickup.getWindow().getDecorView();
        // The no-code path hides the code and turns the confirm button into a confirmation, so a
        // second press on the same button records the handover under the signed-in clerk.
        pickup.findViewById(R.id.pickupNoCode).performClick();
        assertEquals(View.GONE, pickup.findViewById(R.id.pickupCode).getVisibility());
        assertEquals("This handover is recorded under Ana Ruiz.", text(screen, R.id.pickupWarning));
        assertEquals(pickup.getString(R.string.kds_no_code_confirm), text(screen, R.id.pickupConfirm));
        pickup.findViewById(R.id.pickupConfirm).performClick();
        awaitBackOnTheQueue();
        awaitServerStatus("o-1001", 3);
    }

    /**
     * Returns null when no open order has this id.
     */
    private Object findOpen(String orderId) {
        return store.getOrders().stream().filter(o -> o.getOrderId().equals(orderId)).findFirst().orElse(null);
    }

    @Test
    public void detailShowsTheOrderAndItsActionsReachTheServer() {
        DetailActivity detail = open(DetailActivity.class, "o-1001", false);
        View screen = detail.getWindow().getDecorView();
        assertEquals("AB3K", text(screen, R.id.detailCode));
        assertEquals("Amy Baker", text(screen, R.id.detailName));
        assertEquals("3 items", text(screen, R.id.detailItemCount));
        LinearLayout items = detail.findViewById(R.id.detailItems);
        assertEquals(3, items.getChildCount()); // two lines and the divider between them
        assertEquals("no onion  ·  extra pickles", text(items.getChildAt(0), R.id.lineModifiers));
        assertTrue(Host.find(screen, "2") != null); // its place in line
        // Mark ready sends status 2. Back to new on the order being cooked sends 0, and the local
        // store shows the same status.
        Host.click(screen, detail.getString(R.string.kds_mark_ready));
        awaitServerStatus("o-1001", 2);

        DetailActivity cooking = open(DetailActivity.class, "o-1002", false);
        Host.click(cooking.getWindow().getDecorView(), cooking.getString(R.string.kds_back_to_new));
        awaitServerStatus("o-1002", 0);
        assertEquals(0, store.find("o-1002").getFulfillmentStatus());
    }

    /**
     * Picks a reason, continues, and confirms, which opens the manager-approval dialog used by
     * approve.
     */
    private void voidFlow(DetailActivity detail, String reason) {
        detail.findViewById(R.id.detailVoid).performClick();
        Host.click(Host.dialog(), reason);
        Host.dialog().findViewById(R.id.voidContinue).performClick();
        Host.dialog().findViewById(R.id.confirmDo).performClick();
    }

    private void approve(String code) {
        ((EditText) Host.dialog().findViewById(R.id.approveCode)).setText(code);
        Host.dialog().findViewById(R.id.approveGo).performClick();
    }

    @Test
    public void voidNeedsTheManagerCodeAndTakesTheOrderOffTheQueue() {
        DetailActivity detail = open(DetailActivity.class, "o-1001", false);
        voidFlow(detail, detail.getString(R.string.kds_reason_made_in_error));
        String refused = detail.getString(R.string.kds_void_refused);
        // An empty code is refused at once. 1357 is refused by the server, so the test waits until
        // the button is enabled again before the next try. 2468 is accepted.
        approve("");
        assertEquals(refused, text(Host.dialog(), R.id.approveMessage));
        approve("1357");
        await("the refusal", () -> refused.equals(text(Host.dialog(), R.id.approveMessage))
                && Host.dialog().findViewById(R.id.approveGo).isEnabled());
        approve("2468");
        await("the result", () -> Host.dialog().findViewById(R.id.resultClose) != null);
        assertEquals(detail.getString(R.string.kds_void_requested), text(Host.dialog(), R.id.resultMessage));
        Host.dialog().findViewById(R.id.resultClose).performClick();
        // Closing the result finishes the detail screen. The order leaves the local store and the
        // server marks it voided.
        assertTrue(detail.isFinishing());
        assertNull(store.find("o-1001"));
        assertTrue(Host.vendor.order("o-1001").optBoolean("voided"));
    }

    /**
     * Presses one keypad key per character, found by its label.
     */
    private void type(String code) {
        View sheet = Host.dialog();
        for (char c : code.toCharArray()) {
            Host.click(sheet.findViewById(R.id.findKeypad), String.valueOf(c));
        }
    }

    /**
     * Matches the screen, the order id and the previous flag, which defaults to false when absent.
     */
    private void awaitDetailFor(String orderId, boolean previous) {
        await("the detail of " + orderId, () -> {
            Intent next = Host.nextActivity();
            return next != null && DetailActivity.class.getName().equals(next.getComponent().getClassName())
                    && orderId.equals(next.getStringExtra("orderId"))
                    && previous == next.getBooleanExtra("previous", false);
        });
    }

    @Test
    public void findByCodeAndByNameOpenTheOrder() {
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        queue.findViewById(R.id.findOrder).performClick();
        type("AB3K");
        // Matches are labelled as the pickup code, two spaces, then the name.
        await("the match", () -> Host.find(Host.dialog(), "AB3K  Amy Baker") != null);
        Host.click(Host.dialog(), "AB3K  Amy Baker");
        awaitDetailFor("o-1001", false);

        queue.findViewById(R.id.findOrder).performClick();
        // Open orders are listed by name at once. The previous-orders section shows up later,
        // holding two orders, and opening one passes previous=true.
        Host.dialog().findViewById(R.id.findByName).performClick();
        assertTrue(Host.find(Host.dialog(), "CD4M  Carl Dunn") != null);
        await("the previous orders", () -> Host.find(Host.dialog(), "Previous orders (2)") != null);
        Host.click(Host.dialog(), "Previous orders (2)");
        Host.click(Host.dialog(), "GH6P  Gus Hale");
        awaitDetailFor("o-0990", true);
    }

    @Test
    public void aPreviousOrderOpensItsHandoverDetail() {
        // With the recent list emptied, the detail has no local copy and must fetch the handover,
        // hence the wait.
        store.setRecent(java.util.Collections.emptyList());
        DetailActivity detail = open(DetailActivity.class, "o-0990", true);
        View screen = detail.getWindow().getDecorView();
        await("the handover fetched", () -> Host.find(screen, "GH6P") != null);
        assertTrue(Host.find(screen, detail.getString(R.string.kds_detail_handed_over)) != null);
        assertTrue(Host.find(screen, "Sent  ·  Order received  ·  Order ready") != null);
        // A handed-over order shows no primary action.
        assertEquals(View.GONE, detail.findViewById(R.id.detailPrimary).getVisibility());
    }
}
