/*
 * Each restart sets the screen state the service reads, then creates a new WakeService and feeds
 * it a null start intent. With the screen off and wifi on, the service is expected to cancel the
 * kill alarm, take a wake lock and one wifi lock, and register the screen receiver. With the
 * screen on, or with wifi off, no wake lock is created.
 */
package evderix.advancedwifilockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** WakeService restarted by the system with a null intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeldWifiLock.class)
public class WakeServiceTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

	private void restart(boolean screenOn) {
		shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(screenOn);
		// onStartCommand is called directly so the intent really is null.
		Robolectric.buildService(WakeService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void restartCancelsTheAlarmAndRetakesTheLocksOnlyWithTheScreenOffAndWifiOn() {
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60000, AppTest.killAlarm(application));

		restart(false);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(AppTest.screenOffIsHeard());

		// Clearing the record makes getLatestWakeLock null until the service creates another, so
		// the checks below show none was made.
		ShadowPowerManager.clearWakeLocks();
		restart(true);
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// Wifi off keeps even a screen-off restart from creating a wake lock.
		wifi.setWifiEnabled(false);
		restart(false);
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}
}
