/*
 * Tests DreamSwim's push notifications under Robolectric, through the GCM receiver and service. It
 * covers registration requests to the Google services framework, the framework's REGISTRATION
 * answers, the ids and errors reported to the game, and RECEIVE messages shown as notifications.
 * deliver() plays the framework's side: it broadcasts to the app, lets the receiver run, then runs
 * the IntentService that the receiver started, on the test thread.
 */
package fenix.platform.android.notification;

import static com.calderix.dreamswim.Game.awaitCall;
import static com.calderix.dreamswim.Game.calls;
import static com.calderix.dreamswim.Game.waitForGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calderix.dreamswim.DreamSwim;
import com.calderix.dreamswim.GCMIntentService;
import com.calderix.dreamswim.R;

import fenix.platform.android.Fenix;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final DreamSwim activity = Robolectric.buildActivity(DreamSwim.class).setup().get();
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Plays the framework: a broadcast to this package, run through the service it starts. */
    private void deliver(Intent broadcast) {
        application.sendBroadcast(broadcast.setPackage(application.getPackageName()));
        // Idling the main looper delivers the broadcast, so the receiver has started the service
        // before getNextStartedService reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        // handleIntent runs onHandleIntent on the test thread, so stored ids and shown
        // notifications are in place on return; game callbacks may still be pending, so the tests
        // use awaitCall.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    @Test
    public void supportedOnlyWithTheServicesFramework() {
        // Robolectric's package manager starts without the services framework package, so support
        // is off until a test installs it.
        assertFalse(Notification.isSupported());
        PackageInfo framework = new PackageInfo();
        framework.packageName = "com.google.android.gsf";
        shadowOf(application.getPackageManager()).installPackage(framework);
        assertTrue(Notification.isSupported());
    }

    @Test
    public void registrationAsksTheFrameworkStoresItsAnswerAndReportsItToTheGame() throws Exception {
        Notification.registerRemoteNotifications("4815");
        Intent request = shadowOf(application).getNextStartedService();
        // The request goes to the framework's package and carries the sender id unchanged.
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("4815", request.getStringExtra("sender"));

        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        awaitCall("nativeOnRegistered reg-1");
        // With an id already stored, registering starts no request and reports the stored id to
        // the game again, so nativeOnRegistered reg-1 appears twice.
        Notification.registerRemoteNotifications("4815");
        assertNull(shadowOf(application).getNextStartedService());
        // Lets the second report run on the game thread before the calls are counted.
        waitForGameThread();
        assertEquals(2, calls().stream().filter("nativeOnRegistered reg-1"::equals).count());

        // An error extra with no registration_id reaches the game as nativeOnError.
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        awaitCall("nativeOnError SERVICE_NOT_AVAILABLE");
    }

    @Test
    public void anAnswerThatComesBeforeTheGameStartsIsKeptForItsRegistration() throws Exception {
        Field game = Fenix.class.getDeclaredField("context"); // the process restarted for the service alone
        game.setAccessible(true);
        // Setting the static field to null leaves the two answers below with no running game to
        // report to.
        game.set(null, null);
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The GCM service saves the id in preferences before it calls onRegistered, so reg-2 is
        // kept even with no game running.
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));

        Robolectric.buildActivity(DreamSwim.class).setup();
        // Finding reg-2 stored, registration sends no request and reports that id instead.
        Notification.registerRemoteNotifications("4815");
        assertNull(shadowOf(application).getNextStartedService());
        awaitCall("nativeOnRegistered reg-2");
    }

    @Test
    public void aMessageShowsOneNotificationThatOpensTheGame() {
        deliver(new Intent(RECEIVE).putExtra("from", "4815").putExtra("message", ""));
        // Neither an empty message nor a missing one shows anything.
        deliver(new Intent(RECEIVE).putExtra("from", "4815"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        deliver(new Intent(RECEIVE).putExtra("message", "Race at noon"));
        // The second message replaces the first notification instead of adding one, so one remains
        // and it shows the later text.
        deliver(new Intent(RECEIVE).putExtra("message", "Race at one"));
        List<android.app.Notification> shown = shadowOf(notifications).getAllNotifications();
        android.app.Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(1, shown.size());
        assertEquals("DreamSwim", shadowOf(notification).getContentTitle());
        assertEquals("Race at one", shadowOf(notification).getContentText());
        assertEquals(R.drawable.icon, notification.icon);
        // FLAG_AUTO_CANCEL makes the notification go away when the user taps it.
        assertTrue((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(DreamSwim.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
