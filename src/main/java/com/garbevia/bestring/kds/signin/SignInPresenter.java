package com.garbevia.bestring.kds.signin;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The sign-in flow: STEP 1 company credentials, STEP 2 pick the event the client runs
 * (auto-advanced when the company has exactly one), STEP 3 the clerk, STEP 4 the station
 * (auto-advanced when the clerk holds exactly one).
 *
 * <p>Pure Java on purpose, so it can be unit-tested without an emulator. The presenter never
 * touches a view: it decides what to show and reports it through {@link View}, and the activity
 * renders. Everything the operator reads arrives as a string through {@link Copy}.</p>
 */
public class SignInPresenter {

    /** Where the flow stands. The view renders one panel per value. */
    public enum Step { COMPANY, EVENT, CLERK, LOCATION, DONE }

    /** Everything the presenter reports. */
    public interface View {
        void showStep(Step step);
        void showError(String message);
        void showUnreachable();
        void signedIn(Session session);
    }

    /** The operator-facing strings the presenter needs. The activity supplies the real ones. */
    public interface Copy {
        String cannotVerify();
        String requestRejected();
        String companyRefused();
        String clerkRefused();
        /** Given the event's resolved name. */
        String noLocationsAt(String eventName);
        String notAssignedTo(String locationName);
    }

    private final SignInGateway gateway;
    private final Copy copy;

    /**
     * A fresh presenter begins at the company step. Only restore skips straight to CLERK.
     */
    private Step step = Step.COMPANY;
    private SignInGateway.Company company;
    private SignInGateway.Choice event;
    private SignInGateway.Clerk clerk;

    /** The station the device was restored to, or {@code null} when none. */
    private SignInGateway.Choice boundLocation;

    public SignInPresenter(SignInGateway gateway, Copy copy) {
        this.gateway = gateway;
        this.copy = copy;
    }

    public Step getStep() {
        return step;
    }

    public SignInGateway.Company getCompany() {
        return company;
    }

    public SignInGateway.Choice getEvent() {
        return event;
    }

    public SignInGateway.Clerk getClerk() {
        return clerk;
    }

    /** The company's events, in the order the server offered them. Empty before step 1. */
    public List<SignInGateway.Choice> getEvents() {
        // After restore the company carries an empty event list, so this is empty then too.
        return company == null ? Collections.emptyList() : company.events;
    }

    /** The clerk's stations, in the order the server offered them. Empty before step 3. */
    public List<SignInGateway.Choice> getLocations() {
        return clerk == null ? Collections.emptyList() : clerk.locations;
    }

    /**
     * Binds the presenter to a stored company, event and station, and moves straight to the
     * clerk step.
     */
    public void restore(long companyId, String companyName, String eventId, String eventName,
                        String locationId, String locationName) {
        // Restore bypasses STEP 1, so the gateway is bound to the stored company here. The rebuilt
        // company has no events.
        gateway.useCompany(companyId);
        company = new SignInGateway.Company(companyId, companyName, Collections.emptyList());
        event = new SignInGateway.Choice(eventId, null, eventName, null);
        // From here on, every clerk must hold this exact station id. Nothing in this class clears
        // it, not even signOutClerk.
        boundLocation = new SignInGateway.Choice(locationId, null, locationName, null);
        // Dropped so an earlier clerk cannot be carried into the restored session.
        clerk = null;
        step = Step.CLERK;
    }

    /** Whether {@link #restore} has bound a station. */
    public boolean isRestored() {
        return boundLocation != null;
    }

    /** STEP 1: company credentials. */
    public void submitCompany(String companyCode, String companyPassword, View view) {
        SignInGateway.Company result;
        try {
            result = gateway.authenticateCompany(companyCode, companyPassword);
        } catch (SignInGateway.CannotVerifyException e) {
            view.showError(copy.cannotVerify());
            return;
        } catch (SignInGateway.RequestRejectedException e) {
            view.showError(copy.requestRejected());
            return;
        } catch (IOException e) {
            view.showUnreachable();
            return;
        }
        // A null return means the credentials matched nothing, which is reported differently from
        // a server denial.
        if (result == null) {
            view.showError(copy.companyRefused());
            return;
        }
        company = result;
        // A single event needs no choosing: auto-select and move straight to the clerk.
        if (company.events.size() == 1) {
            event = company.events.get(0);
            step = Step.CLERK;
        } else {
            step = Step.EVENT;
        }
        view.showStep(step);
    }

