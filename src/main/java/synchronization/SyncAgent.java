/*
 * Runs three repeating background jobs (data sync, tracking sent by UDP, and binaries), each
 * driven by a one-shot AlarmManager alarm that broadcasts an intent with a Type extra to
 * MainReceiver. Each job has its own status field and PendingIntent. A run cancels its alarm,
 * marks itself EXECUTING and does the work. In finally it restores the saved status and sets the
 * alarm again only if that status is STARTED, so a stop during a run ends the loop. onStartCommand
 * refreshes connectivity, records SyncStarted in the Registry and calls StartService, which starts
 * jobs only when the LoggedIn preference key exists. Data sync uploads pending objects, downloads
 * pages through DataProcessor and broadcasts the result.
 */
package synchronization;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import exceptions.ExceptionManager;

import general.ICoreSync;
import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.util.ArrayList;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Utilities;
import utilities.enumRequestCode;

public class SyncAgent extends Service
{
		
	/**
	 * Receives progress from SyncProgress. Each SyncNow that reaches a connection error, a full
	 * run or an exception dismisses it and sets it to null, so a caller must register it again for
	 * every run it wants to watch.
	 */
	public SyncProgressCallback syncProgressCallback;
	
	public static final String BROADCAST_ACTION_DOWNLOAD_BINARIES = "tso.download.binaries";	
	
	/**
	 * Created lazily and shared by StartTimer_SyncBinaries and SyncBinaries; the upload, UDP and
	 * maintenance steps each create their own brSync instead.
	 */
	private brSync obSync = null;

	//The frequency of the Sync Process in miliseconds
	public static int Frequency_Sync = 180000;   //3 minutes
	
	/**
	 * Data job status: STOPED, PAUSED, STARTED or EXECUTING. DownloadInformation re-reads it
	 * between pages, so changing it away from EXECUTING stops paging.
	 */
	public beSyncInfo.enumSyncStatus SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPED;
	private beSyncInfo.enumSyncStatus SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STOPED;
	/**
	 * Copied from SYNCSTATUS when the data job starts and when it stops outside sleep mode, so it
	 * follows the data job except when paused on its own.
	 */
	private beSyncInfo.enumSyncStatus SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.STOPED;
	
	/**
	 * Null if the constructor failed before this line; DownloadAppInfo and DownloadInformation
	 * call through it.
	 */
	private MobileSync obMobileSync = null;
	
	/**
	 * Empty until the device has logged in; each sync method fills it from Registry.GetDeviceID
	 * before running and skips the work while it stays empty.
	 */
	public String DeviceID = "";
	public int UserID = -1;
	public int ApplicationID = -1;
	/**
	 * A null PendingIntent means this agent has no alarm pending for that job; every cancel also
	 * sets the field to null so later checks stay accurate.
	 */
	private PendingIntent pi_StopService;
	private PendingIntent pi_Sync;
	private PendingIntent pi_SyncUDP;
	private PendingIntent pi_SyncBinaries;	
	/**
	 * Overwritten in onCreate from the pref_freqSyncUDP setting; zero or less means
	 * StartTimer_SyncUDP sets no alarm.
	 */
	public int Frequency_SyncUDP = 120000;
	
	public int TotalMessagesSent = 0;
	public int TotalMessagesFailed = 0;
	
	public int TotalUDPMessagesSent = 0;
	public int TotalUDPMessagesFailed = 0;
	
	public int SyncFails = 0;
	public int SyncUDPFails = 0;   
	
	protected int iNotificationProgressID  = 100;
		
	protected PendingIntent mPendingIntent;
	NotificationCompat.Builder mBuilder = null;
	NotificationCompat.Builder mBuilderRegular = null;	
	/**
	 * Set in onCreate, so GetInstance returns null until the service has been created.
	 */
	private static SyncAgent syncAgent;
		
	/**
	 * Starts at 0, so the first normal data sync after creation runs Maintenance; after that it
	 * runs at most once per 600000 ms (10 minutes).
	 */
	private long lastMaintenance = 0;
	private long maintenanceFrequency = 600000;
	/**
	 * Updated only when the app info fetch returns OK, so a failed fetch is retried on the next
	 * sync instead of waiting the full 3600000 ms (one hour).
	 */
	private long lastSyncTime_AppInfo = 0;
	private long appInfoFrequency = 3600000;
	/**
	 * True after a wake-from-sleep run has armed the 5-second first alarm. While it is true and
	 * that alarm is pending, StartTimer_Sync returns without replacing it.
	 */
	private boolean InitialSync = false;
	
	/**
	 * Created once in onCreate and reused. putExtras merges into the same intent, so each
	 * broadcast carries the latest SyncResult under JSONParams.
	 */
	private Intent broadcastIntent;
	/**
	 * Starts true and changes only in Connected, which also stamps connectionStatusChangedOn and
	 * broadcasts BROADCAST_ACTION_CONNECTION on each change.
	 */
	public boolean isConnected = true;
	public long connectionStatusChangedOn = System.currentTimeMillis();
	
	/**
	 * Stamped in the finally of every binaries run that passes the status check, including failed
	 * runs and runs skipped for an empty DeviceID.
	 */
	public long lastSyncTime_Binaries = 0;
	
	/*Sync Result */
    public static final String BROADCAST_ACTION_SYNC_FINISH = "tso.sync.finish";
    
