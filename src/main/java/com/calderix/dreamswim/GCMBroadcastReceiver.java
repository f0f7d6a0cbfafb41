/*
 * Empty subclass that places the GCM library receiver in this app's package.
 */
package com.calderix.dreamswim;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

}
