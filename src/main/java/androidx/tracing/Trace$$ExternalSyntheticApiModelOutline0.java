/*
 * Static helpers that forward to platform APIs: starting a PlayService in the foreground with a
 * service type, registering a receiver with flags, and testing, casting and reading an
 * ErrnoException's error code.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.system.ErrnoException;

import com.dalrovex.android.PlayService;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Three-argument startForeground exists from API 29.
     */
    public static /* synthetic */ void m(PlayService playService, int id, Notification notification, int foregroundServiceType) {
        playService.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * Check with m$2 first: this cast throws ClassCastException for any other non-null object,
     * while null passes through as null.
     */
    public static /* synthetic */ ErrnoException m(Object obj) {
        return (ErrnoException) obj;
    }

    /**
     * Returns the numeric errno code the failing system call reported.
     */
    public static /* synthetic */ int m(ErrnoException errnoException) {
        return errnoException.errno;
    }

    public static /* synthetic */ boolean m$2(Object obj) {
        return obj instanceof ErrnoException;
    }

    public static /* synthetic */ Intent m(PlayService playService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return playService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}
