package evderix.advancedwifilockfree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Main screen. Each button sends WakeService a mode in the "evderix.advancedwifilock.lockservice"
 * extra (0, 1 or 2), stops it, or opens the settings screen.
 */
public class App extends Activity implements View.OnClickListener {

	private Intent serviceIntent;

	private Button stopButton;
	private Button start1Button;
	private Button start2Button;
	private Button settingsButton;
	private Button stopAllButton;

	/**
	 * Cancel only removes an alarm whose PendingIntent matches: the same Receiver class, the same
	 * action and request code 0 (the screen-off timeout) or 1 (the grace alarm). Extras are not
	 * compared. Preferences builds the identical intents, so keep the two in step.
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

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Request code 0 is the settings launch in onClick. Result code 1 is set by
		// Preferences.onBackPressed, so leaving settings through Back triggers this.
		if ((resultCode == 1) && (requestCode == 0)) {  // Return from settings with save
			// A missing "enabled" key counts as enabled, matching the default used everywhere
			// else.
			if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enabled", true)) {
				serviceIntent.putExtra("evderix.advancedwifilock.lockservice",0);
				stopService(serviceIntent); // Stop first to guarantee onStart in service if it's already running
				startService(serviceIntent);
			} else {
				serviceIntent.putExtra("evderix.advancedwifilock.lockservice",0);
				stopService(serviceIntent);
			}
			this.cancelKillAlarm();
		} 		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start1:
			// serviceIntent is shared by all buttons. putExtra overwrites the previous mode, so
			// each click sends only its own value.
			serviceIntent.putExtra("evderix.advancedwifilock.lockservice",0);
			startService(serviceIntent);
			break;
		case R.id.start2:
			serviceIntent.putExtra("evderix.advancedwifilock.lockservice",1);
			startService(serviceIntent);
			break;
		case R.id.stop:
			serviceIntent.putExtra("evderix.advancedwifilock.lockservice",2);
			startService(serviceIntent);
			break;
		case R.id.stopall:
			stopService(serviceIntent);
			break;
		case R.id.settings:
			Intent prefs = new Intent(getBaseContext(),Preferences.class);
			startActivityForResult(prefs,0);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debugmain);

		start1Button = (Button) findViewById(R.id.start1);
		start2Button = (Button) findViewById(R.id.start2);
		stopButton = (Button) findViewById(R.id.stop);
		stopAllButton = (Button) findViewById(R.id.stopall);
		settingsButton = (Button) findViewById(R.id.settings);

		start1Button.setOnClickListener(this);
		start2Button.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		stopAllButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);


		// Must be created before any click or activity result uses it. Every handler here assumes
		// onCreate has already run.
		serviceIntent = new Intent(this,WakeService.class);

		// Start the service if it is enabled in the preferences
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enabled", true)) {
			serviceIntent.putExtra("evderix.advancedwifilock.lockservice",0);
			startService(serviceIntent);
		}
		this.cancelKillAlarm(); // Remove any pending kill alarms
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.help:
				new AlertDialog.Builder(this)
								.setTitle("Help - v1.0")
								.setMessage(R.string.help_text)
								.setIcon(R.drawable.icon)
								.setNeutralButton("OK", new AppNoOpDialogListener(this))
								.show();
				break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


}
