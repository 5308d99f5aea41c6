/*
 * Makes WifiLock.isHeld() follow its own flag, set by acquire() and cleared by release(), while
 * still running the parent's acquire and release so the WifiManager shadow's lock count moves.
 */
package evderix.advancedwifilockfree;

import android.net.wifi.WifiManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Test shadow. Robolectric's WifiLock stops reporting a lock as held once reference counting is
 * turned off after acquire(), as WakeService does; Android's lock stays held until release().
 */
@Implements(WifiManager.WifiLock.class)
public class HeldWifiLock extends ShadowWifiManager.ShadowWifiLock {

	private boolean held;

	@Implementation
	protected synchronized void acquire() {
		super.acquire();
		held = true;
	}

	@Implementation
	protected synchronized void release() {
		super.release();
		held = false;
	}

	@Implementation
	protected synchronized boolean isHeld() {
		// Ignores reference counting, so a single release() after any number of acquire() calls
		// reads as not held.
		return held;
	}
}
