/*
 * Dialog click handler whose onClick is empty; it keeps a Preferences reference but takes no
 * action on a click.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener
{
	private Preferences preferences;
	
	NoOpDialogListener(Preferences preferences)
	{
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
