// The host's part of a start: starts the launcher activity under Robolectric, runs the main looper in real
// time until the splash moves on, and prints what the app did; -Dclick=true clicks the ad once it shows.
package com.brirobex.loadingad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.brirobex.loadingad");
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        LoadingActivity splash = (LoadingActivity) Robolectric.buildActivity(main, intent).setup().get();
        long start = System.currentTimeMillis();
        boolean shown = false;
        Intent next = null;
        while (next == null && System.currentTimeMillis() - start < 30000) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!shown && splash.isReady) {
                shown = true;
                System.out.println(System.currentTimeMillis() - start + " ms: ad shown: " + splash.imageUrl);
                if (Boolean.getBoolean("click")) {
                    splash.adImageView.performClick();
                }
            }
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println(System.currentTimeMillis() - start + " ms: started " + (next == null ? "nothing"
                : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName() + " " + next.getExtras()));
        Thread.sleep(500);
    }
}
