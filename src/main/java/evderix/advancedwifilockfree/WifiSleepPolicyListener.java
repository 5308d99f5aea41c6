/*
 * On a dialog click, writes WIFI_SLEEP_POLICY_NEVER into the system settings through the
 * activity's content resolver. It then shows a short toast saying whether Settings.System.putInt
 * reported success.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Toast;

final class WifiSleepPolicyListener implements DialogInterface.OnClickListener
{
	private Preferences preferences;
	private final CheckBox checkBox;
	
	WifiSleepPolicyListener (Preferences preferences, CheckBox checkBox)
	{
		this.preferences = preferences;
		this.checkBox = checkBox;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		/* Set to never */
		if (!android.provider.Settings.System.putInt(preferences.getContentResolver(), 
				android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER)) {
            Toast.makeText(preferences.getApplicationContext(), "Failed to modify Sleep policy", Toast.LENGTH_SHORT).show();
        }
		else{
			Toast.makeText(preferences.getApplicationContext(), "Wifi Sleep Policy Successfully modified", Toast.LENGTH_SHORT).show();
		}
		// This runs whether or not the write succeeded, so a ticked box turns further sleep-policy
		// checks off even after a failed change.
		if (checkBox.isChecked())
		{
			Preferences.disableSleepPolicyCheck(preferences);
		}
	}
}
