/*
 * Drives Receiver with broadcasts and checks the WakeService starts it asks for and the kill alarm
 * it keeps on AlarmManager. Boot, kill and network broadcasts go through sendBroadcast and the
 * manifest. Screen events call onReceive directly after setting the shadow PowerManager's screen
 * flag, which the network handling also reads. The preferences store starts empty in each test, so
 * Receiver runs on its defaults, such as the 20 minute timeout, unless a test commits a value.
 * Alarms are matched against AppTest.killAlarm, whose PendingIntent equals the scheduled one.
 */
package evderix.advancedwifilockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/** Broadcasts, through Receiver as Android hands them over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeldWifiLock.class)
public class ReceiverTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
	private final AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
	private final WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

	/** A broadcast that the manifest routes to Receiver. */
	private void broadcast(Intent intent) {
		application.sendBroadcast(intent);
		// Delivery waits on the main looper until idle() runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Screen broadcasts reach only the Receiver that WakeService registers at runtime. */
	private void screen(boolean on) {
		// Set first so the screen flag matches the event when Receiver runs.
		shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
		new Receiver().onReceive(application, new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	private void network(NetworkInfo.State state) {
		// A wifi NetworkInfo with the connected flag true, whose detailed state shares the coarse
		// state's name, e.g. DISCONNECTED maps to DetailedState.DISCONNECTED.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
		// Exactly one alarm, a wakeup on elapsed time whose operation is the kill PendingIntent.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(AppTest.killAlarm(application), alarm.operation);
		return alarm;
	}

	private boolean noAlarm() {
		return shadowOf(alarms).getScheduledAlarms().isEmpty();
	}

	@Test
	public void bootStartsTheServiceInMode0() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, AppTest.nextMode());
	}

	@Test
	public void screenOffWithWifiOnTakesTheLocksAndSetsOneAlarmTwentyMinutesAhead() {
		// The first screen off asks for mode 1. A second still leaves just one alarm, due 20 × 60
		// × 1000 = 1,200,000 ms after now, which holds because Robolectric's clock has not moved.
		screen(false);
		assertEquals(1, AppTest.nextMode());
		screen(false);
		assertEquals(SystemClock.elapsedRealtime() + 20 * 60 * 1000, onlyAlarm().triggerAtTime);

		screen(true);
		// Screen on clears the alarm; with timeoutEnabled false, the next screen off sets none.
		prefs.edit().putBoolean("timeoutEnabled", false).commit();
		screen(false);
		assertTrue(noAlarm());

		shadowOf(application).clearStartedServices();
		// With wifi off, screen off asks for no start at all.
		wifi.setWifiEnabled(false);
		screen(false);
		assertEquals(-1, AppTest.nextMode());
	}

	@Test
	public void screenOnCancelsTheAlarmAndReleasesTheLocks() {
		screen(false);
		// The disconnect adds a grace alarm; screen on is still expected to cancel every alarm and
		// ask for mode 2.
		network(NetworkInfo.State.DISCONNECTED);
		shadowOf(application).clearStartedServices();
		screen(true);
		assertTrue(noAlarm());
		assertEquals(2, AppTest.nextMode());
	}

	@Test
	public void killWakeReleasesAndTheAlarmTurnsWifiOffAndReleases() {
		// KILLWAKE only asks the service to release, with mode 2.
		broadcast(new Intent("evderix.advancedwifilock.intent.action.KILLWAKE"));
		assertEquals(2, AppTest.nextMode());

		ServiceController<WakeService> service = Robolectric.buildService(WakeService.class).create();
		screen(false);
		// Mode 1 reaches the service, so the locks are held before the alarm fires.
		AppTest.deliver(service);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Firing broadcasts the kill intent. After idle(), Receiver has asked for mode 3, which
		// turns wifi off and releases both locks.
		shadowOf(alarms).fireAlarm(onlyAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, AppTest.deliver(service));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void wifiStateChangeWithTheScreenOffFollowsTheConnection() {
		screen(false);
		// Connecting leaves only the timeout alarm, whose time is kept for later.
		network(NetworkInfo.State.CONNECTING);
		long timeout = onlyAlarm().triggerAtTime;

		prefs.edit().putInt("autoDisableGrace", 45).commit();
		network(NetworkInfo.State.DISCONNECTED);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// A disconnect with grace 45 adds a second alarm 45,000 ms ahead; being the earliest, it
		// is the one peekNextScheduledAlarm returns.
		assertEquals(SystemClock.elapsedRealtime() + 45 * 1000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		network(NetworkInfo.State.CONNECTED);
		// Reconnecting removes the grace alarm and leaves the timeout alarm at its old time.
		assertEquals(timeout, onlyAlarm().triggerAtTime);

		shadowOf(application).clearStartedServices();
		prefs.edit().putInt("autoDisableGrace", 0).commit();
		// A grace of 0 acts at once: every alarm goes and mode 3 is asked for immediately.
		network(NetworkInfo.State.DISCONNECTED);
		assertTrue(noAlarm());
		assertEquals(3, AppTest.nextMode());
	}

	@Test
	public void wifiStateChangeIsIgnoredWithTheScreenOnOrAutoDisableOff() {
		screen(false);
		screen(true);
		// With the screen on, a disconnect sets no alarm.
		network(NetworkInfo.State.DISCONNECTED);
		assertTrue(noAlarm());

		// Only the flag changes here, so no screen-off handling runs; auto-disable being off is
		// what keeps the disconnect from setting an alarm.
		shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		prefs.edit().putBoolean("autoDisableEnabled", false).commit();
		network(NetworkInfo.State.DISCONNECTED);
		assertTrue(noAlarm());
	}

	@Test
	public void withEnabledOffAnyBroadcastOnlyCancelsTheAlarm() {
		screen(false);
		prefs.edit().putBoolean("enabled", false).commit();
		shadowOf(application).clearStartedServices();

		// With enabled false, boot cancels the alarm left by the earlier screen off.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(noAlarm());
		screen(false);
		network(NetworkInfo.State.DISCONNECTED);
		broadcast(new Intent("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI"));
		assertTrue(noAlarm());
		// Even screen off, a disconnect and the kill alarm's own action start nothing.
		assertNull(shadowOf(application).getNextStartedService());
	}
}
