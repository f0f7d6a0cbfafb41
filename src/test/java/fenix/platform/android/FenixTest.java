/*
 * Checks the Fenix activity through DreamSwim: its fullscreen window and render view, when the
 * game starts, how lifecycle events reach listeners and the game, where queued work runs, and how
 * activity results fan out to listeners. Each test gets its own activity, already set up. The
 * game's side is read from its log lines. Where a test needs the renderer, it calls
 * onSurfaceCreated directly.
 */
package fenix.platform.android;

import static com.calderix.dreamswim.Game.calls;
import static com.calderix.dreamswim.Game.waitForGameThread;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calderix.dreamswim.DreamSwim;

import fenix.platform.android.render.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FenixTest {
    /**
     * setup() runs create, start and resume, so the game has already logged one nativeResume
     * before any test step.
     */
    private final ActivityController<DreamSwim> controller = Robolectric.buildActivity(DreamSwim.class).setup();
    private final DreamSwim activity = controller.get();
    private final List<String> events = new ArrayList<String>();

    @Test
    public void startsFullscreenWithTheRenderViewAndRunsTheGameOnceTheRendererIsCreated() throws Exception {
        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertSame(View.get(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The game's entry call waits for the renderer: it is absent before onSurfaceCreated and
        // already logged when that call returns, so it is made synchronously rather than queued.
        assertFalse(calls().contains("nativeMain"));

        View.get().onSurfaceCreated(null, null);
        assertTrue(calls().contains("nativeMain"));
    }

    @Test
    public void lifecycleReachesListenersAtOnceAndTheGameOnItsThread() throws Exception {
        FenixListener listener = new FenixListener() {
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
            public void onStop() { events.add("stop"); }
        };
        activity.addListener(listener);
        // Listeners are called synchronously: events is checked without waiting on any other
        // thread.
        controller.pause().resume();
        assertEquals(asList("pause", "resume"), events);
        activity.onBackPressed();
        waitForGameThread();
        // Game calls keep lifecycle order after setup's first nativeResume, and the back press
        // goes to the game as nativeOnBackPressed instead of finishing the activity.
        assertEquals(asList("nativeResume", "nativePause", "nativeResume", "nativeOnBackPressed"), calls());
        assertFalse(activity.isFinishing());

        controller.pause().stop();
        activity.removeListener(listener);
        // Once the listener is removed it misses this start, resume and pause, so events ends at
        // the first stop.
        controller.start().resume().pause();
        assertEquals(asList("pause", "resume", "pause", "stop"), events);
        controller.stop().destroy();
        // Destroy ends the game with nativeExit, which is checked here without waiting on the game
        // thread.
        assertTrue(calls().contains("nativeExit"));
    }

    @Test
    public void runOnGameThreadRunsWorkOnTheGlThread() throws Exception {
        activity.runOnGameThread(() -> events.add(Thread.currentThread().getName()));
        waitForGameThread();
        // GLSurfaceView names its render thread "GLThread" followed by a number; the next check
        // also rules out the main looper's thread.
        assertTrue(events.get(0), events.get(0).startsWith("GLThread"));
        assertNotEquals(Looper.getMainLooper().getThread().getName(), events.get(0));
    }

    @Test
    public void activityResultsReachEveryListenerUntilRemoved() {
        ActivityResultListener first = (request, result, data) -> events.add("first " + request + " " + result);
        ActivityResultListener second = (request, result, data) -> events.add("second " + data.getAction());
        activity.addActivityResultListener(first);
        activity.addActivityResultListener(second);
        // Activity.RESULT_OK is -1, which gives "first 7 -1"; the second listener records the
        // Intent's action.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent("done"));
        activity.removeActivityResultListener(first);
        shadowOf(activity).callOnActivityResult(8, Activity.RESULT_CANCELED, new Intent("again"));
        // After the first listener is removed, only the second one sees request 8.
        assertEquals(asList("first 7 -1", "second done", "second again"), events);
    }
}
