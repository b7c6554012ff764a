/*
 * Walks SignInActivity through its steps against the test vendor server started by Host.up:
 * company, event, clerk, station, then the queue screen. The same two fields and submit button
 * serve every form step, and label1's text shows which step is on screen. Sign-in answers arrive
 * off the test thread, so most checks wait with await for a view state instead of asserting at
 * once. A station binding saved in CredentialStore before launch makes the screen open at the
 * clerk step.
 */
package com.garbevia.bestring.kds.signin;

import static com.garbevia.bestring.kds.Host.await;
import static com.garbevia.bestring.kds.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.ui.QueueActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignInActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.up();
    }

    private void launch() {
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    /**
     * Fills the two shared fields and presses submit; their meaning depends on the step shown.
     */
    private void submit(String first, String second) {
        ((EditText) activity.findViewById(R.id.field1)).setText(first);
        ((EditText) activity.findViewById(R.id.field2)).setText(second);
        activity.findViewById(R.id.submit).performClick();
    }

    private String text(int id) {
        return Host.text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The form column is also visible on the company step, so the clerk label in label1 is what
     * marks the clerk step.
     */
    private void awaitClerkStep() {
        await("the clerk step", () -> shown(R.id.formColumn)
                && activity.getString(R.string.kds_label_clerk).equals(text(R.id.label1)));
    }

    /**
     * Waits for this exact message, so an earlier, different error on screen does not satisfy the
     * wait.
     */
    private void awaitError(String message) {
        await("the error " + message, () -> shown(R.id.error) && message.equals(text(R.id.error)));
    }

    /**
     * Polls Host.nextActivity until a started intent names QueueActivity.
     */
    private void awaitQueueOpened() {
        await("the queue screen", () -> {
            Intent next = Host.nextActivity();
            return next != null && QueueActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    private void signInHarbour() {
        launch();
        submit("harbour", "harbour-pass");
        // The harbour company has several events, so a correct sign-in stops at the choice list.
        await("the event step", () -> shown(R.id.choices));
    }

    /**
     * Each choice is a child view of the choices column, clicked by its index.
     */
    private void pickChoice(int index) {
        ((LinearLayout) activity.findViewById(R.id.choices)).getChildAt(index).performClick();
    }

    @Test
    public void companyWithSeveralEventsAsksWhichEvent() {
        signInHarbour();
        assertEquals(activity.getString(R.string.kds_which_event), text(R.id.headline));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.choices)).getChildCount());
    }

    @Test
    public void companyWithOneEventGoesStraightToTheClerk() {
        launch();
        submit("solo", "solo-pass");
        awaitClerkStep();
        assertEquals("Solo Street Food · Food Hall", text(R.id.bound));
    }

    @Test
    public void companyErrorsAreShown() throws Exception {
        launch();
        submit("harbour", "");
        // Checked without waiting, so an empty second field is rejected on the submit itself.
        assertEquals(activity.getString(R.string.kds_err_company), text(R.id.error));
        // A wrong password gives the same company error, but it has to be awaited.
        submit("harbour", "wrong");
        awaitError(activity.getString(R.string.kds_err_company));
        // With the server stopped, the same correct sign-in fails with the unreachable message
        // instead.
        Host.vendor.stop();
        submit("harbour", "harbour-pass");
        await("the unreachable error", () -> shown(R.id.error)
                && text(R.id.error).startsWith("Cannot reach the server"));
    }

    @Test
    public void pickingAnEventShowsTheClerkStepWithTheBoundLine() {
        signInHarbour();
        pickChoice(0);
        awaitClerkStep();
        assertEquals("Harbour Kitchens · Summer Fair", text(R.id.bound));
    }

    @Test
    public void clerkSignInFollowsTheStationsTheClerkHolds() {
        signInHarbour();
        pickChoice(0);
        awaitClerkStep();
        // Cy signs in but has no station at this event. Ana holds three stations, so a list of
        // three choices is shown.
        submit("cy", "3333");
        awaitError("You have no station at Summer Fair.");
        submit("ana", "1111");
        await("the station step", () -> shown(R.id.choices)
                && ((LinearLayout) activity.findViewById(R.id.choices)).getChildCount() == 3);
        assertEquals(activity.getString(R.string.kds_where_working), text(R.id.headline));
    }

    @Test
    public void clerkWithOneStationIsSignedIn() {
        signInHarbour();
        pickChoice(0);
        awaitClerkStep();
        // A wrong PIN gives the clerk error first. Ben, with one station, then goes straight to
        // the queue, and the session carries his name and location 9001.
        submit("ben", "0000");
        awaitError(activity.getString(R.string.kds_err_clerk));
        submit("ben", "2222");
        awaitQueueOpened();
        assertEquals("Ben Okafor", SessionHolder.get().getClerkName());
        assertEquals("9001", SessionHolder.get().getLocationId());
    }

    @Test
    public void pickingAStationEnrolsTheDeviceAndSavesTheBinding() {
        signInHarbour();
        pickChoice(0);
        awaitClerkStep();
        submit("ana", "1111");
        await("the station step", () -> activity.getString(R.string.kds_where_working).equals(text(R.id.headline)));
        // Picking the second station enrols the device and binds it to location 9002 at Summer
        // Fair.
        pickChoice(1);
        awaitQueueOpened();
        CredentialStore credentials = VendorApiHolder.credentials(activity);
        assertTrue(credentials.isEnrolled());
        assertEquals("9002", credentials.getBoundLocationId());
        assertEquals("Summer Fair", credentials.getBoundEventName());
    }

    @Test
    public void relaunchWithABindingAsksOnlyForAClerkOfThatStation() {
        // A binding saved before launch makes the screen open at the clerk step for that station.
        VendorApiHolder.credentials(Host.context())
                .saveStationBinding(501, "Harbour Kitchens", "7001", "Summer Fair", "9001", "Grill");
        launch();
        awaitClerkStep();
        assertEquals("Harbour Kitchens · Summer Fair", text(R.id.bound));
        // Dee is refused for the bound station and no session is started.
        submit("dee", "4444");
        awaitError("You are not assigned to Grill.");
        assertFalse(SessionHolder.isSignedIn());
        submit("ana", "1111");
        awaitQueueOpened();
        assertEquals("Grill", SessionHolder.get().getLocationName());
    }

    @Test
    public void startOverFromTheMenuLandsOnTheCompanyStep() {
        VendorApiHolder.credentials(Host.context())
                .saveStationBinding(501, "Harbour Kitchens", "7001", "Summer Fair", "9001", "Grill");
        launch();
        awaitClerkStep();
        // Start over is checked without waiting: the binding is cleared and label1 is back at the
        // company label.
        activity.findViewById(R.id.appMenu).performClick();
        Host.click(Host.dialog(), activity.getString(R.string.kds_menu_start_over));
        assertEquals(activity.getString(R.string.kds_label_company), text(R.id.label1));
        assertFalse(VendorApiHolder.credentials(activity).isBound());
    }
}
