/*
 * Dialog click handler that reads a CheckBox and calls Preferences.disableSleepPolicyCheck on the
 * stored activity.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class CheckedActionListener implements DialogInterface.OnClickListener
{
	private Preferences preferences;
	private final CheckBox checkBox;
	
	CheckedActionListener (Preferences preferences, CheckBox checkBox)
	{
		this.preferences = preferences;
		this.checkBox = checkBox;
	}
	

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The box is read when the button is clicked, not when the listener is built, so the
		// user's latest choice is what counts.
		if (checkBox.isChecked())
		{
			Preferences.disableSleepPolicyCheck(preferences);
		}
	}
	
	

}
