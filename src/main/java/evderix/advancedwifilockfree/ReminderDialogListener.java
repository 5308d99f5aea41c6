/*
 * On a dialog click, shows dialog 2 of the Preferences activity.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;

final class ReminderDialogListener implements DialogInterface.OnClickListener
{
	private Preferences preferences;
	
	ReminderDialogListener (Preferences preferences)
	{
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Both tests must pass: the check is enabled and the wifi sleep policy is not already
		// never; otherwise nothing happens.
		if (preferences.isSleepPolicyCheckEnabled())
    	{
    		if (!preferences.isSleepPolicyNever())
    		{
    			preferences.showDialog(2);
    		}
    	}
	}
}
