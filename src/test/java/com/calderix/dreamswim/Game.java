/*
 * Helpers that let tests read what the game did from the log lines tagged "game", and keep in step
 * with the game thread. waitForGameThread queues a latch on that thread, so everything queued
 * before it has run by the time it returns. awaitCall polls the log and idles the main looper
 * between polls, so messages posted there can run.
 */
package com.calderix.dreamswim;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fenix.platform.android.Fenix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowLog;

/** Reads what reached the stand-in game, which logs every call under the tag "game". */
public final class Game {
    private Game() {
    }

    /** Waits until the game thread has run everything queued on it so far. */
    public static void waitForGameThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Fenix.get().runOnGameThread(done::countDown);
        assertTrue("game thread", done.await(10, SECONDS));
    }

    /**
     * Waits for the game's first call that starts with the given text, and returns it, running
     * what reaches the main looper meanwhile.
     */
    public static String awaitCall(String start) throws InterruptedException {
        // 200 polls 50 ms apart give up after about 10 seconds, the same limit waitForGameThread
        // uses.
        for (int i = 0; i < 200; i++) {
            for (String call : calls()) {
                if (call.startsWith(start)) {
                    return call;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no call " + start + " in " + calls());
    }

    public static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        // Builds a fresh list on each call, in log order, so callers see everything logged since
        // the last ShadowLog.clear().
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
