package com.dalrovex.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * NotificationPlayerManagerService binds to the PlayService through a ServiceConnection and stops it
 */
public class NotificationPlayerManagerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // This service accepts no bindings; it only works through start requests.
        return null;
    }

    @Override
    public void onStart(Intent intent, final int startId) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((PlayService.PlayBinder) service).getService().stop();
                // Done with this request: the connection is released, and the service ends after
                // its last request.
                unbindService(this);
                stopSelf(startId);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

        };
        Intent intentAction = new Intent(this, PlayService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so this binds only to a PlayService that is already
        // running; otherwise onServiceConnected is never called.
        bindService(intentAction, serviceConnection, 0);
    }

}
