/*
 * Location fixes are fed to a phone started on stubs/sample/indoors.json, and the tests check
 * whether LocationTrackingService posts its venue notification, id 501. Each fix is a network fix
 * with 40 m accuracy. One test shows the screen-on broadcast starting the service again with its
 * screen-on start type. Another shows a check queued behind a running one still judging its own
 * fix.
 */
package com.zalsano.nextel.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location tracking as the app starts it: the home screen asks for location providers and starts
 * LocationTrackingService, which notifies (id 501) when a fix lies in the event area of
 * stubs/sample/indoors.json (300 m around 50.8467, 4.3525). The phone has network location only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocationTrackingServiceTest extends PhoneTest {

    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        phone = Phone.started(new File("stubs/sample/indoors.json"), 3);
    }

    @Test
    public void notifiesAFixInsideTheEventArea() throws Exception {
        // This fix lies about 149 m from the centre, inside the 300 m area. The latitude is
        // 0.0013° off, about 145 m, and the longitude 0.0005° off, about 35 m at this latitude.
        shadowOf(lm).simulateLocation(fix(50.8480, 4.3530));
        phone.run("wait 2");
        // If nothing was posted this is null, and the asserts below fail on it.
        Notification n = notifications().getNotification(501);
        assertEquals("Welcome to Example Expo", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("You are at the venue: the floor plan shows the stands.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void theScreenComingOnChecksAgainAfterAFixOutsideTheArea() throws Exception {
        // This fix is 0.0133° of latitude from the centre, about 1.48 km, well outside the 300 m
        // area.
        shadowOf(lm).simulateLocation(fix(50.8600, 4.3525));
        phone.run("wait 2");
        assertNull(notifications().getNotification(501));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Runs the main looper for half a second so the screen-on receiver gets the broadcast and
        // starts the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), start.getComponent().getClassName());
        assertEquals(LocationTrackingService.START_TYPE_SCREEN_ON, start.getIntExtra("start_type", 0));
    }

    @Test
    public void aCheckQueuedBehindARunningOneRunsOnItsOwnFix() throws Exception {
        // The start's check waits for a fix; an alarm queues the next one, and the screen comes on.
        LocationTrackingService.startIt(app, LocationTrackingService.START_TYPE_ALARM);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.run("wait 1");
        // The service is still running: its check is waiting for a fix and has not stopped it.
        assertFalse(shadowOf(phone.service(LocationTrackingService.class)).isStoppedBySelf());

        shadowOf(lm).simulateLocation(fix(50.8600, 4.3525));
        phone.run("wait 2");
        assertNull(notifications().getNotification(501));
        // A later fix inside the area still posts 501, although the fix before it was outside.
        shadowOf(lm).simulateLocation(fix(50.8480, 4.3530));
        phone.run("wait 2");
        assertNotNull(notifications().getNotification(501));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(40);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
