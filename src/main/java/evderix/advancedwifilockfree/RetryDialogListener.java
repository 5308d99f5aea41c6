/*
 * Dialog click handler that re-runs the sleep-policy test.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;

final class RetryDialogListener implements DialogInterface.OnClickListener
{
	private Preferences preferences;
	
	RetryDialogListener(Preferences preferences)
	{
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// It reopens dialog 2 only while the check is enabled and the policy still differs from
		// never, so the prompt repeats until either changes.
		if (preferences.isSleepPolicyCheckEnabled())
    	{
    		if (!preferences.isSleepPolicyNever())
    		{
    			preferences.showDialog(2);
    		}
    	}
	}
}
