package com.garbevia.bestring.kds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.ui.QueueActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.HelpWebhookServer;
import standin.VendorApiServer;

/**
 * What the device and the outside world give the app in tests: a connected Wi-Fi, the vendor API
 * and help webhook stand-ins on the loopback ports the app's settings name, the OS's start of the
 * poll service, and a wait that keeps the main looper turning.
 */
public final class Host {
    public static final int VENDOR_PORT = 18080;
    public static final int WEBHOOK_PORT = 18081;

    public static VendorApiServer vendor;
    public static HelpWebhookServer webhook;

    private Host() {}

    /** Fresh stand-ins with the seed data, and a connected Wi-Fi. */
    public static void up() throws Exception {
        if (vendor != null) vendor.stop();
        if (webhook != null) webhook.stop();
        vendor = new VendorApiServer(VENDOR_PORT,
                Host.class.getResourceAsStream("/standin/vendor-seed.json"));
        webhook = new HelpWebhookServer(WEBHOOK_PORT);
        connectWifi(context());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi on and associated, with a loopback address, gateway and resolver. */
    public static void connectWifi(Context context) {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        int loopback = 0x0100007f; // 127.0.0.1, low byte first
        dhcp.ipAddress = loopback;
        dhcp.gateway = loopback;
        dhcp.dns1 = loopback;
        dhcp.leaseDuration = 3600;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Once the check in flight is done: Wi-Fi switched off, and the OS telling the app's network callbacks it is lost. */
    public static void loseWifi(Context context) {
        awaitNetworkCycle();
        context.getSystemService(WifiManager.class).setWifiEnabled(false);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
    }

    /**
     * What the OS does with a startService for the poll service: create it and start it. Returns
     * once the poll it started has finished.
     */
    public static void runPollService() {
        Robolectric.buildService(QueuePollService.class).create().startCommand(0, 1);
        AtomicBoolean inFlight = (AtomicBoolean) TestKdsApplication.get(QueuePollService.class, "pollInFlight");
        await("the poll to finish", () -> !inFlight.get());
    }

    /** Enrols this device at a station and publishes the clerk's session, as sign-in does. */
    public static void signedIn(long locationId, String locationName, long clerkId, String clerkName,
                                boolean admin) throws Exception {
        Context context = context();
        VendorApiHolder.get(context).enrol(501, locationId, clerkId, VendorApiHolder.deviceId(context));
        SessionHolder.set(new Session(501, "Harbour Kitchens", "7001", "Summer Fair",
                String.valueOf(clerkId), clerkName, admin, String.valueOf(locationId), locationName));
    }

    /** Ben, a clerk at the Grill, with its three open orders fetched. */
    public static void benAtTheGrill() throws Exception {
        signedIn(9001, "Grill", 302, "Ben Okafor", false);
        runPollService();
        await("the first fetch", () -> QueueActivity.QueueHolder.store().getOrders().size() == 3);
    }

    /** Waits for the network check in flight, if any, to finish. */
    public static void awaitNetworkCycle() {
        AtomicBoolean running = (AtomicBoolean) TestKdsApplication.get(NetworkMonitor.class, "running");
        await("the network check", () -> !running.get());
    }

    /** Waits until the vendor stand-in holds this order at this status. */
    public static void awaitServerStatus(String orderId, int status) {
        await(orderId + " at " + status + " on the server",
                () -> vendor.order(orderId).optInt("status") == status);
    }

    /** The content of the dialog shown last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the first shown view with this text, or its nearest clickable parent. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("nothing shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity the app asked to start last, or null. */
    public static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Turns the main looper, its clock following real time, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