	/*Connection status changed */
    public static final String BROADCAST_ACTION_CONNECTION = "tso.sync.syncevent"; 
      
    /**
     * Reads the identifiers from the Registry singleton. On any exception the failure is published
     * and the remaining fields keep their defaults (empty DeviceID, -1 ids), with obMobileSync
     * possibly left null.
     */
    public SyncAgent() 
	{
		try
		{			
			Registry oRegistry = Registry.GetInstance();
			DeviceID = oRegistry.GetAttributeAsString("DeviceID");
			UserID = oRegistry.GetAttributeAsInt("UserID");
			ApplicationID = oRegistry.GetAttributeAsInt("ApplicationID");		
			obMobileSync = new MobileSync();			
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncAgent");
		}
	}	
    
	public static SyncAgent GetInstance()
	{		
		return syncAgent;
	}	
	
	/**
	 * Returns null, so clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/**
	 * Stores this instance for GetInstance and loads both intervals. The preferences hold them as
	 * strings, so a non-numeric value throws, is published, and skips the rest of the block,
	 * including creation of broadcastIntent. Example: pref_freqSync "60000" makes the data alarm
	 * fire one minute after each run.
	 */
	@Override
	public void onCreate() 
	{
		try
		{
			super.onCreate();
			syncAgent = this;
			SharedPreferences oSettings = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
			Frequency_Sync = Integer.valueOf(oSettings.getString("pref_freqSync", String.valueOf(Frequency_Sync)));
			Frequency_SyncUDP = Integer.valueOf(oSettings.getString("pref_freqSyncUDP", String.valueOf(Frequency_SyncUDP)));
			broadcastIntent = new Intent(BROADCAST_ACTION_SYNC_FINISH);
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate");
		}
	}	

	/**
	 * Connected runs first so any job started below sees the current network state. A missing
	 * SyncStarted extra records false, so only the UDP job can start. START_REDELIVER_INTENT makes
	 * the system restart the service with the last intent if it is killed, so SyncStarted is
	 * recorded again.
	 */
	@Override
	public int onStartCommand(final Intent pTheIntent, int flags, int startId) 
	{		
		try
		{	
			Connected();
			
			Bundle oBundle = pTheIntent.getExtras();
			boolean boSyncStarted = false;
			if (oBundle != null && !oBundle.isEmpty())
			{
				if (oBundle.containsKey("SyncStarted"))
				{
					boSyncStarted = oBundle.getBoolean("SyncStarted");
				}
			}
			
			Registry.GetInstance().SetAttribute("SyncStarted", boSyncStarted);
			StartService(true);		
		}
		catch (Exception e)
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onStartCommand");
		}
		
