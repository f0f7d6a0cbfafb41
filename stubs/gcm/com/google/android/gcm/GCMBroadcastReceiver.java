/*
 * Stand-in for the GCM client library's receiver (see GCMRegistrar): it hands each intent that it
 * receives to the app's service <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // Starts the service with no wake lock, unlike the GCM library's receiver.
        context.startService(intent);
    }
}
