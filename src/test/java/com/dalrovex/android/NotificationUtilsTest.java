/*
 * Builds each kind of notification through the NotificationUtils singleton against the Robolectric
 * application, then reads back what Android stored: the text extra, the custom layout id, the
 * action titles and the compact-view indexes. createInfoNotification returns only an id, so that
 * notification is found through the shadow of the private manager field, read by reflection.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.media.session.MediaSessionCompat;

import com.dalrovex.internetradio.AppTestRunner;
import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The info notification and the three player notifications. */
@RunWith(AppTestRunner.class)
public class NotificationUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationUtilsBuildsTheInfoAndPlayerNotifications() {
        NotificationUtils utils = NotificationUtils.getInstance(app);
        int id = utils.createInfoNotification("Saved", RadioStationsActivity.class);
        NotificationManager manager = ReflectionHelpers.getField(utils, "manager");
        assertEquals("Saved", shadowOf(manager).getNotification(id).extras.getString(Notification.EXTRA_TEXT));
        Notification one = utils.createPlainPlayerNotification(app, RadioStationsActivity.class, true, "Aurora FM", true);
        // The title argument is expected to end up as the notification's text extra.
        assertEquals("Aurora FM", one.extras.getString(Notification.EXTRA_TEXT));
        Notification custom = utils.createPlayerNotification(app, RadioStationsActivity.class, true, null, true);
        assertEquals(R.layout.player_notification, custom.contentView.getLayoutId());
        // Each media notification gets its own MediaSessionCompat, so the two builds share no
        // session.
        Notification media = utils.createMediaStylePlayerNotification(app, new MediaSessionCompat(app, "t"), false, "Aurora FM", null, true, false, null);
        assertEquals(Arrays.asList("Play", "Close"), Arrays.stream(media.actions).map(x -> x.title.toString()).toList());
        // The compact indexes point into actions, here Play at 0 and Close at 1.
        assertArrayEquals(new int[] {0, 1}, media.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // Prev/Next asked for without buttons: the compact view names no action, so it can be drawn.
        Notification bare = utils.createMediaStylePlayerNotification(app, new MediaSessionCompat(app, "t"), true, "Aurora FM", null, false, true, Arrays.asList(0, 1, 2));
        // Recovering the builder and making the content view is the check itself: the test fails
        // only if this throws.
        Notification.Builder.recoverBuilder(app, bare).createContentView();
    }
}
