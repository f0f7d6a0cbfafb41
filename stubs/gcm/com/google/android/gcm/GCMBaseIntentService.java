/*
 * Stand-in for the GCM client library's service (see GCMRegistrar): it turns the framework's
 * REGISTRATION and RECEIVE intents into calls of its subclass.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (error != null) {
                // Every error, SERVICE_NOT_AVAILABLE included, goes straight to onError here; the
                // GCM library first passes that error to onRecoverableError and retries
                // registration with backoff.
                onError(context, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
