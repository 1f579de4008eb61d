/*
 * Starts the app on the indoors sample, feeds three beacon sightings through the simulated radio
 * and checks what the beacon service makes of them. It should produce an exhibitor notification
 * listing only the near stand, a notification for the free beacon's action, and a stored push
 * notification row for that action. The phone field is inherited from PhoneTest, and setUp
 * replaces it before each test.
 */
package com.callavio.ibeacon.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.host.Radio;
import com.zalsano.nextel.models.mainmodels.PushNotificationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The beacon service as the app starts it (stubs/sample/indoors.json: beacon 100/1 at the stand of
 * Acme Robotics, 100/2 at Lumen Lighting, 100/3 free with a listed "Coffee corner" action; all
 * enter actions within NEAR, i.e. closer than 3 m).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BeaconObservingServiceTest extends PhoneTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.started(new File("stubs/sample/indoors.json"), 6);
    }

    @Test
    public void beaconsComingNearRaiseTheirEnterActions() throws Exception {
        // RSSI values are in dBm. The assertions below show that -60 and -55 count as near and -75
        // does not.
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 1, -60);
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 3, -55);
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 2, -75);
        // The wait lets the service process the delivered sightings before the notifications are
        // read.
        phone.run("wait 10");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids 101 and 102 keep the exhibitor summary apart from the general action.
        Notification exhibitors = shadowOf(nm).getNotification(101);
        assertEquals("Exhibitors near you", text(exhibitors, Notification.EXTRA_TITLE));
        // 100/2 is heard at about 6 m: Lumen Lighting is not near.
        assertEquals("Acme Robotics at Stand 1", text(exhibitors, Notification.EXTRA_TEXT));
        Notification general = shadowOf(nm).getNotification(102);
        assertEquals("Coffee corner", text(general, Notification.EXTRA_TITLE));
        assertEquals("Free coffee at the entrance until 10:00.", text(general, Notification.EXTRA_TEXT));

        // OpenHelperManager counts references, so each getHelper is paired with releaseHelper in
        // finally, even when the assertion fails.
        SQLiteDataHelper db = OpenHelperManager.getHelper(app, SQLiteDataHelper.class);
        try {
            assertFalse(db.getPushNotificationDao().queryForEq(PushNotificationModel.TITLE_COLUMN, "Coffee corner").isEmpty());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so an absent title fails the
        // equality check instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }
}
