/*
 * Builds modal menus in a title-less Dialog. Each public entry point makes a Controller, adds rows
 * in display order, then calls start, which sets the content, sizes the window and shows it. Every
 * row dismisses the dialog before running its action, so the sheet it opens appears alone. The
 * queue menu and the sign-in menu share only the display-mode row built by addDisplay.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.signin.SignInActivity;
import com.garbevia.bestring.kds.station.StationHolder;

/**
 * The menu behind the top bar's menu button: the station, connection health, help, the display
 * mode and switching clerk; on sign-in, the display mode, help and starting over.
 */
public class AppMenuSheet {

    private AppMenuSheet() {}

    public static void show(final Activity activity, final QueueStore store) {
        Controller menu = new Controller(activity);
        // The station row's value is StationSheet's status text for the current station, read once
        // while the menu is built.
        menu.add(R.string.kds_menu_station, activity.getString(StationSheet.statusText(StationHolder.get())),
                () -> StationSheet.show(activity, store, null));
        menu.add(R.string.kds_menu_health, "", () -> HealthSheet.show(activity, store));
        menu.add(R.string.kds_menu_help, "", () -> HelpSheet.show(activity, store));
        addDisplay(menu, activity);
        menu.add(R.string.kds_menu_switch_clerk, "", () -> signOutClerk(activity));
        menu.start();
    }

    /**
     * The start-over action casts the activity to SignInActivity, so this menu must be opened from
     * one.
     */
    public static void showSignInMenu(final Activity activity) {
        Controller menu = new Controller(activity);
        addDisplay(menu, activity);
        menu.add(R.string.kds_menu_help, "",
                () -> HelpSheet.show(activity, QueueActivity.QueueHolder.store()));
        menu.add(R.string.kds_menu_start_over, "", () -> {
            // Forgets the bound station, so sign-in starts again from the company.
            VendorApiHolder.credentials(activity).clearStationBinding();
            // The station and the cached queue are cleared as well, so nothing from the old
            // station remains when sign-in restarts.
            StationHolder.clear();
            QueueActivity.QueueHolder.store().clear();
            ((SignInActivity) activity).restartSignIn();
        });
        menu.start();
    }

    /** Ends the clerk's session; sign-in comes back at the clerk step for the bound station. */
    public static void signOutClerk(Activity activity) {
        SessionHolder.clear();
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot return to the
        // queue once the session is gone.
        activity.startActivity(new Intent(activity, SignInActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    private static void addDisplay(Controller menu, final Activity activity) {
        // The mode is read once here, so tapping the row sets the mode that follows the one
        // current when the menu was built.
        final ThemeMode.Mode current = ThemeMode.get(activity);
        menu.add(R.string.kds_menu_display, activity.getString(ThemeMode.label(current)),
                () -> ThemeMode.set(activity, ThemeMode.next(current)));
    }

    private static final class Controller {
        private final Activity activity;
        private final Dialog dialog;
        private final View content;
        private final LinearLayout rows;

        Controller(Activity activity) {
            this.activity = activity;
            this.dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated with no parent because the view becomes the dialog's content only in start.
            content = LayoutInflater.from(activity).inflate(R.layout.sheet_menu, null);
            rows = content.findViewById(R.id.menuRows);
            content.findViewById(R.id.menuClose).setOnClickListener(v -> dialog.dismiss());
        }

        /** A row that closes the menu, then opens what it names. */
        void add(int labelRes, String value, final Runnable action) {
            // Inflated against rows for its layout params but not attached; addView attaches it
            // after the click listener is set.
            View row = LayoutInflater.from(activity).inflate(R.layout.item_menu_row, rows, false);
            ((TextView) row.findViewById(R.id.menuRowLabel)).setText(labelRes);
            ((TextView) row.findViewById(R.id.menuRowValue)).setText(value);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                action.run();
            });
            rows.addView(row);
        }

        void start() {
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // The width is fixed to the narrow sheet dimension and the height wraps the rows;
                // the transparent window background lets the layout's own surface show.
                window.setLayout(activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_narrow),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        }
    }
}
