/*
 * Settings screen that loads its preferences from XML and keeps WakeService in line with the
 * stored "enabled" flag. onCreate first records version codes. On first launch it writes default
 * values and shows the what's-new and help dialogs, and on an upgrade it shows what's new. The
 * wifi sleep-policy warning appears only when neither of those dialogs was shown.
 * updateWakeService runs from onCreate, onPause, the save item, the back key and changes to four
 * keys, starting or stopping the service and cancelling both kill alarms each time. The change
 * listener lives from onResume to onPause, and leaving by back sets result 1, which App treats as
 * a save.
 */
package evderix.advancedwifilockfree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set when any startup dialog is requested, so onCreate raises the sleep-policy warning only
	 * when no version dialog was raised in the same call.
	 */
	private boolean dialogShown = false;

	/**
	 * Defaults to true while "checkSleepPolicy" is unset; disableSleepPolicyCheck is what writes
	 * it false.
	 */
	final boolean isSleepPolicyCheckEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("checkSleepPolicy",true);
	}

	final boolean isSleepPolicyNever() {
		return (this.getSleepPolicy() == Settings.System.WIFI_SLEEP_POLICY_NEVER);
	}

	/**
	 * Returns -1 when the system setting is absent; -1 matches no known policy, so
	 * isSleepPolicyNever is false and the warning can still appear.
	 */
	private int getSleepPolicy() {
		return Settings.System.getInt(getContentResolver(),Settings.System.WIFI_SLEEP_POLICY,-1);
	}

	/**
	 * Static, so it takes the activity explicitly; once committed, isSleepPolicyCheckEnabled
	 * returns false and onCreate no longer shows dialog 2.
	 */
	static void disableSleepPolicyCheck(Preferences preferences) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(preferences.getBaseContext()).edit();
		e.putBoolean("checkSleepPolicy",false);
		e.commit();
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails, which is the same value
	 * the stored version keys default to.
	 */
	private int getVersionCode() {
		int version = 0;
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e("AdvancedWifiLock","Failed to get package info",nnfe);
		}
		if (info != null) {
			version = info.versionCode;
		}
		return version;
	}

	/**
	 * Must build the same PendingIntents as App.cancelKillAlarm for cancel to match.
	 */
	private void cancelKillAlarm() {
		AlarmManager alarmMgr;
		Intent intent;
		PendingIntent pendingintent;

		// Cancel any pending kill alarm broadcast
		alarmMgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(getBaseContext(),Receiver.class);
		intent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
		pendingintent = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
		alarmMgr.cancel(pendingintent);
		// Request code 1 is the grace alarm that Receiver sets when wifi disconnects
		alarmMgr.cancel(PendingIntent.getBroadcast(getBaseContext(), 1, intent, 0));
	}

	/**
	 * Reads "enabled" (true when unset). If set, it sends mode 0 to WakeService; otherwise it
	 * stops the service. Both branches cancel the kill alarms, after the start or before the stop.
	 */
	private void updateWakeService() {
		Intent intent;
		intent = new Intent(this,WakeService.class);
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enabled", true)) {
			// start service
			intent.putExtra("evderix.advancedwifilock.lockservice",0);
			startService(intent);
			// Remove any pending kill alarms
			this.cancelKillAlarm();
		} else {
			// stop service
			this.cancelKillAlarm();
			stopService(intent);  
		}

	}

	@Override
	public void onBackPressed() {
		this.setResult(1);
		super.onBackPressed();  // This will cause onPause to execute so must set result before calling super
	
		// Runs after super.onBackPressed has finished the activity, so the service is updated here
		// as well as in onPause; onPause skips its toast while finishing, which leaves this toast
		// as the only notice.
		this.updateWakeService();
		Toast.makeText(this,"Settings saved",Toast.LENGTH_SHORT).show();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int firstVersion, currentVersion, installedVersion;
		SharedPreferences prefs;
		SharedPreferences.Editor e;

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// isFirstLaunch defaults to true, so an install with no stored preferences takes this
		// branch once, because the flag is cleared at once.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("isFirstLaunch",true)) {
			// First launch!
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			e = prefs.edit();
			e.putBoolean("isFirstLaunch",false);
			e.putInt("firstVersionCode",getVersionCode());
			e.putInt("currentVersionCode",getVersionCode());
			e.commit();
			// Both dialogs are requested during onCreate; dialogShown then keeps the sleep-policy
			// warning from being added on first launch.
			showDialog(4);
			showDialog(0);
			dialogShown = true;

			// Set initial preference values
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Defaults are committed before the preference XML is loaded below, so the widgets
			// start from these values: enabled on, timeout off at 20, auto-disable on with a grace
			// of 30.
			e = prefs.edit();
			e.putBoolean("enabled",true);
			e.putBoolean("timeoutEnabled",false);
			e.putInt("timeOut",20);
			e.putBoolean("autoDisableEnabled",true);
			e.putInt("autoDisableGrace",30);
			e.commit();
		} else {
			// Not first launch, check for updated version
			installedVersion = this.getVersionCode();
			firstVersion = prefs.getInt("firstVersionCode",0);
			currentVersion = prefs.getInt("currentVersionCode",0);

			if (currentVersion == 0) {  // If current version prefs not initialized set everything to current version
				firstVersion = installedVersion;
				currentVersion = installedVersion;
				showDialog(4);
				dialogShown = true;
				if (installedVersion == 2) {
					e = prefs.edit();
					e.putBoolean("timeoutEnabled",false);
					e.commit();
				}
			} else if (installedVersion > currentVersion) {
				// Upgrade case: stored 1 and installed 2 give current=2, while firstVersionCode
				// keeps its stored value. An equal or lower installed code changes nothing and
				// shows no dialog. A stored current of 0 (key never written) instead sets both to
				// the installed code.
				currentVersion = installedVersion;
				showDialog(4);
				dialogShown = true;
				if (installedVersion == 2) {
					e = prefs.edit();
					e.putBoolean("timeoutEnabled",false);
					e.commit();
				}
			}

			// Save version numbers 
			e = prefs.edit();
			// Written on every non-first launch, even when nothing changed; newVersion always
			// holds the installed code.
			e.putInt("currentVersionCode",currentVersion);
			e.putInt("firstVersionCode",firstVersion);
			e.putInt("newVersion",installedVersion);
			e.commit();

		}

		if (!dialogShown) {
			// Shown only when the policy is not Never and the user has not turned the check off.
			if (!this.isSleepPolicyNever() && isSleepPolicyCheckEnabled()) {
				showDialog(2);
				dialogShown = true;
			}
		}

		// Loaded after the first-launch defaults are committed; updateWakeService then applies the
		// stored enabled flag right away.
		addPreferencesFromResource(R.xml.preferences);
		this.updateWakeService();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called through showDialog for each id, and every case shows its own dialog with show()
		// as well as returning it. Ids 0 and 3 build the same help view with different OK
		// listeners, 1 and 4 show what's new, and 2 is the sleep-policy warning; other ids return
		// null.
		Dialog dialog =null;

		CheckBox cb;
		LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		ScrollView l;
		TextView t;

		switch(id) {
			case 0:

				l = (ScrollView) inflater.inflate(R.layout.helpscroll,null);
				t = (TextView) l.findViewById(R.id.textView1);
				t.append(Html.fromHtml("<b>Changelog</b><br>"));
				t.append(getText(R.string.change_text));
				dialog = new AlertDialog.Builder(this)
				.setTitle("Help - v1.3.3")
				.setIcon(R.drawable.icon)
				.setView(l)
				.setNeutralButton("OK", new RetryDialogListener(this))
				.show();
				break;

			case 1:

				l = (ScrollView) inflater.inflate(R.layout.helpscroll,null);
				t = (TextView) l.findViewById(R.id.textView1);
				// The text is cleared before the changelog is appended, so the layout's own text
				// does not remain.
				t.setText("");
				t.append(Html.fromHtml(""));
				t.append(getText(R.string.change_text));
				dialog = new AlertDialog.Builder(this)
				.setTitle("What's new - v1.3.3")
				.setIcon(R.drawable.icon)
				.setView(l)
				.setNeutralButton("OK", new ShowDialogListener(this))
				.show();
				break;

			case 4:

				l = (ScrollView) inflater.inflate(R.layout.changescrollicon,null);
				ImageButton icon = (ImageButton) l.findViewById(R.id.imagebutton1);
				// The icon button opens the market through MarketLinkListener, and the second text
				// view gets LinkMovementMethod so links in it respond to taps.
				icon.setOnClickListener(new MarketLinkListener(this));

				t = (TextView) l.findViewById(R.id.changeTextView2);
				t.setMovementMethod(LinkMovementMethod.getInstance());

				t = (TextView) l.findViewById(R.id.changeTextView1);
				t.setText("");
				t.append(Html.fromHtml(""));
				t.append(getText(R.string.change_text));

				dialog = new AlertDialog.Builder(this)
				.setTitle("What's new - v1.3.3")
				.setIcon(R.drawable.icon)
				.setView(l)
				.setNeutralButton("OK", new ReminderDialogListener(this))
				.show();
				break;
			case 3:

				l = (ScrollView) inflater.inflate(R.layout.helpscroll,null);
				t = (TextView) l.findViewById(R.id.textView1);
				t.append(Html.fromHtml("<b>Changelog</b><br>"));
				t.append(getText(R.string.change_text));
				dialog = new AlertDialog.Builder(this)
				.setTitle("Help - v1.3.3")
				.setIcon(R.drawable.icon)
				.setView(l)
				.setNeutralButton("OK", new NoOpDialogListener(this))
				.show();
				break;

			case 2:

				l = (ScrollView) inflater.inflate(R.layout.helpscroll,null);

				// The checkbox needs a fixed id (1211) because the label's RelativeLayout rules
				// refer to it; the same checkbox is passed to both button listeners.
				cb = new CheckBox(this);
				cb.setId(1211);
				RelativeLayout verticalLayout = (RelativeLayout) l.findViewById(R.id.helpLL);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.BELOW,R.id.textView1);
				layoutParams.setMargins(10,0,0,0);
				cb.setLayoutParams(layoutParams);
				verticalLayout.addView(cb);

				t = new TextView(this);
				t.setText("Never ask again");
				t.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);			
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.RIGHT_OF,cb.getId());
				layoutParams.addRule(RelativeLayout.BELOW,R.id.textView1);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP,cb.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,cb.getId());
				t.setLayoutParams(layoutParams);
				verticalLayout.addView(t);


				t = (TextView) l.findViewById(R.id.textView1);
				String text = "The Android System Wifi Sleep Policy is currently set to <font color='red'>\"";
				// Maps the policy to a label; -1 or any unknown value falls to the default label
				// "Default".
				switch(this.getSleepPolicy()){
					case Settings.System.WIFI_SLEEP_POLICY_NEVER:
						text = text + "Never";
						break;
					case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
						text = text + "Never when plugged in";
						break;
					case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
						text = text + "Default (When screen turns off)";
						break;
					default:
						text = text + "Default";
				}
				text = text + "\"</font>";
				text = text + "<BR>It is strongly recommended that you modify this to <font color='#00FF00'>\"Never\"</font>.<BR><BR>Would you like to change that now?";
				// Html.fromHtml turns the BR tags into line breaks and the font colours into
				// spans.
				t.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

				dialog = new AlertDialog.Builder(this)
				.setTitle("Wifi Sleep Policy")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(l)
				.setPositiveButton("Yes", new WifiSleepPolicyListener(this,cb))
				.setNegativeButton("No", new CheckedActionListener(this,cb))
				.show();
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu,menu);

		findViewById(R.menu.menu);

		MenuItem iconButton = menu.findItem(R.id.marketLink);

		Resources res = getApplicationContext().getResources();
		BitmapDrawable bdrawable = (BitmapDrawable)res.getDrawable(R.drawable.icon);
		Bitmap b = bdrawable.getBitmap();

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;

		// Draw a greyscale, scaled-down copy of the icon for the market link item
		bdrawable.setTargetDensity(density);
		b = bdrawable.getBitmap();
		b.setDensity(density);
		// A new RGB_565 bitmap of the icon's size at screen density is drawn through a
		// zero-saturation colour matrix, giving a grey copy of the icon.
		Bitmap monoBitmap = Bitmap.createBitmap(b.getScaledWidth(metrics),b.getScaledHeight(metrics),Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(monoBitmap);
		Paint paint = new Paint();
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(b,0,0,paint);

		monoBitmap.setDensity(density);
		// Shrinks to 80% and truncates: a 72-pixel-wide icon becomes (int) 57.6 = 57 pixels.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(monoBitmap,(int)(monoBitmap.getScaledWidth(metrics)*0.8), (int)(monoBitmap.getScaledHeight(metrics)*0.8), true);
		iconButton.setIcon(new BitmapDrawable(res,scaledBitmap));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.save:
				this.updateWakeService();
				Toast.makeText(this,"Settings saved",Toast.LENGTH_SHORT).show();
				this.finish();
				break;
			case R.id.help:
				this.showDialog(3);
				break;
			// The literal id 3 is matched alongside the resource ids and opens the main App
			// screen.
			case 3:
				intent = new Intent(this.getBaseContext(),App.class);
				startActivity(intent);
				break;
			case R.id.marketLink:
				// If no activity can handle the market URI, the exception is caught and the item
				// does nothing.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=evderix.advancedwifilock"));
				try {
					startActivity(marketIntent);
				} catch (android.content.ActivityNotFoundException e) {
				}
				break;
			case R.id.marketDevPageLink:
				Intent devPageIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Evderix"));
				try {
					startActivity(devPageIntent);
				} catch (android.content.ActivityNotFoundException e) {
				}
				break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so preference changes are handled only while
		// the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		this.updateWakeService();
		// Skipped while finishing, because the back key and the save item already show their own
		// toast.
		if (!this.isFinishing()) {
			Toast.makeText(this,"Settings saved",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these four keys restart or stop the service; changes to any other key, such as
		// timeOut, are ignored here.
		if (key.equals("enabled") || key.equals("timeoutEnabled") ||
			key.equals("autoDisableGrace") || key.equals("autoDisableEnabled")) {
			this.updateWakeService();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
}
