package com.garbevia.bestring.kds.signin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.ui.AndonLevel;
import com.garbevia.bestring.kds.ui.AppMenuSheet;
import com.garbevia.bestring.kds.ui.HealthSheet;
import com.garbevia.bestring.kds.ui.QueueActivity;
import com.garbevia.bestring.kds.ui.QueueStoreFacts;
import com.garbevia.bestring.kds.ui.StripPresenter;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.List;

/**
 * Sign-in screen. COMPANY and CLERK show the two-field form; EVENT and LOCATION show a list of
 * choice rows.
 */
public class SignInActivity extends AppCompatActivity implements SignInPresenter.View {

    /**
     * How often the sign-in screen re-runs the network probe cycle while it is shown. The lamp itself
     * is repainted more often; the probe runs at most once per this interval.
     */
    private static final long LAMP_REPROBE_MS = 30_000;

    private TextView navbarId;       // breadcrumb (top bar)
    private View appMenu;            // menu at top-right
    private ImageView brandMark;     // brand mark (lockup)
    private TextView wordmark;
    private TextView headline;
    private TextView bound;          // bound company/event line
    private LinearLayout formColumn; // label + field + sign-in button
    private TextView label1, label2; // field labels
    private EditText field1, field2;
    private Button submit;
    private TextView error;
    private View working;
    private TextView workingLabel;
    private LinearLayout choices;
    private TextView build;          // build line under the form
    private View lamp;
    private View lampGlyph;
    private TextView lampWord;
    private AndonStyler styler;
    private StripPresenter strip;

    /**
     * {@code true} from a submit until the result lands (next step or error), so a second tap
     * cannot start another sign-in while one is running.
     */
    private boolean submitting;

    private SignInPresenter presenter;

    /** When the probe cycle last ran from this screen, system clock. */
    private long lampProbedAtMs;

    /** Repaints the lamp every two seconds while resumed; cancelled in onPause. */
    private final Handler lampTicker = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 2 s until onPause removes it. With a 30 s re-probe, the probe runs
     * about once every 15 ticks.
     */
    private final Runnable paintLamp = new Runnable() {
        @Override public void run() {
            // Wall-clock time: if the clock moves backward, the difference stays negative and no
            // re-probe runs until it catches up.
            long now = System.currentTimeMillis();
            // Re-probe at most once per LAMP_REPROBE_MS; repaint on every tick.
            if (now - lampProbedAtMs >= LAMP_REPROBE_MS) {
                lampProbedAtMs = now;
                NetworkMonitor.runCycleAsync(SignInActivity.this);
            }
            paintLamp();
            lampTicker.postDelayed(this, 2_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // Keep the screen on while sign-in is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        navbarId = findViewById(R.id.navbarId);
        appMenu = findViewById(R.id.appMenu);
        appMenu.setOnClickListener(v -> AppMenuSheet.showSignInMenu(SignInActivity.this));
        brandMark = findViewById(R.id.brandMark);
        wordmark = findViewById(R.id.wordmark);
        headline = findViewById(R.id.headline);
        bound = findViewById(R.id.bound);
        formColumn = findViewById(R.id.formColumn);
        label1 = findViewById(R.id.label1);
        field1 = findViewById(R.id.field1);
        label2 = findViewById(R.id.label2);
        field2 = findViewById(R.id.field2);
        submit = findViewById(R.id.submit);
        error = findViewById(R.id.error);
        working = findViewById(R.id.working);
        workingLabel = findViewById(R.id.workingLabel);
        choices = findViewById(R.id.choices);
        build = findViewById(R.id.build);
        lamp = findViewById(R.id.lamp);
        lampGlyph = findViewById(R.id.lampGlyph);
        lampWord = findViewById(R.id.lampWord);
        styler = new AndonStyler(this);
        // Built here because paintLamp, first posted from onResume, reads it.
        strip = new StripPresenter(NetworkMonitor.table(),
                new QueueStoreFacts(QueueActivity.QueueHolder.store()));
        /* The health lamp is visible from the very first screen, before any ticket exists. */
        lamp.setVisibility(View.VISIBLE);
        lamp.setOnClickListener(v -> HealthSheet.show(SignInActivity.this, QueueActivity.QueueHolder.store()));

        build.setText(getString(R.string.kds_build_line, "production", "0.1.0", 22));

        /* The gateway is the single seam between this screen and where sign-in data comes from. */
        presenter = new SignInPresenter(Gateways.forThisBuild(this), presenterCopy());

        submit.setOnClickListener(v -> onSubmit());
        // Only ACTION_DOWN counts for Enter, so one key press submits once, not on both down and
        // up.
        field2.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideKeyboard();
                onSubmit();
                return true;
            }
            return false;
        });

