/*
 * Launches App from the package's launcher intent and prints each Button among the layout root's
 * direct children. It then drains the queued WakeService starts, handing each to a freshly created
 * service and printing its mode.
 */
package evderix.advancedwifilockfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays Android's part. Launches App as the launcher does, hands each WakeService start
 * that App asked for to the service, and prints what is on the screen and the mode the service got.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		App app = Robolectric.buildActivity(App.class, launcher).setup().get();

		// The content frame's first child is the inflated layout root; buttons nested deeper than
		// its direct children are not printed.
		ViewGroup screen = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screen.getChildCount(); i++) {
			View child = screen.getChildAt(i);
			if (child instanceof Button) {
				System.out.println("Button: " + ((Button) child).getText());
			}
		}

		Intent start;
		// Each start gets a new service, so no state carries over; starts queued while one is
		// handled are picked up before the loop ends.
		while ((start = shadowOf(application).getNextStartedService()) != null) {
			Robolectric.buildService(WakeService.class, start).create().startCommand(0, 1);
			System.out.println("WakeService started in mode " + start.getIntExtra("evderix.advancedwifilock.lockservice", -1));
		}
	}
}
