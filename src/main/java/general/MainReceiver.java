/*
 * Routes timer alarms and system broadcasts to the app's singletons. Intents carrying a Type extra
 * are alarm callbacks; each maps to one call on SyncAgent, LocationService, SerialPortService,
 * ECMService or the Registry, and the call is skipped when that singleton is null. Intents without
 * a Type are platform actions: connectivity changes start or pause synchronization, power and boot
 * events feed ignition, charging and start-up, provider changes start or stop GPS tracking, and
 * manual clock changes trigger a date check. Each platform-action intent handled without an
 * exception is then re-sent as eventsBroacast carrying the original action.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import android_serialport_api.SerialPortService;

import ecm.ECMService;

import exceptions.ExceptionManager;

import gps.LocationService;
import gps.enumGPSEvent;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import synchronization.SyncAgent;
import synchronization.beSyncInfo;

public class MainReceiver extends BroadcastReceiver {

	/**
	 * Action of the intent re-sent after each platform broadcast. Listeners get an Action extra
	 * and, when the connection state changed, a Connected boolean.
	 */
	public static String eventsBroacast	= "tso.mainreceiver.generatedevent";
	
	@Override
	public void onReceive(Context ConText, Intent Itn) {
		SyncAgent SynAg;
		LocationService LSInstance;
		Intent EventIntent;
		String Action = "";
		String Type = "";
		boolean isConnected;
		boolean auto;
		final boolean IGNITION;
		try {
			// The Type extra decides the path: present means an app alarm, absent means a platform
			// action read from getAction.
			if (Itn.getExtras() != null && !Itn.getExtras().isEmpty() && Itn.getExtras().containsKey("Type")) {
				
				Type = Itn.getExtras().getString("Type");
				// Each Type maps to a single call, and an unknown Type does nothing.
				if (Type.equals("SYNC_TIMER")) {
					SynAg = SyncAgent.GetInstance();
					if (SynAg != null) {
						SynAg.SyncNowInThread();
					}
				} 
				else {
					if (Type.equals("SYNCUDP_TIMER")) {
						SynAg = SyncAgent.GetInstance();
						if (SynAg != null) {
							SynAg.SyncUDPInThread();
						}
					} 
					else {
						if (Type.equals("SYNCBINARIES_TIMER")) {
							SynAg = SyncAgent.GetInstance();
							if (SynAg != null) {
								SynAg.SyncBinariesInThread();
							}
						}
						else {
							if (Type.equals("SYNC_STOPSERVICE")) {
								SynAg = SyncAgent.GetInstance();
								if (SynAg != null) {
									// SleepMode defaults to false when the extra is missing.
									SynAg.StopService(0, Itn.getExtras().getBoolean("SleepMode"));
								}
							}
							else {
								if (Type.equals("GPS_WAKEUP")) {
									// Unlike the other GPS types, this one does not require a
									// LocationService instance.
									Registry.GetInstance().StartGPSService();
								}
								else if (Type.equals("IDLING")) {
									LSInstance = LocationService.GetInstance();
									if (LSInstance != null) {
										LSInstance.CheckIdling();
									}
								}
								else if (Type.equals("TRAVELSTOP")) {
									LSInstance = LocationService.GetInstance();
									if (LSInstance != null) {
										LSInstance.CheckTravelStop();
									}
								}
								else if (Type.equals("HEARTBEAT")) {
									LSInstance = LocationService.GetInstance();
									if (LSInstance != null) {
										LSInstance.CheckPeriodic();
									}
								}
								else if (Type.equals("GPS_TIMEOUT")) {
									LSInstance = LocationService.GetInstance();
									if (LSInstance != null) {
										LSInstance.stopGPS();
									}
								}
								else if (Type.equals("POIs_MONITORING")) {
									LSInstance = LocationService.GetInstance();
									if (LSInstance != null) {
										LSInstance.CheckPOIs();
									}
								}
								else if (Type.equals("SERIAL_COMMAND_ACK")) {
									// Passes the SerialKey extra, which is null if absent, to the
									// acknowledgement check.
									String Key = Itn.getExtras().getString("SerialKey");
									SerialPortService spInstance = SerialPortService.GetInstance();
									if (spInstance != null) {
										spInstance.CheckACK(Key);
									}
								}
			                    else if (Type.equals("ECM_LOG_DEBUG")) {
			                        ECMService ecmInstance = ECMService.GetInstance();
			                        if (ecmInstance != null) {
			                            ecmInstance.EndLogDebug();
			                        }
			                    }
                                else if (Type.equals("ECM_COMM_RECONNECT")){
                                    ECMService ecmInstance = ECMService.GetInstance();
                                    if (ecmInstance != null) {
                                        ecmInstance.ConnectToDevice();
                                    }
                                }
                                else if (Type.equals("ECM_COMM_RECONNECTTIMEOUT")){
                                    ECMService ecmInstance = ECMService.GetInstance();
                                    if (ecmInstance != null) {
                                        ecmInstance.onConnectionTimeOut();
                                    }
                                }
                                else if (Type.equals("ECM_PROTOCOL_WRITECOMMAND")){
                                    ECMService ecmInstance = ECMService.GetInstance();
                                    if (ecmInstance != null) {
                                        ecmInstance.WriteCommand();
                                    }
                                }
			                    else if (Type.equals("ECM_CHECK_IGNITION")){
			                        ECMService ecmInstance = ECMService.GetInstance();
			                        if (ecmInstance != null) {
			                            // Reaches into the running service's reader info to
			                            // request an ignition check.
			                            ecmInstance.readerInfo.ECMProcessor.setIgnitionCheck();
			                        }
			                    }
							}
						}
					}
				}
			}
			else {
			
				Action = Itn.getAction();
				// The outgoing event is built before the branches, so every action, even an
				// unrecognized one, is re-sent with its action name.
				EventIntent = new Intent(MainReceiver.eventsBroacast);
				EventIntent.putExtra("Action", Action);

				// Wi-Fi state changes and general connectivity changes both go through the same
				// comparison with SyncAgent.
				if ((Action.equals("android.net.wifi.STATE_CHANGE")) || (Action.equals("android.net.conn.CONNECTIVITY_CHANGE"))) {
					if (Action.equals("android.net.wifi.STATE_CHANGE")) {
						NetworkInfo netInfo = Itn.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
						// For Wi-Fi changes, whether the Wi-Fi network is connected is also stored
						// under the Registry attribute WiFiEnabled.
						Registry.GetInstance().SetAttribute("WiFiEnabled", netInfo.isConnected());
					}
					SynAg = SyncAgent.GetInstance();
					if (SynAg != null) {
						// Acts only on a change: the value cached before the call to Connected()
						// is compared with its result. Repeated broadcasts with the same state
						// therefore add no Connected extra and start or pause nothing.
						isConnected = SynAg.isConnected;
						
						if (SynAg.Connected() != isConnected) {
							if (SynAg.isConnected) {
								LogPublisher.Publish("Connection has been detected (MainReceiver)");
								// The sync service restarts only if its status was STARTED or
								// PAUSED, so regaining the network does not start a sync that was
								// never started.
								if ((SynAg.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED) || (SynAg.SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED)) {
									SynAg.StartService(false);
								}
								EventIntent.putExtra("Connected", true);							
							}
							else {	
								LogPublisher.Publish("Device has been disconnected (Registry)");
								EventIntent.putExtra("Connected", false);
								// Disconnection pauses the sync service rather than stopping it.
								SynAg.PauseService();
							}
						}
					}
				}
				else if (Action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
					LSInstance = LocationService.GetInstance();
					if (LSInstance != null) {
						// On devices from one specific manufacturer, a power change is read as
						// ignition: the hardware ignition input equal to 1 means on. On other
						// devices it is reported as a charging change.
						if (Build.MANUFACTURER.equals("Mitavik")) {
							IGNITION = (MitavikHardware.getInstance().GetInputState(MitavikHardware.TYPE_IGNITION) == 1);
							LSInstance.onIgnitionChanged(IGNITION);
						}
						else {
							Registry.GetInstance().SetAttribute("IsCharging", true);
							LSInstance.onBatteryChanged(true);	
						}
					}
				}
				else if (Action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
					LSInstance = LocationService.GetInstance();
					if (LSInstance != null) {
						// The charging flag is cleared on every device before the manufacturer
						// check, whereas on power connect it is set only on the non-ignition path.
						Registry.GetInstance().SetAttribute("IsCharging", false);
						if (Build.MANUFACTURER.equals("Mitavik")) {
							IGNITION = (MitavikHardware.getInstance().GetInputState(MitavikHardware.TYPE_IGNITION) == 1);
							LSInstance.onIgnitionChanged(IGNITION);
						}
						else {
							LSInstance.onBatteryChanged(false);
						}
					}
				}
				else if (Action.equals("android.intent.action.BOOT_COMPLETED") || Action.equals("android.intent.action.QUICKBOOT_POWERON") || Action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
					Registry R = Registry.GetInstance();
					if (R != null) {
						LogPublisher.Publish("Action received: " + Action);
						LocationService.Temp_GpsEvent = enumGPSEvent.BOOT_COMPLETED;
						R.InitializeApp(R.getApplicationContext());
						if (R.coreAppInfo != null) {
							if (R.coreAppInfo.StartOnBoot()) {
								Intent in = new Intent();
								in.setClassName(R.getApplicationContext().getPackageName(), R.coreAppInfo.GetStartOnBootClass());
								// NEW_TASK is required because the activity is started from a
								// non-activity context.
								in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								R.startActivity(in);
							}
						}
					}
				}
				else if (Action.equals("android.location.PROVIDERS_CHANGED")) {
					LocationService LsService = LocationService.GetInstance();
					if (LsService != null) {
						Registry R = Registry.GetInstance();
						
						// When the provider becomes available and tracking is on, GPS_PROV_ENABLED
						// is generated only if tracking was not already running, and then GPS is
						// started. When the provider becomes unavailable while tracking runs,
						// GPS_PROV_DISABLED is generated and GPS and the accelerometer stop.
						// Either way, ValidateLocationService runs if the core app info requires
						// the location service on.
						if (LocationService.IsGPSAvailabled()) {
							if (LocationService.Settings.TrackingOn) {
								if (!LsService.TRACKING_RUNNING) {
									LsService.GenerateEvent(enumGPSEvent.GPS_PROV_ENABLED, LsService.CurrentPOI);
								}
								R.StartGPSService();
								if (R.coreAppInfo != null) {
									if (R.coreAppInfo != null) {
										if (R.coreAppInfo.LocationServiceMustBeOn()) {
								           	if (LsService != null) {
								           		LsService.ValidateLocationService();
								           	}
										}
									}
								}
							}
						}
						else {
							if (LsService.TRACKING_RUNNING) {
								LsService.GenerateEvent(enumGPSEvent.GPS_PROV_DISABLED, LsService.CurrentPOI);
								LsService.stopGPS();
								LsService.stopAccelerometer();
								if (R.coreAppInfo != null) {
									if (R.coreAppInfo != null) {
										if (R.coreAppInfo.LocationServiceMustBeOn()) {
								           	if (LsService != null) {
								           		LsService.ValidateLocationService();
								           	}
										}
									}
								}
							}	
						}
					}
				}
				else if (Action.equals("android.intent.action.TIME_SET") || Action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                	auto = true;	
                	// Below API 17 the global AUTO_TIME setting is not read and auto stays true,
                	// so no check runs there. Otherwise, a time or time zone change made with
                	// automatic time off triggers CheckDateTime.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                		auto = (Settings.Global.getInt(ConText.getContentResolver(), Settings.Global.AUTO_TIME) != 0);    
                	}
					
               		if (!auto) {
	                	LocationService inst = LocationService.GetInstance();
		            	if (inst != null) {
		            		inst.CheckDateTime();
		            	}
               		} 
				}
				// Sent through the Registry for every action in this branch, including
				// unrecognized ones.
				Registry.GetInstance().sendBroadcast(EventIntent);
			}
		}
		catch (Exception ex) {
			// Logs both Action and Type; on each path one of them is still the empty string it
			// started as.
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onReceive, action: " + Action + ", type: " + Type);
		}
	}
}
