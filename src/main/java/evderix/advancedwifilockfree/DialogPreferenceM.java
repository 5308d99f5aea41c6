/*
 * Custom dialog preference whose dialog content and close action depend on its key. For
 * "autoDisableGrace" it shows an inflated layout with a market-link button, and writes 30 or 0 to
 * that key depending on whether the dialog closed positively. For "timeOut" it shows a plain text
 * view and, on a positive close, opens the app's market details page. Any other key gets a null
 * dialog view and no action on close.
 */
package evderix.advancedwifilockfree;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogPreferenceM extends DialogPreference implements View.OnClickListener {

	/**
	 * Context from the constructor, used both to inflate the dialog views and to start the market
	 * activity.
	 */
	private Context context;

	public DialogPreferenceM(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// Only the market-link button is handled here; the overlay button also sends its clicks
		// here but matches no case, so clicking it has no effect.
		switch(v.getId()) {
		case R.id.graceMarketLinkButton:
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=evderix.advancedwifilock"));
			try {
				context.startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				// No app can open the market URI: the button does nothing.
			}
			return;
		}
	}

	@Override
	protected View onCreateDialogView() {
		TextView text;
		RelativeLayout l;
		ImageButton overlayButton;

		View returnView = null;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (this.getKey().equals("autoDisableGrace")) {
			returnView = inflater.inflate(R.layout.gracedialog,null);
			// The inflated root is replaced by its RelativeLayout child, so that layout is the
			// view the dialog shows and the one the buttons are looked up in.
			l = (RelativeLayout) returnView.findViewById(R.id.graceDialogRL);
			returnView = l;
			
			Button marketLinkButton = (Button) l.findViewById(R.id.graceMarketLinkButton);
			marketLinkButton.setOnClickListener(this);
			
			overlayButton = (ImageButton) l.findViewById(R.id.overlayButton1);
			// ARGB colour: alpha 0xa0 (160 of 255) over black, a mostly opaque dark shade behind
			// the overlay button.
			overlayButton.setBackgroundColor(0xa0000000);
			overlayButton.setOnClickListener(this);

			returnView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));

		} else if (this.getKey().equals("timeOut")) {

			text = new TextView(context);
			returnView = text;
			text.setTextSize(16);
			text.setPadding(6, 6, 6, 6);
			text.setText(R.string.time_text);
		}

		return returnView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		SharedPreferences.Editor editor;

		if (this.getKey().equals("timeOut") && (positiveResult == true)) { // Open the market page for the timeout dialog when positive result
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=evderix.advancedwifilock"));
			try {
				context.startActivity(marketIntent);
			} catch (android.content.ActivityNotFoundException e) {
				return;
			}
		} else if (this.getKey().equals("autoDisableGrace") && (positiveResult)) { // Save the grace value when positive result
			// A positive close always stores 30, whatever the user did inside the dialog, and a
			// negative close stores 0, so the grace value is only ever one of these two from this
			// dialog.
			editor = this.getEditor();
			editor.putInt(this.getKey(),30);
			editor.commit();
		} else if (this.getKey().equals("autoDisableGrace") && (!positiveResult)) {
			editor = this.getEditor();
			editor.putInt(this.getKey(),0);
			editor.commit();
		}
	}

}
