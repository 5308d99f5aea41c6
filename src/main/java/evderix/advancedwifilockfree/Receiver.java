package evderix.advancedwifilockfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Turns boot, screen and wifi broadcasts into WakeService commands through the
 * "evderix.advancedwifilock.lockservice" extra: 0 registers the screen receiver, 1 takes the
 * locks, 2 releases them, 3 turns wifi off and then releases them.
 */
public class Receiver extends BroadcastReceiver
{
	private AlarmManager alarmManager;
	private Intent serviceIntent;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing preference counts as enabled. When disabled, only the pending shut-off alarm
		// is cancelled and no command is sent.
		if (!sharedPreferences.getBoolean("enabled", true))
		{
				/*The lock service is not enabled. Cancel any pending wifi kill alarm*/
				Intent killWakeIntent = new Intent(context, Receiver.class);
				killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
				// This matches the scheduled alarms by component, action and request code: 0 for the
				// screen-off timeout, 1 for the grace alarm. Extras play no part in the match.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, killWakeIntent, 0);
				alarmManager.cancel(pi);
				alarmManager.cancel(PendingIntent.getBroadcast(context, 1, killWakeIntent, 0));
		}
		else
		{
			serviceIntent = new Intent(context, WakeService.class);
			
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
			{
				if (sharedPreferences.getBoolean("enabled", true))
				{
					//start the lock service
					serviceIntent.putExtra("evderix.advancedwifilock.lockservice", 0);
					context.startService(serviceIntent);
				}
			}
			else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
			{
				/*Screen is being turned on. Cancel any kill wake alarm if it exists*/
				Intent killWakeIntent = new Intent(context, Receiver.class);
				killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, killWakeIntent, 0);
				// The shut-off and grace alarms are dropped before the locks are released, so wifi
				// is not switched off while the screen is on.
				alarmManager.cancel(pi);
				alarmManager.cancel(PendingIntent.getBroadcast(context, 1, killWakeIntent, 0));
				
				/*Call wakeservice and release the wakelock*/
				serviceIntent.putExtra("evderix.advancedwifilock.lockservice", 2);
				context.startService(serviceIntent);
			}
			else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))
			{
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// Locks are taken only while wifi is on. With wifi off, no timeout alarm is set
				// either.
				if (wifiManager.isWifiEnabled())
				{
					/*Have the service take the locks, then schedule the wifi shut-off timer if enabled*/
					serviceIntent.putExtra("evderix.advancedwifilock.lockservice", 1);
					context.startService(serviceIntent);
				
					SharedPreferences sharedPreferncesShutOff = PreferenceManager.getDefaultSharedPreferences(context);
					boolean autoWifiShutOff = sharedPreferncesShutOff.getBoolean("timeoutEnabled",true);
					if (autoWifiShutOff)
					{
						int timeOutMinutes = sharedPreferncesShutOff.getInt("timeOut", 20);
						alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						
						Intent killWakeIntent = new Intent(context, Receiver.class);
						killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
						PendingIntent pi = PendingIntent.getBroadcast(context, 0, killWakeIntent, 0);
						// Cancelling first leaves a single shut-off alarm, counted from the latest
						// screen-off.
						alarmManager.cancel(pi);
						// The deadline is on the elapsed-realtime clock, which keeps counting in
						// sleep. 60000 * 20 = 1,200,000 ms, or twenty minutes. The long cast does
						// the product in long arithmetic.
						long wifiTimeout = SystemClock.elapsedRealtime() + 60000 * (long)20;
						// The wakeup alarm wakes the device and comes back here as KILLWAKE_WIFI,
						// which becomes command 3.
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wifiTimeout, pi);
						
					}
				}
			}
			else if (intent.getAction().equalsIgnoreCase("evderix.advancedwifilock.intent.action.KILLWAKE"))
			{
				serviceIntent.putExtra("evderix.advancedwifilock.lockservice", 2);
				context.startService(serviceIntent);
			}
			else if (intent.getAction().equalsIgnoreCase("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI"))
			{
				serviceIntent.putExtra("evderix.advancedwifilock.lockservice", 3);
				context.startService(serviceIntent);
			}
			else if (intent.getAction().equalsIgnoreCase(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Connecting counts as connected, so a reconnect in progress also cancels the
				// grace alarm.
				boolean isConnected = netInfo.isConnectedOrConnecting();
				
				SharedPreferences sharedPreferncesShutOff = PreferenceManager.getDefaultSharedPreferences(context);
				boolean autoShutOff = sharedPreferncesShutOff.getBoolean("autoDisableEnabled",true);
				int autoShutOffGrace = sharedPreferncesShutOff.getInt("autoDisableGrace",30);
				
				
				PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				// Auto shut-off only acts while the screen is off. With the screen on, this branch
				// schedules and cancels nothing.
				boolean screen = powerManager.isScreenOn();
			
				
				
				
				// The grace alarm has its own request code, 1, so reconnecting leaves the screen-off
				// timeout set above.
				if (isConnected && autoShutOff && !screen)
				{
					//We're still connected, but auto shutoff is enabled. Disable any pending AS alarms if they exist.
					alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent killWakeIntent = new Intent(context, Receiver.class);
					killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
					PendingIntent pi = PendingIntent.getBroadcast(context, 1, killWakeIntent, 0);
					alarmManager.cancel(pi);
					
				}
				if (!isConnected && autoShutOff && !screen)
				{
					//We disconnected and the screen is off, and auto shut off is on. Do something.
					
					
					
					
					// The grace period is in seconds; zero or less shuts wifi off at once with no
					// timer.
					if (autoShutOffGrace > 0)
					{
						alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						Intent killWakeIntent = new Intent(context, Receiver.class);
						killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
						PendingIntent pi = PendingIntent.getBroadcast(context, 1, killWakeIntent, 0);
						alarmManager.cancel(pi);
						
						// The default 30 gives 30 * 1000 = 30,000 ms. The product is int, so it
						// overflows above 2,147,483 seconds.
						int autoShutOffGraceMSec = autoShutOffGrace * 1000;
						
						long wifiTimeout = SystemClock.elapsedRealtime() + autoShutOffGraceMSec;
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wifiTimeout, pi);
						
					}
					else
					{
						Intent killWakeIntent = new Intent(context, Receiver.class);
						killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
						PendingIntent pi = PendingIntent.getBroadcast(context, 0, killWakeIntent, 0);
						// This uses the AlarmManager fetched at the top of onReceive.
						alarmManager.cancel(pi);
					
						serviceIntent.putExtra("evderix.advancedwifilock.lockservice", 3);
						context.startService(serviceIntent);
					}
				}
			}
		}
	}

}