        /* Restore the station binding if one exists from a prior sign-in, otherwise start clean
         * at the company step. */
        routeToFirstStep();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // So getIntent() returns the newest intent rather than the one that launched this screen.
        setIntent(intent);
    }

    /** Supplies the presenter's user-facing text from this Activity's resources. */
    private SignInPresenter.Copy presenterCopy() {
        return new SignInPresenter.Copy() {
            @Override public String companyRefused()   { return getString(R.string.kds_err_company); }
            @Override public String clerkRefused()     { return getString(R.string.kds_err_clerk); }
            @Override public String noLocationsAt(String eventName) {
                return getString(R.string.kds_err_no_locations, eventName);
            }
            @Override public String notAssignedTo(String locationName) {
                return getString(R.string.kds_err_not_assigned, locationName);
            }
            @Override public String cannotVerify() {
                return getString(R.string.kds_err_cannot_verify);
            }
            @Override public String requestRejected() {
                return getString(R.string.kds_err_request_rejected);
            }
        };
    }

    /**
     * Restarts sign-in: a fresh presenter is constructed, the submit guard and form are cleared,
     * and the first step is chosen again from the credential store.
     */
    public void restartSignIn() {
        // A fresh presenter and gateway drop any company, event and clerk picked so far.
        presenter = new SignInPresenter(Gateways.forThisBuild(this), presenterCopy());
        // Clears the submitting guard so the new flow accepts a submit.
        reEnable();
        clearError();
        field1.setText("");
        field2.setText("");
        routeToFirstStep();
    }

    /**
     * Reads the bound-station identifiers from the credential store: a bound station restores them
     * and starts at CLERK, otherwise sign-in starts at COMPANY. Shared by {@link #onCreate} and
     * {@link #restartSignIn}.
     */
    private void routeToFirstStep() {
        CredentialStore creds = VendorApiHolder.credentials(this);
        if (creds.isBound()) {
            // Must run before showStep(CLERK), which reads the presenter's company and event to
            // build the bound line.
            presenter.restore(creds.getBoundCompanyId(), creds.getBoundCompanyName(),
                    creds.getBoundEventId(), creds.getBoundEventName(),
                    creds.getBoundLocationId(), creds.getBoundLocationName());
            showStep(SignInPresenter.Step.CLERK);
        } else {
            showStep(SignInPresenter.Step.COMPANY);
        }
    }

    // ---- input ----

    private void onSubmit() {
        if (submitting) return;
        submitting = true;
        clearError();
        // The login is trimmed, but the second field is taken exactly as typed, spaces included.
        final String f1 = field1.getText().toString().trim();
        final String f2 = field2.getText().toString();
        // The step is read here on the main thread, so the worker acts on the step shown at the
        // time of the tap.
        final boolean company = presenter.getStep() == SignInPresenter.Step.COMPANY;
        // Empty input never reaches the gateway and is shown with the same text as a refusal.
        if (f1.isEmpty() || f2.isEmpty()) {
            submitting = false;
            showError(getString(company ? R.string.kds_err_company : R.string.kds_err_clerk));
            return;
        }
        /* Disable the button and show the spinner while authentication runs on a background thread. */
        submit.setEnabled(false);
        submit.setAlpha(0.6f);
        workingLabel.setText(company ? R.string.kds_signing_in_company : R.string.kds_signing_in_clerk);
        working.setVisibility(View.VISIBLE);
        // Gateway calls are blocking network I/O, so they run on a background thread.
        new Thread(() -> {
            if (company) {
                presenter.submitCompany(f1, f2, onMain());
            } else {
                presenter.submitClerk(f1, f2, onMain());
            }
        }, "KdsSignIn").start();
    }

    /**
     * Presenter callbacks are marshalled back onto the main thread so every view
     * touch stays there — the presenter calls back from the background worker.
     */
    private SignInPresenter.View onMain() {
        return new SignInPresenter.View() {
            @Override public void showStep(final SignInPresenter.Step step) {
                // Every result except signedIn lifts the guard and restores the button; after
                // signedIn, submit stays disabled.
                runOnUiThread(() -> { reEnable(); SignInActivity.this.showStep(step); });
            }
            @Override public void showError(final String message) {
                runOnUiThread(() -> { reEnable(); SignInActivity.this.showError(message); });
            }
            @Override public void signedIn(final Session session) {
                runOnUiThread(() -> SignInActivity.this.signedIn(session));
            }
            @Override public void showUnreachable() {
                runOnUiThread(() -> { reEnable(); SignInActivity.this.showUnreachable(); });
            }
        };
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(field2.getWindowToken(), 0);
    }

    private void reEnable() {
        submitting = false;
        submit.setEnabled(true);
        submit.setAlpha(1f);
        if (working != null) working.setVisibility(View.GONE);
    }

    // ---- View contract ----

    @Override public void showStep(SignInPresenter.Step step) {
        clearError();
        // The second field is cleared on every step change so a password or PIN never carries into
        // the next step.
        field2.setText("");
        navbarId.setText(breadcrumb());
        appMenu.setVisibility(View.VISIBLE);
        switch (step) {
            case COMPANY:
                showLockup(true);
                headline.setVisibility(View.GONE);
                bound.setVisibility(View.GONE);
                showForm(R.string.kds_label_company, R.string.kds_continue);
                build.setVisibility(View.VISIBLE);
                field1.setText("");
                break;
            case EVENT:
                showLockup(false);
                showHeadline(getString(R.string.kds_which_event), presenter.getCompany().displayName);
                showChoices(presenter.getEvents(), true);
                break;
            case CLERK:
                showLockup(false);
                showBoundOnly(getString(R.string.kds_dot_sep,
                        presenter.getCompany().displayName, presenter.getEvent().name));
                showForm(R.string.kds_label_clerk, R.string.kds_sign_in);
                build.setVisibility(View.GONE);
                field1.setText("");
                break;
            case LOCATION:
                showLockup(false);
                showHeadline(getString(R.string.kds_where_working),
                        getString(R.string.kds_dot_sep, presenter.getClerk().name, presenter.getEvent().name));
                showChoices(presenter.getLocations(), false);
                break;
        }
    }

    /** Big lockup for the company step; compact lockup afterward. */
    private void showLockup(boolean large) {
        Resources res = getResources();
        int px = res.getDimensionPixelSize(large ? R.dimen.kds_mark_lg : R.dimen.kds_mark_sm);
        brandMark.getLayoutParams().width = px;
        brandMark.getLayoutParams().height = px;
        brandMark.requestLayout();
        // Sizes are in dip, matching the dimension-based mark size above.
        wordmark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, large ? 76f : 46f);
        wordmark.setLetterSpacing(large ? 0.08f : 0.10f);
    }

    private void showHeadline(String heading, String boundText) {
        headline.setVisibility(View.VISIBLE);
        headline.setText(heading);
        bound.setVisibility(View.VISIBLE);
        bound.setText(boundText);
    }

    private void showBoundOnly(String boundText) {
        headline.setVisibility(View.GONE);
        bound.setVisibility(View.VISIBLE);
        bound.setText(boundText);
    }

    private void showForm(int labelRes, int buttonRes) {
        formColumn.setVisibility(View.VISIBLE);
        choices.setVisibility(View.GONE);
        label1.setText(labelRes);
        field1.setHint(null);
        submit.setText(buttonRes);
    }

    private void showChoices(List<SignInGateway.Choice> list, final boolean event) {
        formColumn.setVisibility(View.GONE);
        build.setVisibility(View.GONE);
        choices.setVisibility(View.VISIBLE);
        // Clearing first keeps rows from piling up on re-show. It also means getChildCount() below
        // counts only rows added in this pass.
        choices.removeAllViews();
        LayoutInflater li = LayoutInflater.from(this);
        for (final SignInGateway.Choice item : list) {
            View row = li.inflate(R.layout.item_choice_row, choices, false);
            ((TextView) row.findViewById(R.id.rowEyebrow)).setText(item.eyebrow);
            ((TextView) row.findViewById(R.id.rowName)).setText(item.name);
            ((TextView) row.findViewById(R.id.rowSub)).setText(item.sub);
            /* Top margin between rows — applied to all but the first row */
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getLayoutParams();
            // The first row sees a count of 0 and gets no margin; every later row gets kds_sp2
            // above it.
            if (choices.getChildCount() > 0) {
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            }
            row.setOnClickListener(v -> {
                // The click runs on the main thread, so the activity itself is passed as the view
                // rather than the onMain() wrapper.
                if (event) presenter.pickEvent(item, SignInActivity.this);
                else presenter.pickLocation(item, SignInActivity.this);
            });
            choices.addView(row, lp);
        }
    }

    /** Breadcrumb for the navbar = the bound company and, once chosen, the event. */
    private String breadcrumb() {
        // Empty until a company is known, as on the company step.
        if (presenter == null || presenter.getCompany() == null) return "";
        if (presenter.getEvent() == null) return presenter.getCompany().displayName;
        return getString(R.string.kds_dot_sep,
                presenter.getCompany().displayName, presenter.getEvent().name);
    }

    @Override public void showError(String message) {
        error.setVisibility(View.VISIBLE);
        error.setText(message);
        // The second field is emptied and focused so the user re-enters it after any error.
        field2.setText("");
        field2.requestFocus();
    }

    @Override public void showUnreachable() {
        /* If a link is currently failing, name it; otherwise fall back to the bare copy. */
        IndicatorStatusTable.Indicator down =
                NetworkMonitor.table().firstFailing(System.currentTimeMillis());
        // firstFailing returns null when no link is failing now, which falls back to the generic
        // text.
        showError(down == null ? getString(R.string.kds_err_unreachable)
                : getString(R.string.kds_err_unreachable_named, linkName(down)));
    }

    private String linkName(IndicatorStatusTable.Indicator which) {
        switch (which) {
            case WIFI:          return getString(R.string.kds_link_wifi);
            case LOCAL_NETWORK: return getString(R.string.kds_link_local);
            case INTERNET:      return getString(R.string.kds_link_internet);
            // Any indicator not listed is reported as the cloud link.
            default:            return getString(R.string.kds_link_cloud);
        }
    }

    /** Paint the sign-in health lamp from the worst area of the strip. */
    private void paintLamp() {
        long now = System.currentTimeMillis();
        final StripPresenter.Area worst = strip.worstArea(now);
        lamp.setBackground(styler.background(worst.level, AndonStyler.PITCH_LAMP_DP));
        lampGlyph.setBackground(styler.glyph(worst.level));
        lampWord.setTextColor(styler.ink(worst.level));
        // A level of OK reads "normal"; any other level names the worst area.
        lampWord.setText(worst.level == AndonLevel.OK
                ? getString(R.string.kds_lamp_normal) : areaName(worst.name));
    }

    private String areaName(StripPresenter.AreaName n) {
        switch (n) {
            case ORDER_FLOW:  return getString(R.string.kds_area_flow);
            case TIMELINESS:  return getString(R.string.kds_area_timeliness);
            default:          return getString(R.string.kds_area_connection);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        /* Run the probe cycle once on entry, then keep the lamp ticking (see LAMP_REPROBE_MS). */
        NetworkMonitor.runCycleAsync(this);
        // Stamped after starting a cycle, so the tick posted next does not probe again straight
        // away.
        lampProbedAtMs = System.currentTimeMillis();
        // post, not postDelayed, so the lamp is painted as soon as the screen resumes.
        lampTicker.post(paintLamp);
    }

    @Override protected void onPause() {
        super.onPause();
        // Without this, each resume would start a further tick chain alongside the old one.
        lampTicker.removeCallbacks(paintLamp);
    }

    private void clearError() {
        error.setVisibility(View.GONE);
    }

    @Override public void signedIn(Session session) {
        /* Publish the session before the queue starts. */
        SessionHolder.set(session);
        CrashReporting.setCompanyId(session.getCompanyId());
        CrashReporting.setClerkId(session.getClerkId());

        /* Disable the button so a second tap can't re-enter while enrolment is in flight. */
        submit.setEnabled(false);

        /* Enrol the device, and only if that succeeds persist the station binding; the queue is
         * launched either way. */
        new Thread(() -> {
            boolean enrolled;
            try {
                CrashReporting.setLocationId(Long.parseLong(session.getLocationId()));
                VendorApiHolder.get(this).enrol(
                        session.getCompanyId(),
                        Long.parseLong(session.getLocationId()),
                        Long.parseLong(session.getClerkId()),
                        VendorApiHolder.deviceId(this));
                enrolled = true;
            } catch (Exception e) {
                // Any failure here, including a non-numeric location or clerk id, skips saving the
                // binding. The queue still opens.
                enrolled = false;
            }
            if (enrolled) {
                VendorApiHolder.credentials(this).saveStationBinding(
                        session.getCompanyId(), session.getCompanyName(),
                        session.getEventId(), session.getEventName(),
                        session.getLocationId(), session.getLocationName());
            }
            // startActivity and finish run on the UI thread. finish means back does not return to
            // sign-in.
            runOnUiThread(() -> {
                startActivity(new Intent(this, QueueActivity.class));
                finish();
            });
        }, "KdsEnrol").start();
    }

}
