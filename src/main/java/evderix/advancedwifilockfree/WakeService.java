/*
 * Started service that holds a partial wake lock and a wifi lock while told to, driven by an
 * integer command extra that Receiver sends. Each onStartCommand first releases whatever locks the
 * wakeLock and wifiLock fields hold, then runs one command. Command 0 registers a Receiver for
 * screen on and off, 1 takes both locks, 2 releases them, and 3 switches wifi off, waits, then
 * releases. A null intent, from a sticky restart, also cancels both wifi shut-off alarms and may
 * re-take the locks before falling through to command 0; onDestroy releases the locks and
 * unregisters the screen receiver.
 */
package evderix.advancedwifilockfree;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class WakeService extends Service 
{
	private PowerManager powerManager;
	private BroadcastReceiver screenReceiver;	
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private WifiManager wifiManager;
    
	
	@Override
	public IBinder onBind(Intent intent) 
	{	
		return null;
	}
	
	@Override
	public void onCreate()
	{
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		try
        {
                // Runs with an empty notification; any exception from startForeground is logged
                // and the service carries on without foreground status.
                startForeground(1, new Notification());
        }
        catch (Exception e)
        {
                Log.e("AdvancedWifiLock", "Error taking foreground, " + e);
        }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		
        try 
        {
        	// Throws IllegalArgumentException when the receiver was never registered; that case is
        	// ignored so teardown still finishes.
        	getBaseContext().unregisterReceiver(screenReceiver);
        } 
        catch (IllegalArgumentException e) 
        {
        }
        
		stopSelf();
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Every command starts with no locks held, so command 1 replaces the previous pair instead
        // of stacking acquisitions, and commands 0, 2 and 3 end with none held.
        if (wakeLock != null && wakeLock.isHeld())
        	wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld())
        	wifiLock.release();
        
        // A null intent comes from the system restarting the sticky service; both kill alarms,
        // request codes 0 and 1, are cancelled so no wifi shut-off fires from before the restart.
        if (intent == null)
        {
        	AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
			Intent killWakeIntent = new Intent(getBaseContext(), Receiver.class);
			killWakeIntent.setAction("evderix.advancedwifilock.intent.action.KILLWAKE_WIFI");
			PendingIntent pi = PendingIntent.getBroadcast(getBaseContext(), 0, killWakeIntent, 0);
			alarmManager.cancel(pi);
			alarmManager.cancel(PendingIntent.getBroadcast(getBaseContext(), 1, killWakeIntent, 0));
			
			boolean screenOn = powerManager.isScreenOn();
			// The locks are taken again only if the screen is off and wifi is on, the same
			// condition under which a screen-off broadcast asks for command 1.
			if (!screenOn)
			{
	        	WifiManager wifiManager = (WifiManager)(this.getSystemService(Context.WIFI_SERVICE));
	        	boolean wifiEnabled = wifiManager.isWifiEnabled();
	        	if (wifiEnabled)
				{
					try 
					{
		                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bladewifiwake");
		                wakeLock.acquire();
	                
		                wifiLock = this.wifiManager.createWifiLock("bladewifilock");
		                wifiLock.acquire();
	                
		                // Switched to non-reference-counted after acquiring, so one release call
		                // frees the lock.
		                wifiLock.setReferenceCounted(false);
			        } 
					catch (Exception e) 
					{
			            Log.e("AdvancedWifiLock", "Failed to acquire Wake/wifi lock", e);
			        }
	            
					//Force disable/enable wifi
					wifiManager.setWifiEnabled(false);
					// Wifi is cycled off and back on while the new locks are held.
					wifiManager.setWifiEnabled(true);
				}
			}
        }
    	// With a null intent or no extras, lockServiceType stays 0, so a sticky restart also
    	// re-registers the screen receiver; a missing extra also reads as 0 through getInt.
    	Bundle bundle = null; 
    	int lockServiceType = 0;
    	
    	if (intent != null)
    		bundle = intent.getExtras();
    	if (bundle != null)
    		lockServiceType = bundle.getInt("evderix.advancedwifilock.lockservice");
    	
    	switch(lockServiceType)
    	{
	    	case 0:
	    	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	            filter.addAction(Intent.ACTION_SCREEN_OFF);
	            
	    		// The same Receiver instance is reused, so unregistering it just below removes any
	    		// earlier registration before registering again, avoiding a duplicate.
	    		if (screenReceiver == null) {
	                screenReceiver = new Receiver();
	            }
	    		
	            try 
	            {
	            	// The first time through nothing is registered yet, and the
	            	// IllegalArgumentException is ignored.
	            	getBaseContext().unregisterReceiver(screenReceiver);
	            } 
	            catch (IllegalArgumentException e) 
	            {
	            }
	            
	            try 
	            {
				getBaseContext().registerReceiver(screenReceiver, filter);
	            }
	            catch (Exception e)
	            {
	            }
	            
	            break;
	    	case 1:
		    	try
				{
		            // The new lock objects overwrite the fields, which were already released at
		            // the top of this method.
		            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bladewifiwake");
		            wakeLock.acquire();
		            
		            wifiLock = wifiManager.createWifiLock("bladewifilock");
		            wifiLock.acquire();
		            
		            wifiLock.setReferenceCounted(false);
		        } 
				catch (Exception e) 
				{
		            Log.e("AdvancedWifiLock", "Failed to acquire Wakelock", e);
		        }
	            
	            break;
	    	case 2:
	    		if (wakeLock != null && wakeLock.isHeld())
		        	wakeLock.release();
		        if (wifiLock != null && wifiLock.isHeld())
		        	wifiLock.release();
		        break;
		    	
	    	case 3:
	    		WifiManager wifiManager = (WifiManager)(this.getSystemService(Context.WIFI_SERVICE));
				boolean wifiEnabled = wifiManager.isWifiEnabled();
			
				if (wifiEnabled)
				{
					wifiManager.setWifiEnabled(false);
				}
					
				//Wait 3 seconds before releasing the locks
				int sleepMSec = 3000;
				try
				{
					Thread.sleep(sleepMSec);
				}
				catch (InterruptedException ie)
				{
					Log.e("AdvancedWifiLock", "Sleep failed", ie);
				}
					
				if (wakeLock != null && wakeLock.isHeld())
		        	wakeLock.release();
		        if (wifiLock != null && wifiLock.isHeld())
		        	wifiLock.release();
		        break;
	    }
        
        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which the branch above handles.
        return START_STICKY;
	}
}
