package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for play-services-gcm's GcmListenerService (not served here): the service that the GCM host
 * hands a downstream message to. Only the callback that the app overrides; the delivery itself is the
 * host's part.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