		return START_REDELIVER_INTENT;	    
	}
	
	/**
	 * Starts jobs only when the LoggedIn key exists, whatever its value, and the data job is
	 * STOPED or PAUSED. Otherwise, including while the data job is STARTED or EXECUTING, it only
	 * cancels a pending delayed stop, so a start request still overrides an earlier StopService
	 * call.
	 */
	public void StartService(boolean pStartServices)
	{		
		try
		{			
			SharedPreferences oSettings = PreferenceManager.getDefaultSharedPreferences(this);
			
			if (oSettings.contains("LoggedIn") 
					&& (SYNCSTATUS == beSyncInfo.enumSyncStatus.STOPED || SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED))
			{			
				boolean boSyncStarted = Registry.GetInstance().GetAttributeAsBoolean("SyncStarted");
				if (boSyncStarted)
				{
					// Binaries status is set before the immediate binaries run so SyncBinaries
					// passes its status check; the data run starts at once on its own thread
					// instead of waiting for the first alarm.
					this.SYNCSTATUS = beSyncInfo.enumSyncStatus.STARTED;
					this.SYNCSTATUS_BINARIES = SYNCSTATUS;
					StartService_Data();							
					SyncAgent.GetInstance().SyncNowInThread();
					SyncAgent.GetInstance().SyncBinariesInThread();	
				}
				
				//If the tracking should be recorded, then start the Sync UDP				
				if (LocationService.Settings.TrackingSave)
				{
					this.SYNCSTATUS_UDP = SYNCSTATUS;
					StartService_UDP();
				}
			}
			else
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);			
				//Cancel pending StopService
				if (this.pi_StopService != null)
				{
					oAlarm.cancel(pi_StopService);
					this.pi_StopService = null;
				}
			}
		} 
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartService");
		}
	}
	
	/**
	 * Stops right away outside sleep mode: both statuses become STOPED and the data and binaries
	 * alarms are cancelled. The UDP alarm is cancelled only under the logout condition in
	 * StopService.
	 */
	@Override
	public void onDestroy() 
	{
		try
		{
			super.onDestroy();
			StopService(0, false);
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onDestroy");
		}
	}
	
	/**
	 * Does nothing when no callback is registered; errors from the callback are published, not
	 * rethrown.
	 */
	public void SyncProgress(int siProgress, int siTotal)
	{
		try
		{						
			if (syncProgressCallback != null)
			{
				syncProgressCallback.sendProgress(siProgress, siTotal);
			}
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncNotification");
		}
	}
	
	public void ClearProgress()
	{
		// NotificationManager.cancel does nothing when no notification with this id is showing, so
		// this is safe to call after every download.
		try
		{		
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNM = (NotificationManager) getSystemService(ns);			
			mNM.cancel(101);			
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ClearProgress");
		}
	}	
	
	/**
	 * Cancels any scheduled stop first so it cannot end the job being started. It then arms both
	 * the data and binaries alarms, each from Frequency_Sync.
	 */
	public void StartService_Data()
	{		
		try
		{				
			//Cancel pending StopService
			if (this.pi_StopService != null)
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				oAlarm.cancel(pi_StopService);
				this.pi_StopService = null;
			}

			this.SYNCSTATUS = beSyncInfo.enumSyncStatus.STARTED;			
						
			StartTimer_Sync();
			
			StartTimer_SyncBinaries();		
		} 
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartService_Data");
		}			
	}	
	
	public void StartService_UDP()
	{		
		try
		{
			//Cancel pending StopService
			if (this.pi_StopService != null)
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				oAlarm.cancel(pi_StopService);
				this.pi_StopService = null;
			}

			this.SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STARTED;			
			StartTimer_SyncUDP();
		} 
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartService_UDP");
		}			
	}
	
	/**
	 * siWhen > 0 defers the stop. It replaces any earlier scheduled stop with a SYNC_STOPSERVICE
	 * broadcast siWhen ms from now; for example, 30000 stops 30 seconds later with the given
	 * SleepMode. siWhen <= 0 stops now.
	 */
	public void StopService(int siWhen, boolean pboSleepMode)
	{
		try
		{
			if (siWhen > 0)
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				//Cancel pending StopService
				if (this.pi_StopService != null)
				{
					oAlarm.cancel(pi_StopService);
					pi_StopService = null;
				}
				
				Intent oIntent = new Intent(this, MainReceiver.class);
				oIntent.putExtra("Type", "SYNC_STOPSERVICE");
				oIntent.putExtra("SleepMode", pboSleepMode);						
				// Each timer has its own request code, so their PendingIntents do not replace each
				// other; FLAG_UPDATE_CURRENT so that each stop carries its own SleepMode.
				pi_StopService = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_STOPSERVICE.getValue(), oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				oAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + siWhen, pi_StopService);					
			}
			else
			{
				// Sleep mode keeps the statuses and only cancels alarms. Outside sleep mode,
				// setting STOPED while a run is EXECUTING makes that run's finally skip restoring
				// and re-arming, so the loop ends after it.
				if (!pboSleepMode)
				{
					this.SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPED;
					this.SYNCSTATUS_BINARIES = SYNCSTATUS;
				}
				
				StopTimer_Sync();
				StopTimer_SyncBinaries();
						
				SharedPreferences oSettings = PreferenceManager.getDefaultSharedPreferences(this);
								
				// The UDP job keeps running after a stop unless the user is logged out (key
				// missing or false) and TrackingOnLogout is off.
				if ((!oSettings.contains("LoggedIn") || !oSettings.getBoolean("LoggedIn", false)) && !LocationService.Settings.TrackingOnLogout)
				{					
					if (!pboSleepMode)
					{
						this.SYNCSTATUS_UDP = SYNCSTATUS;
					}
					StopTimer_SyncUDP();
				}			
			}
		} 
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StopService_Data");
		}			
	}	
	
	/**
	 * Arms the data alarm 5 seconds from now whatever Frequency_Sync is. It uses the same
	 * SYNC_TIMER request code, so it replaces the regular alarm. Exceptions are dropped silently.
	 */
	public void StartFirstTimer_Sync()
	{
		try
		{				
			AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			//Cancel pending sync
			if (this.pi_Sync != null)
			{
				oAlarm.cancel(pi_Sync);
				this.pi_Sync = null;
			}

			int siMilis = 5000;
							
			Intent oIntent = new Intent(this, MainReceiver.class);
			oIntent.putExtra("Type", "SYNC_TIMER");
			pi_Sync = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_TIMER.getValue(), oIntent, 0);
			oAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + siMilis, pi_Sync);
		} 
		catch (Exception e) 
		{			
		}
	}
	
	/**
	 * The early return keeps a pending 5-second first alarm from being pushed out to
	 * Frequency_Sync by StartService_Data or the offline re-arm. Frequency_Sync <= 0 cancels the
	 * alarm and sets none, ending the loop until it is started again. With the default 180000, the
	 * alarm fires three minutes from now and RTC_WAKEUP wakes the device for it.
	 */
	public void StartTimer_Sync()
	{
		try
		{
			if (InitialSync && pi_Sync != null)
			{
				return;
			}
		
			int siMilis = Frequency_Sync;
		
			AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			//Cancel pending sync
			if (this.pi_Sync != null)
			{
				oAlarm.cancel(pi_Sync);
				this.pi_Sync = null;
			}
						
			if (siMilis > 0)
			{							
				Intent oIntent = new Intent(this, MainReceiver.class);
				oIntent.putExtra("Type", "SYNC_TIMER");
				pi_Sync = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_TIMER.getValue(), oIntent, 0);
				oAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + siMilis, pi_Sync);
			}		
		} 
		catch (Exception e) 
		{			
		}
	}		
	
	private void StopTimer_Sync()
	{
		try
		{
			if (this.pi_Sync != null)
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				oAlarm.cancel(pi_Sync);
				this.pi_Sync = null;
			}		
		} 
		catch (Exception e) 
		{			
		}
	}		
	
	/**
	 * Same pattern as StartTimer_Sync, but with Frequency_SyncUDP, Type SYNCUDP_TIMER and the
	 * SYNC_UDP request code. It has no first-alarm guard.
	 */
	public void StartTimer_SyncUDP()
	{
		try
		{			
			int siMilis = Frequency_SyncUDP; 
			
			AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			//Cancel pending sync
			if (this.pi_SyncUDP != null)
			{
				oAlarm.cancel(pi_SyncUDP);
				this.pi_SyncUDP = null;
			}

			if (siMilis > 0)
			{											
				Intent oIntent = new Intent(this, MainReceiver.class);
				oIntent.putExtra("Type", "SYNCUDP_TIMER");
				pi_SyncUDP = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_UDP.getValue(), oIntent, 0);
				oAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + siMilis, pi_SyncUDP);							
			}		
		} 
		catch (Exception e) 
		{			
		}
	}		
	
	
	/**
	 * Binaries share the data interval Frequency_Sync, but the delay depends on the count returned
	 * by BinariesPending. For example, 2 pending binaries fire after 5000 ms, while 0 pending
	 * fires after 180000 ms with the default interval.
	 */
	public void StartTimer_SyncBinaries()
	{
		try
		{			
			int siMilis = Frequency_Sync;
			
			AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			//Cancel pending sync
			if (this.pi_SyncBinaries != null)
			{
				oAlarm.cancel(pi_SyncBinaries);
				this.pi_SyncBinaries = null;
			}
			
			int siBinariesPending = 0;
			
			if (siMilis > 0)
			{											
				Intent oIntent = new Intent(this, MainReceiver.class);
				oIntent.putExtra("Type", "SYNCBINARIES_TIMER");
									
				pi_SyncBinaries = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_BINARIES.getValue(), oIntent, 0);
				if (this.obSync == null)
				{
					obSync = new brSync();
				}
				siBinariesPending = obSync.BinariesPending();
				//Pending binaries are retried after 5 seconds
				oAlarm.set(AlarmManager.RTC_WAKEUP, (siBinariesPending > 0 ? System.currentTimeMillis() + 5000 : System.currentTimeMillis() + siMilis), pi_SyncBinaries);							
			}		
		} 
		catch (Exception e) 
		{			
		}
	}		
	
	
	private void StopTimer_SyncUDP()
	{
		try
		{
			if (this.pi_SyncUDP != null)
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				oAlarm.cancel(pi_SyncUDP);
				pi_SyncUDP = null;
			}		
		} 
		catch (Exception e) 
		{			
		}
	}	

	
	private void StopTimer_SyncBinaries()
	{
		try
		{
			if (this.pi_SyncBinaries != null)
			{
				AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				oAlarm.cancel(pi_SyncBinaries);
				pi_SyncBinaries = null;
			}		
		} 
		catch (Exception e) 
		{			
		}
	}	
	
	
	/**
	 * Returns the result and, outside the EXECUTING and idle cases, also broadcasts it as
	 * BROADCAST_ACTION_SYNC_FINISH with JSONParams holding {"SyncResult": value}. The cases are:
	 * offline gives CONNECTIONERROR; STARTED or a wake request runs the sync; EXECUTING gives
	 * PROCESSISRUNNING; anything else gives UNDEFINED without a broadcast.
	 */
	public beSyncResult SyncNow(boolean pwakeFromSleep)
	{
		beSyncResult oResult = new beSyncResult();		
		
		try
		{			
			//If the device doesn't have internet connection, we can't do anything
			if (!this.isConnected)
			{				
				oResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;					
				
				// The one-shot alarm is set again, so the loop goes on when the network is back
				if (SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED)
				{
					StartTimer_Sync();
				}
				
				//Add the Result to a Bundle
	            Bundle resultData = new Bundle();
	            JSONObject oData = new JSONObject();
	            oData.put("SyncResult", oResult.Result.getValue());
	            resultData.putString("JSONParams", oData.toString());
	            
	            //Send broadcast
	            this.broadcastIntent.putExtras(resultData);
	            sendBroadcast(this.broadcastIntent);
	            
	            if (this.syncProgressCallback != null) {
	            	this.syncProgressCallback.dismiss();
	            	this.syncProgressCallback = null;
				}
			}

			//If the Application or App are stoped, there is no need to process
			else if ((SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED || pwakeFromSleep))		
	    	{		            	
				StopTimer_Sync();
				LogPublisher.Publish("Sync Now running ...");
		    	// Saves the pre-run status so finally can restore it. For example, STARTED goes to
		    	// EXECUTING during the run and back to STARTED, and then the alarm is re-armed.
		    	beSyncInfo.enumSyncStatus obSyncStatus = this.SYNCSTATUS;	    		
		    		
				try
		    	{		    			    	
					this.SYNCSTATUS = beSyncInfo.enumSyncStatus.EXECUTING;
		    		
		    		// If DeviceID is still empty after the lookup, nothing is synced and the
		    		// result keeps the value a new beSyncResult holds.
		    		if (this.DeviceID.equals(""))
		    		{
		    			//The device still didn't login. Let's get the deviceID from the Setup
		    			this.DeviceID = Registry.GetInstance().GetDeviceID();
		    		}
		    		
		    		if (!this.DeviceID.equals(""))
		    		{			    				
		    			long liCurrentTime = System.currentTimeMillis();
		    			
		    			//Refresh the application info once its interval has passed
		    			if (liCurrentTime - lastSyncTime_AppInfo >= appInfoFrequency)
		    			{
		    				DownloadAppInfo();
		    			}
		    		
		    			// A wake run only downloads; it skips upload and maintenance.
		    			if (pwakeFromSleep)
		    			{
		    				oResult = DownloadInformation(pwakeFromSleep);
		    			}
		    			else
		    			{
		    				// UploadDataToServer swallows its own errors, so a failed upload still
		    				// lets the download run.
		    				UploadDataToServer();
		    				
		    				oResult = DownloadInformation(pwakeFromSleep);
		    				
		    				//At the end we clean up the sync cache
		    				if (System.currentTimeMillis() - lastMaintenance >= maintenanceFrequency)
			    			{
		    					Maintenance();
			    			}
		    			}
		    		}				        	
		    	}
		    	catch (Exception e) 
		    	{	
		    		// The finally still restores the status and re-arms the alarm, so one failed
		    		// run does not end the loop.
		    		oResult.Result = beSyncResult.enumSyncResult.FAILED;
		    	}
		    	finally
		    	{					
		    		// Does nothing if a stop changed the status during the run. A wake run arms
		    		// the 5-second first alarm whatever status was restored, and a normal run
		    		// re-arms only from STARTED, clearing InitialSync so the regular interval can
		    		// replace the alarm.
		    		if (this.SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING)
		    		{
		    			this.SYNCSTATUS = obSyncStatus;
		    			
		    			if (pwakeFromSleep)
		    			{  
		    				InitialSync = true;
		    				//Initial sync: the next run is scheduled after 5 seconds
		    				StartFirstTimer_Sync();
		    			}
		    			else if (this.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED)
		    			{			
		    				InitialSync = false;
		    				StartTimer_Sync();    //Interval based on Frequency_Sync
		    			}			    				 
		    		}
		    	}
				
				//Add the Result to a Bundle
	            Bundle resultData = new Bundle();
	            JSONObject oData = new JSONObject();
	            oData.put("SyncResult", oResult.Result.getValue());
	            resultData.putString("JSONParams", oData.toString());
	            
	            //Send broadcast
	            this.broadcastIntent.putExtras(resultData);
	            sendBroadcast(this.broadcastIntent);
	            
	            if (this.syncProgressCallback != null) {
	            	this.syncProgressCallback.dismiss();
	            	this.syncProgressCallback = null;
				}
	    	}
			else if (SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING)
			{
				oResult.Result = beSyncResult.enumSyncResult.PROCESSISRUNNING;
			}
			else
			{
				oResult.Result = beSyncResult.enumSyncResult.UNDEFINED;
			}
		}
		catch (Exception e) 
		{			
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncNow");
			
			if (this.syncProgressCallback != null) {
            	this.syncProgressCallback.dismiss();
            	this.syncProgressCallback = null;
			}
		}
		
		return oResult;
	}	

	
	/**
	 * Mirrors the data job's status handling but has no wake path, and a completed send returns
	 * UNDEFINED, the same value as the stopped or paused case. Offline returns CONNECTIONERROR
	 * after re-arming a STARTED job.
	 */
	public beSyncResult.enumSyncResult SyncUDP()
	{
		beSyncResult.enumSyncResult oResult = beSyncResult.enumSyncResult.UNDEFINED;
		
		try
		{			
			//If the device doesn't have internet connection, we can't do anything
			if (!this.isConnected)
			{												
				// The one-shot alarm is set again, so the loop goes on when the network is back
				if (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED)
				{
					StartTimer_SyncUDP();
				}
				return beSyncResult.enumSyncResult.CONNECTIONERROR;
			}
			else if (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED)		
	    	{		            	
				StopTimer_SyncUDP();			
					    		
			    beSyncInfo.enumSyncStatus obSyncStatus = this.SYNCSTATUS_UDP;								           
		    	try
		    	{		    			    	
					this.SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.EXECUTING;
					
					if (this.DeviceID.equals(""))
		    		{
		    			//The device still didn't login. Let's get the deviceID from the Setup
		    			this.DeviceID = Registry.GetInstance().GetDeviceID();
		    		}
		    		
		    		if (!this.DeviceID.equals(""))
		    		{
		    			// A fresh brSync is used for each send, with the ids held by this agent.
		    			new brSync().SendTrackingByUDP(this.DeviceID, this.UserID, null);
		    		}		        	
		    	}
		    	catch (Exception e) 
		    	{	    				
		    		oResult = beSyncResult.enumSyncResult.FAILED;
		    	}
		    	finally
		    	{
		    		if (this.SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.EXECUTING)
		    		{ 
		    			this.SYNCSTATUS_UDP = obSyncStatus;
		    			
		    			if (this.SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED)
		    			{			
		    				StartTimer_SyncUDP();    //Interval based on Frequency_SyncUDP
		    			}
		    		}
		    	}
	    	}
			else
	    	{
	    		// STOPED or PAUSED leave the result at UNDEFINED; only EXECUTING reports
	    		// PROCESSISRUNNING.
	    		if (this.SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.EXECUTING)
		    	{
	    			oResult = beSyncResult.enumSyncResult.PROCESSISRUNNING;
		    	}
	    	}			
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncUDP");
		}
		
		return oResult;
	}		
	
	
	/**
	 * Unlike the other jobs, it also runs when its status is PAUSED. A paused job restores PAUSED
	 * and is not re-armed, so it runs once per call. A run uploads binaries, sends the first
	 * Binaries sync object, then downloads binaries. Offline returns CONNECTIONDISABLED and writes
	 * a log line.
	 */
	public beSyncResult.enumSyncResult SyncBinaries()
	{
		beSyncResult.enumSyncResult oResult = beSyncResult.enumSyncResult.UNDEFINED;
		
		try
		{
			if (isConnected)
			{			
				if (SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED || SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.PAUSED)		
		    	{		    	
					StopTimer_SyncBinaries();    		    		
			    	
			    	beSyncInfo.enumSyncStatus obSyncStatus = this.SYNCSTATUS_BINARIES;
				    			    	
			    	try
			    	{						
						this.SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.EXECUTING;	
						
						if (this.DeviceID.equals(""))
			    		{
			    			//The device still didn't login. Let's get the deviceID from the Setup
			    			this.DeviceID = Registry.GetInstance().GetDeviceID();
			    		}
			    		
			    		if (!this.DeviceID.equals(""))
			    		{
			    			if (this.obSync == null)
			    			{
			    				obSync = new brSync();
			    			}
			    			
			    			obSync.UploadBinaries(DeviceID, UserID);
			    			
			    			// Only the first sync object named Binaries is sent, with the ids read
			    			// fresh from the Registry instead of from this agent's fields.
			    			ArrayList<beSyncObject> oData = obSync.GetSyncObjects("Binaries");
			    			
			    			if (oData != null && oData.size() > 0)
			    			{
			    				Registry oRegistry = Registry.GetInstance();				    			
			    				obSync.SendNewDataToServer(oRegistry.GetApplicationID(), oRegistry.GetDeviceID(), oRegistry.GetAttributeAsInt("UserID"), oData.get(0));				    				
			    			}				    				
			    			obSync.DownloadBinaries();
			    		}        	
			    	}
			    	catch (Exception e) 
			    	{
			    		oResult = beSyncResult.enumSyncResult.FAILED;
			    	}
			    	finally
			    	{
			    		this.lastSyncTime_Binaries = System.currentTimeMillis();
			    		
			    		if (SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.EXECUTING)
				    	{
			    			SYNCSTATUS_BINARIES = obSyncStatus;
			    			
				    		if (SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED)
					    	{			
				    			StartTimer_SyncBinaries();    //Interval based on Frequency_Sync
					    	}
				    	}
			    	}
		    	}
				else if (SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.EXECUTING)
				{
					oResult = beSyncResult.enumSyncResult.PROCESSISRUNNING;
				}
			}
			else
	    	{
				oResult = beSyncResult.enumSyncResult.CONNECTIONDISABLED;
				// The one-shot alarm is set again, so the loop goes on when the network is back
				if (SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED)
				{
					StartTimer_SyncBinaries();
				}
				Utilities.WriteLog("SyncBinaries", "INTERNET CONNECTION DISABLED", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");
	    	}
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncBinaries");
		}
		
		return oResult;
	}	
	
	/**
	 * Sends each upload object in list order and returns at the first CONNECTIONERROR or
	 * CONNECTIONDISABLED, leaving the rest for the next run. Other failed results move on to the
	 * next object. A null list sends nothing, and all exceptions are dropped.
	 */
	private void UploadDataToServer()
	{
		try
		{
			brSync obData = new brSync();
			beSyncResult oResult = null;
			
			ArrayList<beSyncObject> oDataObjects = obData.GetSyncObjectsUpload();
			
			if (oDataObjects != null)
			{
				for (beSyncObject oData : oDataObjects)
				{	
					oResult = obData.SendNewDataToServer(this.ApplicationID, this.DeviceID, this.UserID, oData);
					if (oResult.Result == beSyncResult.enumSyncResult.CONNECTIONERROR || oResult.Result == beSyncResult.enumSyncResult.CONNECTIONDISABLED)
					{
						return;
					}
				}
			}
		}
		catch (Exception e) 
		{	    			
		}
	}	

	/**
	 * Fetches application info; a non-OK result is returned unchanged. On OK, the timestamp is set
	 * before parsing, so a JSON error still yields FAILED but defers the next fetch by an hour.
	 * Only the first element of the returned array is read.
	 */
	public beSyncResult DownloadAppInfo()
	{
		beSyncResult oResult = new beSyncResult();
		
		try
		{						
			JSONArray jData = null;
			
			oResult = obMobileSync.GetAppInfo(ApplicationID, DeviceID, UserID);
			
			if (oResult.Result == beSyncResult.enumSyncResult.OK)
			{			
				lastSyncTime_AppInfo = System.currentTimeMillis();	
				
				jData = new JSONArray(oResult.Data);						
				if (jData.length() > 0)
				{
					JSONObject jInfo = jData.getJSONObject(0);
					
					//Store the server time together with the elapsed realtime it was received at
					if (jInfo.has("ServerDate") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1))
					{
						long liServerUnixTime = jInfo.getLong("ServerDate");
						Registry.GetInstance().SetAttribute("ServerUnixTime", liServerUnixTime);
						long liNanoTime = SystemClock.elapsedRealtimeNanos();
						Registry.GetInstance().SetAttribute("LastSyncDateServerUnixTime", liNanoTime);
					}
					
					if (jInfo.has("VersionCode"))
					{
						//try to see if a VersionCode is available
						Object obInfo = jInfo.get("VersionCode");							
						// JSONObject.get returns JSONObject.NULL for an explicit JSON null, and
						// its string form is "null", so explicit nulls are skipped. VersionName
						// and VersionInstaller are read only when VersionCode exists; if either
						// key is absent, get throws and the result becomes FAILED.
						if (obInfo != null && !String.valueOf(obInfo).equals("null"))
						{
							Registry.GetInstance().SetAttribute("LatestVersionCode", jInfo.getInt("VersionCode"));
						}	
						
						
						//try to see if a VersionName is available
						obInfo = jInfo.get("VersionName");							
						if (obInfo != null && !String.valueOf(obInfo).equals("null"))
						{
							Registry.GetInstance().SetAttribute("LatestVersionName", jInfo.getString("VersionName"));
						}	
						
						//try to see if a VersionInstaller is available
						obInfo = jInfo.get("VersionInstaller");							
						if (obInfo != null && !String.valueOf(obInfo).equals("null"))
						{
							Registry.GetInstance().SetAttribute("LatestVersionInstaller", jInfo.getString("VersionInstaller"));
						}							
					}					
				}					
			}						
		}
		catch (Exception e)
		{
			oResult.Result = beSyncResult.enumSyncResult.FAILED;
		}
		
		return oResult;
	}	
	
	/**
	 * Downloads pages until the server returns an empty one, processing reports none remaining,
	 * processing fails, a fetch is not OK, or the status leaves EXECUTING. Example: page 1 is
	 * processed with Remaining 5, so it is acknowledged and page 2 is fetched; page 2 ends with
	 * Remaining 0, so the loop breaks and the final SendTxACKs acknowledges it.
	 */
	private beSyncResult DownloadInformation(boolean pboInitialSync)
	{
		beSyncResult oResult = new beSyncResult();
		
		try
		{			
			oResult = obMobileSync.GetNewData(ApplicationID, DeviceID, UserID);
			
			if (oResult.Result != beSyncResult.enumSyncResult.OK)
			{
				return oResult;
			}
			
			JSONArray jData = new JSONArray(oResult.Data);
			
			// An empty first page returns the OK result without processing anything, but still
			// reaches ClearProgress.
			boolean boNext = jData.length() > 0;	
			
			if (boNext)
			{
				beSyncInfo oInfo = new beSyncInfo();
				oInfo.DeviceID = DeviceID;
				oInfo.UserID = UserID;
				oInfo.SyncType = beSyncInfo.enumSyncType.JSON;
				oInfo.Obj = jData;
				
				DataProcessor data = new DataProcessor(oInfo);				
											
				while (oResult.Result == beSyncResult.enumSyncResult.OK && boNext)
				{
					boolean boProcess = data.ProcessData();
					
					if (!boProcess)
					{
						oResult.Result = beSyncResult.enumSyncResult.FAILED;
						break;
					}										
					else if (data.Remaining <= 0 || this.SYNCSTATUS != beSyncInfo.enumSyncStatus.EXECUTING)
					{
						break;
					}
					
					data.SendTxACKs();
					
					oResult = obMobileSync.GetNewData(ApplicationID, DeviceID, UserID);
					if (oResult.Result != beSyncResult.enumSyncResult.OK)
					{
						break;
					}
					jData = new JSONArray(oResult.Data);
					data.syncInfo.Obj = jData;
					boNext = jData.length() > 0;
				}
				
				// Acknowledges whatever the last ProcessData call handled, including after a break
				// for failure or for no remaining data.
				data.SendTxACKs();
				
				//Execute custom process after the download is finished
				if (data.jsonSummary != null)									
				{
					AfterDownloadProcess(data.jsonSummary, pboInitialSync);
					data.jsonSummary = null;
				}								
			}
		}
		catch (Exception e) 
		{						
			// This path returns before ClearProgress.
			oResult.Result = beSyncResult.enumSyncResult.FAILED;
			return oResult;
		}				
		
		try
		{
			SyncAgent.GetInstance().ClearProgress();
		}
		catch (Exception e) 
		{						
			oResult.Result = beSyncResult.enumSyncResult.FAILED;
		}
		
		return oResult;
	}
	
	//Runs the after-download handler of each sync object that received data
	private void AfterDownloadProcess(JSONObject pjDownloadData, boolean pboInitialSync)
	{
		// Runs a handler only for tables that appear in the download summary and name a handler
		// class. The module is looked up in the Registry and cast to ICoreSync. Example: summary
		// {"TableA": 12} and an object whose TableName is TableA calls AfterDownload(12,
		// pboInitialSync). A failure in one handler is swallowed so the others still run.
		try
		{
			brSync oData = new brSync();			
			ArrayList<beSyncObject> oDataObjects = oData.GetSyncObjectsWithAfterDownload();
			
			if (oDataObjects != null)
			{
				Registry oRegistry = Registry.GetInstance();
				
				for (beSyncObject oDB : oDataObjects)
				{	
					try
					{
						if (pjDownloadData.has(oDB.TableName) && !oDB.AfterDownload_ClassName.equals(""))
						{
							int siRows = pjDownloadData.getInt(oDB.TableName);
							((ICoreSync) oRegistry.GetModule(oDB.AfterDownload_ClassName)).AfterDownload(siRows, pboInitialSync);
						}
						                        					
					}
					catch (Exception e) 
					{	    			
					}
				}
			}
		}
		catch (Exception e) 
		{	    			
		}
	}
	

	/**
	 * If brSync.Maintenance throws, lastMaintenance is not updated, so maintenance is tried again
	 * on the next normal sync. The saved LastMaintenance preference is written here, while this
	 * class reads only the field, which starts at 0.
	 */
	private void Maintenance()
	{
		try
		{			
			brSync obData = new brSync();	
			
			obData.Maintenance();
			
			//We update the lastMaintenance to remember when was the last time we cleaned up the cache and deleted the sent Txs
			lastMaintenance = System.currentTimeMillis();

			SharedPreferences oSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor oPrefEdit = oSettings.edit();
			oPrefEdit.putLong("LastMaintenance", lastMaintenance);                           
			oPrefEdit.apply();	
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Maintenance");
		}
	}	
	
	/**
	 * Treats the device as online if any listed network is CONNECTED, falling back to the active
	 * network when none is. A broadcast is sent only when the value changes. Exceptions are
	 * dropped and the previous value is returned.
	 */
	public boolean Connected()    
    {    	
    	boolean boConnected = this.isConnected;
    	
		try
    	{		
		    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    
		    boolean boCurrentlyConnected = false;
		    
		    if (connManager != null)
		    {
		    	NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();    
			    if (networkInfo != null)     
				{
			        for (int i = 0; i < networkInfo.length; i++)      
			        {
			        	if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)                 
				        {
				        	// Setting i to the array length ends the loop after the first
				        	// connected network, like a break.
				        	i = networkInfo.length; 
			        		boCurrentlyConnected = true;
				        }
			        }
				}		    
			}
		    
		    
		    if (!boCurrentlyConnected)
		    {
		    	NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();            
	            
	            if (activeNetwork != null && activeNetwork.isConnected())
	            {
	            	boCurrentlyConnected = true;
	            }          
	            else
	            {
	            	boCurrentlyConnected = false;
	            } 
		    }
		    
		    if (boConnected != boCurrentlyConnected)
		    {
		    	this.isConnected = boCurrentlyConnected;
		    	this.connectionStatusChangedOn = System.currentTimeMillis();
		    	sendBroadcast(new Intent(BROADCAST_ACTION_CONNECTION));
		    }
    	}
    	catch (Exception e) 
    	{							
		}
        
        return this.isConnected;
    }    
	
	/**
	 * The thread is neither kept nor joined; the status checks inside SyncNow decide whether it
	 * does any work.
	 */
	public void SyncNowInThread()
	{
		try
		{
			Thread oThread = new Thread()
			{					
				public void run()
				{								
					SyncNow(false);					
				}	
			};
			
			oThread.start(); 							    	
		}
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncNowInThread");
		}
	}
	
	
	public void SyncUDPInThread()
	{
		try
	    {
			Thread oThread = new Thread()
			{
				public void run()
				{
					SyncUDP();
				}
			};
			
			oThread.start(); 
	    }
		catch (Exception e)                         
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncUDPInThread");
		}
	}	
	
	
	public void SyncBinariesInThread()
	{
		try
	    {
			Thread oThread = new Thread()
			{
				public void run()
				{						
					SyncBinaries();
				}
			};

			oThread.start(); 
	    }
		catch (Exception e)                         
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncBinariesThread");
		}
	}	
	
	/**
	 * After the raw data request, a normal data sync runs on the same thread so the rows are
	 * pulled at once. Exceptions from either call are dropped silently.
	 */
	public void ProcessRawDataRequestInThread(final String tableName, final int timeoutRead)
	{
		try
	    {	    	
			Thread oThread = new Thread()
			{
				public void run()
				{						
					try
					{
						new MobileSync().ProcessRawDataRequest(ApplicationID, DeviceID, UserID, tableName, timeoutRead);						
						SyncNow(false);
					}
					catch (Exception e) 
					{
						
					}
				}
			};

			oThread.start(); 
	    }
		catch (Exception e)                         
		{
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessRawDataRequestInThread", false);
		}
	}
	
	/**
	 * Pauses only jobs that are STARTED. A job that is EXECUTING is left alone, and its finally
	 * restores STARTED and re-arms its alarm, so a pause during a run does not take effect.
	 * StartService later restarts the data job from PAUSED.
	 */
	public void PauseService()
	{
		try
		{
			if (this.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED)                 
	        {
				this.SYNCSTATUS = beSyncInfo.enumSyncStatus.PAUSED;
				StopTimer_Sync();				
	        }
			
			if (this.SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED)                 
	        {
				this.SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.PAUSED;     
				StopTimer_SyncUDP();
	        }
			
			if (this.SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED)                 
	        {
				this.SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.PAUSED;     
				StopTimer_SyncBinaries();
	        }			
		}
		catch (Exception e) 
		{			
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "PauseService");
		}
	}
}
