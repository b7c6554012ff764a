/*
 * Runs the "Find order" dialog: show builds and sizes the dialog, then a Controller owns every
 * view and all entry state for that one dialog. Key taps fill the code boxes one at a time, and a
 * complete code starts a vendor lookup on a background thread; the name tab lists the store's open
 * orders and fetches the previous orders the same way. Each background result returns through post
 * to the UI thread and is dropped when its placeholder row is no longer in the results list,
 * because switching tabs or starting a new lookup clears that list. Tapping an order row opens
 * DetailActivity and dismisses the dialog.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * "Find order" — a dialog sheet over the Queue with two tabs, both ending in
 * the order-detail screen.
 *
 * The code tab is a pickup-code entry: four boxes plus a 31-key grid
 * (23456789ABCDEFGHJKMNPQRSTUVWXYZ: no 0, 1, I, L or O), filled one box per
 * key; a complete code is looked up through the vendor API. The name tab
 * lists the open orders by guest name with their order times, then a row
 * for the previous orders fetched from the vendor API.
 */
public class FindOrderSheet {

    /**
     * Has no instances; show is the only entry point.
     */
    private FindOrderSheet() {}

    public static void show(final Activity activity, final QueueStore store) {
        final Dialog dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView, so this must
        // stay above the next two lines.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(activity).inflate(R.layout.sheet_find, null);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            // Replaces the dialog's default window background with a transparent one, so only the
            // inflated layout draws the sheet.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The width comes from a dimension resource and the height wraps the content, so the
            // sheet grows as result rows are added.
            window.setLayout(
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // A new Controller is made for each show, so the typed code and tab never carry over from
        // an earlier dialog.
        new Controller(activity, dialog, content, store).start();
    }

    /**
     * Holds the code-entry state and the sheet's views. The fields change only on the UI thread;
     * the worker threads started here only read their own locals and hand results back through
     * post.
     */
    private static final class Controller {
        private final Activity activity;
        private final Dialog dialog;
        private final View content;
        private final QueueStore store;
        private final LinearLayout cells;
        private final LinearLayout keypad;
        private final LinearLayout results;
        private final TextView hint;
        private final Button byCode;
        private final Button byName;
        private final Button delete;

        /**
         * Always a gap-free prefix of the boxes, from zero to PickupCode.LENGTH characters,
         * because fromBoxes stops at the first empty box.
         */
        private String typed = "";    // the code typed so far
        /**
         * Stays between zero and typed.length(), so a keypress can only extend the code or
         * overwrite an existing character.
         */
        private int focus = 0;        // box the next keypress fills
        private boolean replacing = false; // last entry done: next fills from box 0
        private boolean codeTab = true;

        /**
         * Each id must exist in the sheet_find layout, or these fields are null and the first use
         * throws.
         */
        Controller(Activity activity, Dialog dialog, View content, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.content = content;
            this.store = store;
            cells = content.findViewById(R.id.findCells);
            keypad = content.findViewById(R.id.findKeypad);
            results = content.findViewById(R.id.findResults);
            hint = content.findViewById(R.id.findHint);
            byCode = content.findViewById(R.id.findByCode);
            byName = content.findViewById(R.id.findByName);
            delete = content.findViewById(R.id.findDelete);
        }

        /**
         * The keypad and boxes are built before show so the first frame already has the empty code
         * boxes.
         */
        void start() {
            buildKeypad();
            renderCells();
            content.findViewById(R.id.findClose).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
            byCode.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setTab(true); }
            });
            byName.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setTab(false); }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The guard stops substring(0, -1) from throwing when delete is pressed on an
                    // empty code.
                    if (typed.isEmpty()) return;
                    typed = typed.substring(0, typed.length() - 1);
                    // For example "AB3" becomes "AB" and focus moves to box 2, the first empty
                    // one.
                    focus = typed.length();     // first empty box
                    // Clearing replacing makes the next key continue this code instead of wiping
                    // it and starting over.
                    replacing = false;
                    results.removeAllViews();   // results no longer match the code
                    renderCells();
                }
            });
            dialog.show();
        }

        /**
         * Restyles the two tab buttons as a pair, shows or hides the code-entry views, and clears
         * the results, which also makes any pending lookup or fetch drop its answer.
         */
        private void setTab(boolean code) {
            codeTab = code;
            results.removeAllViews();
            byCode.setBackgroundResource(code
                    ? R.drawable.bg_button_ink : R.drawable.bg_button_outline);
            byCode.setTextColor(color(code ? R.color.kds_paper : R.color.kds_ink2));
            byName.setBackgroundResource(code
                    ? R.drawable.bg_button_outline : R.drawable.bg_button_ink);
            byName.setTextColor(color(code ? R.color.kds_ink2 : R.color.kds_paper));
            cells.setVisibility(code ? View.VISIBLE : View.GONE);
            keypad.setVisibility(code ? View.VISIBLE : View.GONE);
            delete.setVisibility(code ? View.VISIBLE : View.GONE);
            hint.setVisibility(code ? View.VISIBLE : View.GONE);
            if (code) {
                // Re-entering the code tab is a fresh four-character entry.
                typed = "";
                focus = 0;
                replacing = false;
                renderCells();
                hint.setText(R.string.kds_find_hint);
            } else {
                // The name tab has no entry state; its list is rebuilt from the store each time
                // the tab is chosen.
                renderNameList();
            }
        }

        /**
         * Sorts the store's open orders by guest name ignoring case, so "amy" comes before "Bob",
         * and lists them with their order times.
         */
        private void renderNameList() {
            results.removeAllViews();
            List<QueueOrder> open = store.getOrders();
            // Collections.sort reorders the list returned by getOrders in place.
            Collections.sort(open, new Comparator<QueueOrder>() {
                @Override public int compare(QueueOrder a, QueueOrder b) {
                    return a.getGuestName().compareToIgnoreCase(b.getGuestName());
                }
            });
            // With no open orders the hint shows the empty text, and the previous orders are still
            // fetched.
            if (open.isEmpty()) {
                hint.setVisibility(View.VISIBLE);
                hint.setText(R.string.kds_find_no_open_orders);
                fetchPreviousByName();
                return;
            }
            for (QueueOrder order : open) addResultRow(order);
            // The hint is hidden only when there are open rows to show.
            hint.setVisibility(View.GONE);
            fetchPreviousByName();
        }

        /**
         * Shows a muted placeholder row while the previous orders are fetched
         * off the main thread, then replaces it with the previous-orders row
         * (nothing when the fetch fails).
         */
        private void fetchPreviousByName() {
            // Inflating with results as parent but attach false gives the row the right layout
            // params without adding it yet.
            final View placeholder = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            ((TextView) placeholder.findViewById(R.id.menuRowLabel))
                    .setText(R.string.kds_find_previous_loading);
            ((TextView) placeholder.findViewById(R.id.menuRowValue)).setText("");
            // Half opacity marks the row as a loading placeholder rather than a result.
            placeholder.setAlpha(0.5f);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            results.addView(placeholder, layout);
            // The vendor call runs on its own thread because Android refuses network access on the
            // main thread.
            new Thread(new Runnable() {
                @Override public void run() {
                    // Stays null when the call throws, and a null result then adds no row at all.
                    List<QueueOrder> past = null;
                    try {
                        past = VendorApiHolder.get(activity).previous();
                    } catch (Exception e) {
                        KdsLog.warn("find", "previous orders by name failed", e);
                    }
                    // Copied into a final local so the UI-thread runnable can read it.
                    final List<QueueOrder> result = past;
                    post(new Runnable() {
                        @Override public void run() {
                            // The tab changed while fetching: its rows were cleared, this one too.
                            if (placeholder.getParent() != results) return;
                            results.removeView(placeholder);
                            // Only a failed fetch leaves nothing; an empty list still adds the
                            // disabled "none" row.
                            if (result != null) addPreviousSeparator(result);
                        }
                    });
                }
            }, "KdsFindPrev").start();
        }

        /** A row that lists the previous orders when tapped, or a disabled row when there are none. */
        private void addPreviousSeparator(final List<QueueOrder> previous) {
            // Used both after the name-tab fetch and after a code lookup, always appended below
            // the rows already shown.
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            TextView label = row.findViewById(R.id.menuRowLabel);
            ((TextView) row.findViewById(R.id.menuRowValue)).setText("");
            // Null or empty lists get the disabled "none" row; for example three previous orders
            // give the previous label formatted with the count 3.
            boolean hasPrevious = previous != null && !previous.isEmpty();
            label.setText(hasPrevious
                    ? activity.getString(R.string.kds_find_previous, previous.size())
                    : activity.getString(R.string.kds_find_previous_none));
            label.setTextColor(color(hasPrevious ? R.color.kds_ink : R.color.kds_ink2));
            row.setBackgroundResource(hasPrevious
                    ? R.drawable.bg_previous_tappable : R.drawable.bg_previous_disabled);
            int pad = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            row.setPadding(pad, pad, pad, pad);
            // A disabled row with no listener cannot be tapped.
            row.setEnabled(hasPrevious);
            if (hasPrevious) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Removing the listener first means a second tap cannot append the same
                        // previous orders again.
                        v.setOnClickListener(null); // expands only once
                        showPrevious(previous);
                    }
                });
            }
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            results.addView(row, layout);
        }

        /** Stores the previous orders as the recent ones and lists them. */
        private void showPrevious(List<QueueOrder> previous) {
            // The list is handed to the store before the rows are added; each row then opens the
            // detail screen by order id with the previous flag set.
            store.setRecent(previous);
            for (QueueOrder order : previous) addPreviousRow(order);
        }

        /**
         * One previous-order row: the code and guest name, then an outcome formatted with the
         * fulfilled time.
         */
        private void addPreviousRow(final QueueOrder order) {
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            ((TextView) row.findViewById(R.id.menuRowLabel)).setText(
                    order.getPickupCode() + "  " + order.getGuestName());
            // A non-empty destination name marks the order as delivered.
            boolean handed = order.getDestinationName() != null
                    && !order.getDestinationName().isEmpty();
            // Voided takes precedence; otherwise a destination name gives the delivered text and
            // no destination gives the handed-over text.
            int state = order.isVoided()
                    ? R.string.kds_find_was_voided
                    : (handed ? R.string.kds_find_delivered : R.string.kds_find_handed_over);
            ((TextView) row.findViewById(R.id.menuRowValue)).setText(activity.getString(
                    state, DetailActivity.clockTime(order.getFulfilledAtMs())));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens the detail screen with the previous flag, with no transition
                    // animation, and closes the sheet behind it.
                    activity.startActivity(new Intent(activity, DetailActivity.class)
                            .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId())
                            .putExtra(DetailActivity.EXTRA_PREVIOUS, true));
                    activity.overridePendingTransition(0, 0);
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The smaller sp1 gap sets these rows closer together than the sp2 gap above the
            // separator row.
            layout.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            results.addView(row, layout);
        }

        /** Four code boxes: the focused one highlighted, empty ones showing a dot. */
        private void renderCells() {
            // All four boxes are rebuilt from typed and focus on every call, so each state change
            // must call this afterwards to be seen.
            cells.removeAllViews();
            int side = activity.getResources().getDimensionPixelSize(R.dimen.kds_cell);
            int gap = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            for (int i = 0; i < PickupCode.LENGTH; i++) {
                final int box = i;
                TextView tv = new TextView(activity);
                tv.setBackgroundResource(i == focus
                        ? R.drawable.bg_cell_focused : R.drawable.bg_cell);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 56);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                // A box is filled when its index is below the typed length; empty boxes show a
                // middle dot in the hair color.
                boolean filled = i < typed.length();
                tv.setText(filled ? String.valueOf(typed.charAt(i)) : "\u00B7");
                tv.setTextColor(color(filled ? R.color.kds_ink : R.color.kds_hair));
                // Tap a box to retype from it (a mis-tap should not cost the
                // whole code).
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Moving focus keeps the characters typed in the other boxes. An empty
                        // box past the first empty one focuses that one, as codes have no gaps.
                        focus = Math.min(box, typed.length());
                        // A tap after a lookup cancels the fresh-code mode, so the next key edits
                        // the shown code rather than starting over.
                        replacing = false;
                        renderCells();
                    }
                });
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(side, side);
                // Every box but the first gets a left gap, so the gaps sit only between boxes.
                if (i > 0) layout.leftMargin = gap;
                cells.addView(tv, layout);
            }
        }

        /** 31 keys in rows of 8: 3 × 8 + 7. */
        private void buildKeypad() {
            // A new row starts whenever i % 8 is 0, that is at keys 0, 8, 16 and 24.
            keypad.removeAllViews();
            String all = PickupCode.ALPHABET;
            LinearLayout row = null;
            for (int i = 0; i < all.length(); i++) {
                if (i % 8 == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Only rows after the first get a top margin.
                    if (i > 0) {
                        rl.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
                    }
                    keypad.addView(row, rl);
                }
                // row is never null here, because i = 0 always makes the first row; every key but
                // the first in its row is indented.
                row.addView(key(all.charAt(i), i % 8 > 0));
            }
        }

        /**
         * Each key has zero width and weight 1, so the keys in a row share its width equally, and
         * each of the last row's seven keys is wider than the eight in the rows above.
         */
        private View key(final char code, boolean indent) {
            TextView key = new TextView(activity);
            key.setBackgroundResource(R.drawable.bg_key);
            key.setGravity(Gravity.CENTER);
            key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            key.setTypeface(key.getTypeface(), Typeface.BOLD);
            key.setTextColor(color(R.color.kds_ink));
            key.setText(String.valueOf(code));
            key.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { type(code); }
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0, activity.getResources().getDimensionPixelSize(R.dimen.kds_key_height), 1f);
            if (indent) {
                layout.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            }
            key.setLayoutParams(layout);
            return key;
        }

        /** One character into the focused box; a filled box is replaced. */
        private void type(char code) {
            // When PickupCode.accepts refuses the character, the keypress does nothing.
            if (!PickupCode.accepts(code)) return;
            // The boxes are copied from typed, with the char 0 marking an empty box.
            char[] boxes = boxes();
            if (replacing) {
                // After a finished lookup the next key starts a new code.
                boxes = new char[PickupCode.LENGTH];
                focus = 0;
                replacing = false;
            }
            // Overwrites the focused box; for example, with "AB3C" typed, tapping box 1 and then X
            // gives "AX3C".
            boxes[focus] = Character.toUpperCase(code);
            // fromBoxes stops at the first empty box, so typed stays gap-free.
            typed = fromBoxes(boxes);
            // A complete code is searched at once and focus is not advanced; readyForANewCode
            // resets it when the answer comes back.
            if (PickupCode.isComplete(typed)) {
                renderCells();
                search(typed);
                return;
            } else if (focus < PickupCode.LENGTH - 1) {
                focus++;
            }
            renderCells();
        }

        private char[] boxes() {
            char[] boxes = new char[PickupCode.LENGTH];
            for (int i = 0; i < typed.length() && i < boxes.length; i++) {
                boxes[i] = typed.charAt(i);
            }
            return boxes;
        }

        /** The filled boxes up to the first empty one. */
        private String fromBoxes(char[] boxes) {
            // A zero char ends the string, so boxes after the first empty one are never read.
            StringBuilder sb = new StringBuilder(PickupCode.LENGTH);
            for (char c : boxes) {
                if (c == 0) break;
                sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Looks the code up through the vendor API on a background thread,
         * then shows the open matches followed by the previous-orders row.
         */
        private void search(final String code) {
            // The empty guard means an empty code never starts a lookup.
            if (code == null || code.isEmpty()) return;
            results.removeAllViews();
            // After removeAllViews this message is child 0, which the next line keeps as the
            // staleness marker.
            addMessage(activity.getString(R.string.kds_find_searching));
            // Cleared with the results when the tab changes or a new code starts; the lookup's
            // answer is then dropped.
            final View searching = results.getChildAt(0);
            new Thread(new Runnable() {
                @Override public void run() {
                    final VendorApi.SearchResult found;
                    try {
                        // The lookup runs off the UI thread; any exception goes to the failure
                        // branch below.
                        found = VendorApiHolder.get(activity).search(code);
                    } catch (Exception e) {
                        KdsLog.warn("find", "lookup for '" + code + "' failed", e);
                        post(new Runnable() {
                            @Override public void run() {
                                // The answer is dropped when the searching message has been
                                // cleared by a tab change or another lookup.
                                if (searching.getParent() != results) return;
                                results.removeAllViews();
                                addMessage(activity.getString(R.string.kds_find_unreachable));
                                // The next key starts a fresh code after a failed lookup too.
                                readyForANewCode();
                            }
                        });
                        return;
                    }
                    KdsLog.info("find", "lookup '" + code + "' matched "
                            + found.open.size() + " open, " + found.previous.size() + " previous");
                    post(new Runnable() {
                        @Override public void run() {
                            if (searching.getParent() != results) return;
                            // renderResults clears the searching message first, and the
                            // previous-orders row is then appended below the open matches.
                            renderResults(found.open);
                            addPreviousSeparator(found.previous);
                            readyForANewCode();
                        }
                    });
                }
            }, "KdsFind").start();
        }

        /** After a lookup, the next key starts a new code from box one,
         *  unless a box is tapped into focus first. */
        private void readyForANewCode() {
            // Focus returns to box 0 and replacing is set while the old code stays visible; the
            // next key then clears it in type.
            focus = 0;
            replacing = true;
            renderCells();
        }

        private void renderResults(List<QueueOrder> matches) {
            results.removeAllViews();
            // With no open match only a message is shown, and the caller still appends the
            // previous-orders row.
            if (matches.isEmpty()) {
                addMessage(activity.getString(R.string.kds_find_no_match));
                return;
            }
            for (QueueOrder order : matches) addResultRow(order);
        }

        /** One open-order row; tapping it opens the order's detail. */
        private void addResultRow(final QueueOrder order) {
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            ((TextView) row.findViewById(R.id.menuRowLabel)).setText(
                    order.getPickupCode() + "  " + order.getGuestName());
            ((TextView) row.findViewById(R.id.menuRowValue)).setText(activity.getString(
                    R.string.kds_find_ordered, DetailActivity.clockTime(order.getPlacedAtMs())));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activity.startActivity(new Intent(activity, DetailActivity.class)
                            .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId()));
                    activity.overridePendingTransition(0, 0);
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, so the list starts flush with the
            // results' top edge.
            if (results.getChildCount() > 0) {
                layout.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            }
            results.addView(row, layout);
        }

        /**
         * Adds the text without layout params, so the list's default child params apply.
         */
        private void addMessage(String text) {
            TextView message = new TextView(activity);
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            message.setTypeface(message.getTypeface(), Typeface.BOLD);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(text);
            results.addView(message);
        }

        /** Runs the action on the activity's UI thread. */
        private void post(Runnable action) {
            // runOnUiThread runs the action at once when already on the UI thread and otherwise
            // queues it there.
            activity.runOnUiThread(action);
        }

        /**
         * Resolves a color resource against the activity's theme and resources.
         */
        private int color(int id) {
            return ContextCompat.getColor(activity, id);
        }
    }
}