    /** STEP 2: the operator picks which of the company's events the client runs. */
    public void pickEvent(SignInGateway.Choice chosen, View view) {
        event = chosen;
        step = Step.CLERK;
        view.showStep(step);
    }

    /**
     * STEP 3: the clerk's own login + pin, checked against the picked event. Their locations
     * choose the station this client runs (step 4), unless a station is already bound, in which
     * case the clerk must hold that one.
     */
    public void submitClerk(String login, String pin, View view) {
        SignInGateway.Clerk result;
        try {
            // Needs event to be set, either by the single-event auto-select, by pickEvent or by
            // restore. Called before any of these, it throws a NullPointerException.
            result = gateway.authenticateClerk(login, pin, event.id);
        } catch (SignInGateway.NoLocationsException e) {
            view.showError(copy.noLocationsAt(event.name));
            return;
        } catch (SignInGateway.CannotVerifyException e) {
            view.showError(copy.cannotVerify());
            return;
        } catch (SignInGateway.RequestRejectedException e) {
            view.showError(copy.requestRejected());
            return;
        } catch (IOException e) {
            view.showUnreachable();
            return;
        }
        if (result == null) {
            view.showError(copy.clerkRefused());
            return;
        }
        // A valid clerk with no station at this event would otherwise get an empty picker.
        if (result.locations.isEmpty()) {
            view.showError(copy.noLocationsAt(event.name));
            return;
        }
        // Stored before the bound-station check because finish reads it.
        clerk = result;
        if (boundLocation != null) {
            // The one station this client may run: a clerk not assigned to it stays on this step.
            SignInGateway.Choice match = matching(clerk.locations, boundLocation.id);
            if (match == null) {
                view.showError(copy.notAssignedTo(boundLocation.name));
                // Cleared so a mismatched clerk leaves no stations for getLocations or
                // pickLocation.
                clerk = null;
                return;
            }
            finish(match, view);
            return;
        }
        // With exactly one station there is no step 4.
        if (clerk.locations.size() == 1) {
            finish(clerk.locations.get(0), view);
            return;
        }
        step = Step.LOCATION;
        view.showStep(step);
    }

    /** STEP 4: the operator picked which of the clerk's stations this client runs. */
    public void pickLocation(SignInGateway.Choice location, View view) {
        // The station is not checked against the clerk's list. It needs clerk and event to be set
        // already.
        finish(location, view);
    }

    /**
     * Builds the finished {@link Session} from the company, event, clerk and chosen station and
     * reports it as signed in.
     */
    private void finish(SignInGateway.Choice location, View view) {
        // Set before signedIn, so a view that reads getStep during the callback sees DONE.
        step = Step.DONE;
        view.signedIn(new Session(company.companyId, company.displayName,
                event.id, event.name,
                clerk.id, clerk.name, clerk.admin,
                location.id, location.name));
    }

    /**
     * Returns the first entry whose id equals the given one. Returns null on a null list, a null
     * id, or no match.
     */
    private static SignInGateway.Choice matching(List<SignInGateway.Choice> choices, String id) {
        if (choices == null || id == null) return null;
        for (SignInGateway.Choice choice : choices) {
            if (id.equals(choice.id)) return choice;
        }
        return null;
    }

    /**
     * Clears the clerk and steps back to STEP 3. The company and event are kept, so the operator
     * swaps only the clerk.
     */
    public void signOutClerk(View view) {
        // Company, event and any bound station are kept.
        clerk = null;
        step = Step.CLERK;
        view.showStep(step);
    }
}
