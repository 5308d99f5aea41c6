/*
 * Dialog click handler that shows dialog 2 of the Preferences activity.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;

final class ShowDialogListener implements DialogInterface.OnClickListener
{
	private Preferences preferences;
	
	ShowDialogListener (Preferences preferences)
	{
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// This happens only when the sleep-policy check is on and the wifi sleep policy is not
		// already never.
		if (preferences.isSleepPolicyCheckEnabled())
    	{
    		if (!preferences.isSleepPolicyNever())
    		{
    			preferences.showDialog(2);
    		}
    	}
	}
}
