/*
 * Runs the app once as a device would, with no assertions. Host brings up the local servers and
 * Wi-Fi, sign-in is launched, and runTheDevice then does the OS's share of the work until the time
 * is up. Afterwards the visible texts are printed and the root view is rendered to a PNG.
 */
package com.garbevia.bestring.kds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, as a tablet would: the stand-ins up on loopback,
 * a connected Wi-Fi, SignInActivity launched, then the OS's part for a while (the main looper,
 * the services the app starts and the alarms it sets). Prints the texts on screen and saves a
 * screenshot to target/screens/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.up();
        Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The run length comes from the kds.run.seconds system property, 5 seconds by default.
        runTheDevice(Long.getLong("kds.run.seconds", 5));
        System.out.println("---- on screen ----");
        printTexts(activity.getWindow().getDecorView());
        File file = screenshot(activity.getWindow().getDecorView(), "start");
        System.out.println("---- screenshot: " + file.getAbsolutePath());
    }

    /** The OS's part: turn the looper, start requested services, fire due alarms. */
    static void runTheDevice(long seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The loop follows wall-clock time; each pass advances the looper 50 ms and also sleeps 50
        // ms so the app's background threads can progress.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            // Drains every service start requested so far; only the poll service is run, blocking
            // until its poll ends, and other starts are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (QueuePollService.class.getName().equals(started.getComponent().getClassName())) {
                    Host.runPollService();
                }
            }
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            // At most one due alarm fires per pass, so alarms due together fire on successive
            // passes.
            if (next != null && next.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(next);
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and a hidden view hides everything under it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    static File screenshot(View root, String name) throws Exception {
        // Both sizes are kept at 1 or more because createBitmap rejects zero, which a root never
        // laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The path is relative to the working directory, and an earlier file of the same name is
        // overwritten.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
