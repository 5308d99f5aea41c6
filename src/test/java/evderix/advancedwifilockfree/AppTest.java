/*
 * Drives App under Robolectric while playing the system's part: a button, menu item or activity
 * result makes App queue a WakeService start or stop on the shadow application, and the helpers
 * pop those entries to read the mode or hand the start to a service controller. The queue is
 * shared by all helpers and drains oldest first. A test must therefore consume starts in the order
 * App made them, or clear the queue before the step it checks. HeldWifiLock replaces the wifi lock
 * shadow so a lock stays held until release().
 */
package evderix.advancedwifilockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The main screen, through App as Android joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeldWifiLock.class)
public class AppTest {

	/**
	 * The int extra that carries the requested mode; these tests expect 0 on launch, 1 for the
	 * screen-off locks and 2 to release them.
	 */
	static final String MODE = "evderix.advancedwifilock.lockservice";

	private final Application application = RuntimeEnvironment.getApplication();

	/** Hands the next WakeService start to the running service, as Android would. */
	static int deliver(ServiceController<WakeService> service) {
		// Pops the oldest queued start, so callers use this only when App has queued one; with
		// none the intent is null.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs onStartCommand on the same service instance each time, so locks taken by one
		// delivery are still held at the next.
		service.withIntent(start).startCommand(0, 1);
		return start.getIntExtra(MODE, -1);
	}

	/** The mode of the next WakeService start, or -1 when there is none. */
	static int nextMode() {
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Unlike deliver, this tolerates an empty queue, which lets a test assert that no start
		// was asked for.
		return start == null ? -1 : start.getIntExtra(MODE, -1);
	}

	/** The class of the next service stopped. */
	static String nextStopped() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName();
	}

	/** Whether a screen-off broadcast reaches a registered Receiver, which then asks for mode 1. */
	static boolean screenOffIsHeard() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).clearStartedServices();
		// Delivery waits on the main looper until idle() runs it; true means the receiver
		// WakeService registers is live.
		application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		return nextMode() == 1;
	}

	static PendingIntent killAlarm(Context context) {
		// Built like the kill alarm's intent with request code 0, so the PendingIntent equals the
		// scheduled one and alarm lists can be matched against it.
		Intent intent = new Intent(context, Receiver.class).setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	@Test
	public void launchStartsServiceInMode0WhichRegistersTheScreenReceiverAndCancelsTheAlarm() {
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// A kill alarm 60000 ms ahead, which App's launch is expected to cancel.
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60000, killAlarm(application));

		Robolectric.buildActivity(App.class).setup();

		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		// Created after launch, so the start App queued is still waiting and deliver hands it
		// over.
		ServiceController<WakeService> service = Robolectric.buildService(WakeService.class).create();
		assertEquals(0, deliver(service));
		assertTrue(screenOffIsHeard());
	}

	@Test
	public void buttonsSendModesAndStopAllReleasesEverything() {
		App app = Robolectric.buildActivity(App.class).setup().get();
		ServiceController<WakeService> service = Robolectric.buildService(WakeService.class).create();
		// Drains the launch's start so the next queued start is the first button's.
		deliver(service);
		WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

		app.findViewById(R.id.start1).performClick();
		assertEquals(0, deliver(service));
		app.findViewById(R.id.start2).performClick();
		// Mode 1 takes a wake lock and exactly one wifi lock; mode 2 then releases both.
		assertEquals(1, deliver(service));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		app.findViewById(R.id.stop).performClick();
		assertEquals(2, deliver(service));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		app.findViewById(R.id.start2).performClick();
		deliver(service);
		// Stop all stops the service instead of sending a mode; destroy() plays the system's part,
		// after which the locks are released and the screen receiver is gone.
		app.findViewById(R.id.stopall).performClick();
		assertEquals(WakeService.class.getName(), nextStopped());
		service.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertFalse(screenOffIsHeard());
	}

	@Test
	public void menuHelpShowsTheHelpTextWithOk() {
		App app = Robolectric.buildActivity(App.class).setup().get();
		shadowOf(app).clickMenuItem(R.id.help);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getText(R.string.help_text), shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// The dismissal runs through the main looper, so idle() is needed before isShowing()
		// reflects it.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backFromSettingsRestartsTheServiceWhenEnabledAndStopsItWhenNot() {
		App app = Robolectric.buildActivity(App.class).setup().get();
		app.findViewById(R.id.settings).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(0, opened.requestCode);

		// Starts Preferences from the very intent App sent, as the system would.
		Preferences settings = Robolectric.buildActivity(Preferences.class, opened.intent).setup().get();
		settings.onBackPressed();
		int result = shadowOf(settings).getResultCode();
		// Back leaves with result code 1, which App's result handler receives below.
		assertEquals(1, result);

		shadowOf(application).clearStartedServices();
		// With enabled true, stored by Preferences' first launch, App stops the service and then
		// starts it in mode 0, in that order.
		shadowOf(app).receiveResult(opened.intent, result, null);
		assertEquals(WakeService.class.getName(), nextStopped());
		assertEquals(0, nextMode());

		// commit() writes synchronously, so the next result already sees enabled false.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("enabled", false).commit();
		shadowOf(app).receiveResult(opened.intent, result, null);
		assertEquals(WakeService.class.getName(), nextStopped());
		// Disabled: the stop is still sent but no start follows.
		assertNull(shadowOf(application).getNextStartedService());
	}
}
