/*
 * Exercises Preferences and its dialog preferences under Robolectric with native graphics, so
 * bitmaps have real pixels. The default SharedPreferences are shared state: tests seed them to
 * choose which startup path the activity takes, then read back what it stored. Dialogs are found
 * through ShadowDialog's record of the latest one, which persists across activity builds within a
 * test, so tests reset it before a launch whose dialogs they check. Every button press idles the
 * main looper, so the click's handlers and any dialog they open have run before the assertions.
 */
package evderix.advancedwifilockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, through Preferences and DialogPreferenceM as Android joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * The same store the activity reads and writes, so values put here steer its startup.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

	private int installedVersion() throws Exception {
		// The installed versionCode, which the activity compares with the stored
		// currentVersionCode.
		return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
	}

	/** A launch after the first, with the installed version already recorded. */
	private Preferences launchAgain() throws Exception {
		// A stored isFirstLaunch of false skips first-launch setup, and a currentVersionCode equal
		// to the installed one suppresses the version dialog. That leaves the sleep-policy prompt
		// as the only dialog that can appear.
		prefs.edit().putBoolean("isFirstLaunch", false).putBoolean("enabled", true).putInt("currentVersionCode", installedVersion()).commit();
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static String title(Dialog dialog) {
		CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
		// A dialog without a title gives null rather than the text "null".
		return title == null ? null : title.toString();
	}

	private static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static boolean promptShowing() {
		// Only the most recent dialog counts, so a prompt covered by a newer dialog reads as not
		// showing; the title tells it apart from the version and help dialogs.
		return latest() != null && latest().isShowing() && "Wifi Sleep Policy".equals(title(latest()));
	}

	private static Menu menu(View view) {
		// Depth-first search of the view tree for the action bar's menu; the first ActionMenuView
		// found wins, and null means none.
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getMenu();
		}
		// The instanceof test in the condition ends the loop at once for a view that is not a
		// group, before any cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = menu(((ViewGroup) view).getChildAt(i));
			if (menu != null) {
				return menu;
			}
		}
		return null;
	}

	private DialogPreference open(Preferences activity, String key) {
		DialogPreference preference = (DialogPreference) activity.findPreference(key);
		// Clicking with the screen as parent opens the preference's dialog, so getDialog() returns
		// it afterwards.
		preference.performClick(activity.getPreferenceScreen());
		return preference;
	}

	private String nextStorePage() {
		// Pops the oldest started activity and expects a market VIEW link; the host tells the
		// page, e.g. details from marketLink and search from marketDevPageLink.
		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
		return intent.getData().getHost();
	}

	@Test
	public void firstLaunchStoresInitialValuesShowsWhatsNewAndHelpWhoseOkBringsThePrompt() throws Exception {
		// A fresh store has no isFirstLaunch, so this takes the first-launch path.
		Robolectric.buildActivity(Preferences.class).setup();

		assertFalse(prefs.getBoolean("isFirstLaunch", true));
		assertEquals(installedVersion(), prefs.getInt("firstVersionCode", 0));
		assertEquals(installedVersion(), prefs.getInt("currentVersionCode", 0));
		assertTrue(prefs.getBoolean("enabled", false));
		assertFalse(prefs.getBoolean("timeoutEnabled", true));
		assertEquals(20, prefs.getInt("timeOut", 0));
		assertTrue(prefs.getBoolean("autoDisableEnabled", false));
		assertEquals(30, prefs.getInt("autoDisableGrace", 0));

		// Shown dialogs keep their order: What's new came first and Help is on top of it.
		Dialog whatsNew = ShadowDialog.getShownDialogs().get(0);
		Dialog help = latest();
		assertEquals("What's new - v1.3.3", title(whatsNew));
		assertEquals("Help - v1.3.3", title(help));
		// Each OK on these dialogs brings up the sleep-policy prompt: Help's does now, and What's
		// new's does again after the prompt was declined.
		press(help, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(promptShowing());
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(promptShowing());
		press(whatsNew, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(promptShowing());
	}

	@Test
	public void versionDialogFollowsTheStoredVersionCodeAndHoldsThePromptBack() throws Exception {
		int installed = installedVersion();
		// None stored: both codes become the installed one.
		prefs.edit().putBoolean("isFirstLaunch", false).commit();
		Robolectric.buildActivity(Preferences.class).setup();
		assertEquals("What's new - v1.3.3", title(latest()));
		assertEquals(installed, prefs.getInt("firstVersionCode", 0));
		assertEquals(installed, prefs.getInt("currentVersionCode", 0));

		// Lower: an upgrade, the first version stays.
		ShadowDialog.reset();
		prefs.edit().putInt("firstVersionCode", 1).putInt("currentVersionCode", installed - 1).commit();
		Robolectric.buildActivity(Preferences.class).setup();
		assertEquals("What's new - v1.3.3", title(latest()));
		// Only one distinct dialog was shown: the version dialog holds the prompt back while it is
		// open.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct().count());
		assertEquals(1, prefs.getInt("firstVersionCode", 0));
		assertEquals(installed, prefs.getInt("currentVersionCode", 0));

		// Equal: no version dialog, so the prompt shows.
		ShadowDialog.reset();
		// The previous launch stored the installed code, so the stored and installed codes now
		// match.
		Robolectric.buildActivity(Preferences.class).setup();
		assertTrue(promptShowing());
	}

	@Test
	public void promptYesSetsThePolicyAndNeverAskAgainTurnsItOff() throws Exception {
		launchAgain();
		assertTrue(promptShowing());
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		// Yes writes the Never policy to system settings and toasts the result.
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER,
				Settings.System.getInt(application.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));
		assertEquals("Wifi Sleep Policy Successfully modified", ShadowToast.getTextOfLatestToast());
		// Accepting leaves the prompt enabled, so the policy is checked again on later launches.
		assertTrue(prefs.getBoolean("checkSleepPolicy", true));

		// The policy is Never now: no prompt.
		ShadowDialog.reset();
		launchAgain();
		assertNull(latest());

		// Any policy other than Never makes the prompt come back.
		Settings.System.putInt(application.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		Preferences activity = launchAgain();
		((CheckBox) latest().findViewById(1211)).setChecked(true);
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("checkSleepPolicy", true));

		// Turned off: not shown again, and OK on a version dialog does not bring it either.
		ShadowDialog.reset();
		launchAgain();
		assertNull(latest());
		activity.showDialog(4);
		press(latest(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(promptShowing());
	}

	@Test
	public void preferenceTogglesAndLeavingMatchTheServiceToEnabled() throws Exception {
		Preferences activity = launchAgain();
		// Drops the launch's starts so only the toggles' starts appear.
		shadowOf(application).clearStartedServices();

		// Unchecking enabled stops WakeService; checking it again starts it in mode 0.
		activity.findPreference("enabled").performClick(activity.getPreferenceScreen());
		assertFalse(prefs.getBoolean("enabled", true));
		assertEquals(WakeService.class.getName(), AppTest.nextStopped());
		activity.findPreference("enabled").performClick(activity.getPreferenceScreen());
		assertEquals(0, AppTest.nextMode());

		// Only these four keys move the service.
		for (String key : new String[] {"timeoutEnabled", "autoDisableEnabled"}) {
			prefs.edit().putBoolean(key, !prefs.getBoolean(key, true)).commit();
			// Each change starts mode 0 right away, without idling the looper; the key labels a
			// failing assertion.
			assertEquals(key, 0, AppTest.nextMode());
		}
		prefs.edit().putInt("autoDisableGrace", 5).commit();
		assertEquals(0, AppTest.nextMode());
		prefs.edit().putInt("timeOut", 40).commit();
		assertNull(shadowOf(application).getNextStartedService());

		// Pausing any Preferences activity shows the Settings saved toast.
		Robolectric.buildActivity(Preferences.class).setup().pause();
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeOutDialogShowsTheTimeTextAndOkOpensTheStorePageOrJustCloses() throws Exception {
		Preferences activity = launchAgain();
		AlertDialog dialog = (AlertDialog) open(activity, "timeOut").getDialog();
		// The dialog's view is a plain TextView holding time_text.
		assertEquals(activity.getText(R.string.time_text), ((TextView) shadowOf(dialog).getView()).getText());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// OK opens the store details page and closes the dialog.
		assertEquals("details", nextStorePage());

		// With activity checking on, no activity resolves the market link and the start fails; the
		// test expects the click not to let that escape and the dialog still to close.
		shadowOf(application).checkActivities(true);
		dialog = (AlertDialog) open(activity, "timeOut").getDialog();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void graceDialogLinksToTheStoreAndStores30OnOkAnd0OnCancel() throws Exception {
		Preferences activity = launchAgain();
		AlertDialog dialog = (AlertDialog) open(activity, "autoDisableGrace").getDialog();
		// The custom view's root is the graceDialogRL layout.
		assertEquals(R.id.graceDialogRL, shadowOf(dialog).getView().getId());
		// The link button opens the details page but leaves the dialog open, also when the start
		// fails under activity checking.
		dialog.findViewById(R.id.graceMarketLinkButton).performClick();
		assertEquals("details", nextStorePage());
		shadowOf(application).checkActivities(true);
		dialog.findViewById(R.id.graceMarketLinkButton).performClick();
		assertTrue(dialog.isShowing());

		// Cancel stores 0 and OK stores 30, whatever was stored before: here 0, then 30.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, prefs.getInt("autoDisableGrace", -1));
		press((AlertDialog) open(activity, "autoDisableGrace").getDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(30, prefs.getInt("autoDisableGrace", -1));
	}

	@Test
	public void menuSavesHelpsAndLinksWithAGreyScaledIcon() throws Exception {
		Preferences activity = launchAgain();
		// The menu lives in the action bar, so it is found by searching from the decor view.
		Menu menu = menu(activity.getWindow().getDecorView());

		Bitmap icon = ((BitmapDrawable) menu.findItem(R.id.marketLink).getIcon()).getBitmap();
		Bitmap original = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.icon)).getBitmap();
		// The icon is scaled to 80% with truncation; for example, a 48 px side becomes (int) 38.4
		// = 38.
		assertEquals((int) (original.getWidth() * 0.8), icon.getWidth());
		assertEquals((int) (original.getHeight() * 0.8), icon.getHeight());
		int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		// Grey means red and blue within 8 of green at the centre pixel; a nonzero red rules out a
		// black or empty pixel.
		assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) <= 8 && Math.abs(Color.blue(pixel) - Color.green(pixel)) <= 8);
		assertTrue(Color.red(pixel) > 0);

		// performIdentifierAction runs the item's handler as a tap would.
		menu.performIdentifierAction(R.id.marketLink, 0);
		assertEquals("details", nextStorePage());
		menu.performIdentifierAction(R.id.marketDevPageLink, 0);
		assertEquals("search", nextStorePage());
		// The version dialog's image button also opens the details page.
		activity.showDialog(4);
		latest().findViewById(R.id.imagebutton1).performClick();
		assertEquals("details", nextStorePage());
		// Under activity checking, the three links are expected not to throw.
		shadowOf(application).checkActivities(true);
		menu.performIdentifierAction(R.id.marketLink, 0);
		menu.performIdentifierAction(R.id.marketDevPageLink, 0);
		latest().findViewById(R.id.imagebutton1).performClick();

		menu.performIdentifierAction(R.id.help, 0);
		assertEquals("Help - v1.3.3", title(latest()));
		assertTrue(latest().isShowing());

		// Cleared so the mode 0 start that is counted is the save's.
		shadowOf(application).clearStartedServices();
		menu.performIdentifierAction(R.id.save, 0);
		assertEquals(0, AppTest.nextMode());
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// Save also finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
