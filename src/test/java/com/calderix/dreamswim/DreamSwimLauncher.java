/*
 * Runs DreamSwim through create, renderer start, back press, pause, stop and destroy under
 * Robolectric, and echoes its log to standard output. After each step whose work is queued on the
 * game thread, it waits for that thread, so the game's calls are logged before the next step
 * begins.
 */
package com.calderix.dreamswim;

import fenix.platform.android.render.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts DreamSwim as Android would, under Robolectric, and prints what reaches the game:
 * mvn -q test -Dtest=DreamSwimLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class DreamSwimLauncher {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<DreamSwim> controller = Robolectric.buildActivity(DreamSwim.class).setup();
        System.out.println("Started " + controller.get().getTitle()
                + " showing " + View.get());
        // The GL driver's part: the surface is created.
        View.get().onSurfaceCreated(null, null);
        controller.get().onBackPressed();
        // Lets the queued back press run before the activity pauses.
        Game.waitForGameThread();
        controller.pause().stop();
        Game.waitForGameThread();
        controller.destroy();
    }
}
