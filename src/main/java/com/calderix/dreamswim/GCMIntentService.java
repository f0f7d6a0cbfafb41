/*
 * Binds the shared GCM service to the DreamSwim activity and this app's icon resource.
 */
package com.calderix.dreamswim;

public class GCMIntentService extends fenix.platform.android.notification.GCMIntentService {
    public GCMIntentService() {
        super(DreamSwim.class, R.drawable.icon);
    }
}
