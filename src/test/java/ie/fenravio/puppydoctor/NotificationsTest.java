package ie.fenravio.puppydoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velnozo.notifications.BBLocalNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager mAlarms;
    private ShadowNotificationManager mTray;

    @Before
    public void start() {
        Robolectric.buildActivity(PuppyDoctor.class).setup();
        mAlarms = shadowOf(mContext.getSystemService(AlarmManager.class));
        mTray = shadowOf(mContext.getSystemService(NotificationManager.class));
        BBLocalNotification.registerNotification("Feed me", "Puppy", 60);
        BBLocalNotification.registerNotification("Walk me", "Doggo", 120);
    }

    private ScheduledAlarm alarm(int i) {
        return mAlarms.getScheduledAlarms().get(i);
    }

    private int code(int i) {
        return shadowOf(alarm(i).operation).getRequestCode();
    }

    private void fire(int i) throws Exception {
        alarm(i).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void register() {
        long now = ShadowSystem.currentTimeMillis(); // the clock the scheduling code reads
        assertEquals(2, mAlarms.getScheduledAlarms().size());
        assertEquals(now + 60000, alarm(0).triggerAtTime);
        assertEquals(now + 120000, alarm(1).triggerAtTime);
        assertEquals(code(0) + 1, code(1));
        assertEquals(code(1), PreferenceManager.getDefaultSharedPreferences(mContext).getInt("MAX_NOTIFICATION_REQUEST_CODE", 0));
    }

    @Test
    public void fireIntoTray() throws Exception {
        fire(0);
        fire(1);
        assertEquals(2, mTray.size());
        Notification n = mTray.getNotification(code(1));
        assertEquals("Doggo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Walk me", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(mContext.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(PuppyDoctor.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size()); // Notification_fired

        mContext.getSystemService(NotificationManager.class).cancelAll();
        mContext.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().commit();
        fire(0); // no class name stored: nothing posted
        assertEquals(0, mTray.size());
    }

    @Test
    public void cancel() throws Exception {
        fire(0);
        BBLocalNotification.cancelNotifications();
        assertEquals(0, mTray.size());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        BBLocalNotification.registerNotification("Feed me", "Puppy", 60);
        assertEquals(1000000, code(0));
    }

    @Test
    public void registerAfterRestart() throws Exception {
        java.lang.reflect.Field counter = BBLocalNotification.class.getDeclaredField("sRequestCode");
        counter.setAccessible(true);
        counter.setInt(null, 1000000); // a new process starts the counter afresh
        BBLocalNotification.registerNotification("Bath time", "Puppy", 180);
        assertEquals(3, mAlarms.getScheduledAlarms().size());
        BBLocalNotification.cancelNotifications();
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }
}
