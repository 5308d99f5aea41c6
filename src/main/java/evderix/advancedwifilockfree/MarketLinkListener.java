/*
 * View click handler that asks the stored Preferences activity to open a market: details URI
 * through an ACTION_VIEW intent.
 */
package evderix.advancedwifilockfree;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class MarketLinkListener implements View.OnClickListener
{
	private Preferences preferences;
	
	MarketLinkListener (Preferences preferences)
	{
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(View view)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=evderix.virtualbuttonbar"));
		// If no installed app handles the market: scheme, ActivityNotFoundException is caught and
		// the click does nothing.
		try
		{
			preferences.startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}
}
