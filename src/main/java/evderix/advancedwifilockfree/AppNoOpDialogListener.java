/*
 * Dialog click handler with an empty onClick, so a click adds nothing beyond the dialog's own
 * behaviour.
 */
package evderix.advancedwifilockfree;

import android.content.DialogInterface;

final class AppNoOpDialogListener implements DialogInterface.OnClickListener
{
	private App app;
	
	AppNoOpDialogListener(App app)
	{
		this.app = app;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
