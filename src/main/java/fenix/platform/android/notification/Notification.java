/*
 * Static bridge between GCM registration and native code. registerRemoteNotifications either
 * reports a stored registration id at once or starts registration, whose id later arrives from
 * GCMIntentService. Both that id and any error reach native code on the game thread. All calls act
 * on the current Fenix instance.
 */
package fenix.platform.android.notification;

import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import fenix.platform.android.Fenix;

public class Notification {

    public static boolean isSupported() {
        boolean supported = true;
        // Any exception from either the device check or the manifest check is logged and turns the
        // answer false.
        try {
            GCMRegistrar.checkDevice(Fenix.get());
            GCMRegistrar.checkManifest(Fenix.get());
        } catch (Exception error) {
            error.printStackTrace();
            Log.d("FENIX", error.getMessage());
            supported = false;
        }

        return supported;
    }

    public static void registerRemoteNotifications(String projectId) {
        try {
            String token = GCMRegistrar.getRegistrationId(Fenix.get());

            // A null or empty stored id means the app is not yet registered; register answers
            // later through GCMIntentService.onRegistered or onError.
            if (token == null || token.equals("")) {
                GCMRegistrar.register(Fenix.get(), projectId);
            } else {
                Notification.onRegistered(token);
            }

        } catch (Exception error) {
            error.printStackTrace();
            // Failures here reach native code as the exception message, by the same path as GCM
            // errors.
            onError(error.getMessage());
        }
    }

    public static void onError(final String errorId) {
        if (Fenix.get() == null) {
            // The process started for the service alone: no game runs to take the error.
            return;
        }
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeOnError(errorId);
            }
        });
    }

    public static void onRegistered(final String registrationId) {
        if (Fenix.get() == null) {
            // The process started for the service alone: the id is stored, and the game gets it
            // when it registers.
            return;
        }
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRegistered(registrationId);
            }
        });
    }

    private static native void nativeOnRegistered(String registrationId);

    private static native void nativeOnError(String errorId);
}
