/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves. Written
 * from this project's callers, with only the members that they call; the device's Google services
 * framework answers a registration request with a REGISTRATION broadcast.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.Set;

public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws when the device lacks the Google services framework. */
    public static void checkDevice(Context context) {
        try {
            // Checks only for the package; the GCM library's checkDevice also throws on API levels
            // below 8.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws when the app's manifest lacks the permission or the receiver that GCM needs. */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        Set<String> allowed = new HashSet<String>();
        try {
            ActivityInfo[] receivers =
                    pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers;
            if (receivers != null) {
                for (ActivityInfo receiver : receivers) {
                    if (PERMISSION_SEND.equals(receiver.permission)) {
                        allowed.add(receiver.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        if (allowed.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
        }
        for (String action : new String[] {INTENT_RECEIVE, INTENT_REGISTRATION}) {
            Intent intent = new Intent(action).setPackage(packageName);
            boolean found = false;
            for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
                found |= allowed.contains(info.activityInfo.name);
            }
            if (!found) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /** The stored registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        // Returns whatever id is stored; the GCM library also clears the id and returns "" once
        // the app's version code differs from the one saved with it.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /** Asks the framework for an id; the answer arrives as a REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_REGISTER);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }
}
