/*
 * Hosts the app's web front end in a WebView and switches between a splash screen, a "no
 * connection" layer and the page through a small status machine. onCreate either shows the
 * permissions explanation or initializes the app through the Registry singleton, and it builds the
 * WebView only once permissions are granted. Resource loads and load errors schedule a delayed
 * CHECKCONNECTIVITY broadcast through AlarmManager. The receiver registered in onResume turns that
 * broadcast, and SyncAgent connection broadcasts, into status changes, reloads or a fresh
 * LoadControls. The page calls back through the "android" JavaScript interface, whose LOADED
 * command marks the page ready and disarms the 30-second timeout.
 */
package general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import exceptions.ExceptionManager;

import gps.LocationService;

import log.LogPublisher;

import org.json.JSONObject;

import synchronization.SyncAgent;

import tracking.solutions.ptlib.R;

public class MainActivity extends Activity {
    
	/**
	 * Action of the delayed connectivity-check broadcast; it must match both the Intent built in
	 * the web client and the filter registered in onResume.
	 */
	public static final String BROADCAST_ACTION_PT = "tso.sync.ptmain";

	private WebView mWebView;
	/**
	 * Layer shown in the CONNECTIVITY_ISSUES state; it holds the retry button.
	 */
	private RelativeLayout notInternetLayer;
	/**
	 * Marker for a scheduled connectivity check: while it is non-null no new alarm is scheduled,
	 * and it goes back to null whenever a broadcast arrives or the activity resumes.
	 */
	private PendingIntent pi_PTMain;
	
	/**
	 * True from the launch of SplashActivity until CloseSplashWindow runs; it blocks a second
	 * splash launch and suppresses checks from onLoadResource while the splash is up.
	 */
	private boolean loading = false;
	/**
	 * Set once the page reports LOADED. It decides whether regained connectivity reloads the page
	 * or reruns LoadControls, and it is cleared when an error description shows the device
	 * offline.
	 */
	private boolean loaded = false;
    /**
     * Armed at each page start and cleared by LOADED; if it is still true 30 seconds after a page
     * start, the status becomes CONNECTIVITY_ISSUES.
     */
    private boolean timeout = true;
	/**
	 * Current UI state; ChangeWebViewStatus ignores a request for the state already held, so
	 * repeated signals don't relaunch the splash or toggle views again.
	 */
	private enumWebViewStatus webViewStatus = enumWebViewStatus.UNDEFINED;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Registry registry = null;
		boolean showDisclosure;
		try {
			
			setContentView(R.layout.activity_main);

			// CloseSplashWindow reads this attribute and casts it to SplashActivity, so removing
			// it means a close request finds nothing until the attribute is set again.
			Registry.GetInstance().RemoveAttribute("SplashWindow");
			
			notInternetLayer = findViewById(R.id.not_network_layout);
			mWebView = findViewById(R.id.webView);
			
			registry = Registry.GetInstance();
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(registry);
			// The flag defaults to false, so on a fresh install the permissions explanation is
			// shown instead of initializing the app.
			showDisclosure = settings.getBoolean("showDisclosure", false); 

			if (savedInstanceState == null) {
				if (!showDisclosure) {
					registry.ShowMessagePermissionsExplanations(this);
				}
				else {
					registry.InitializeApp(this);
				}
			}
			else {
				if (!showDisclosure) {
					registry.ShowMessagePermissionsExplanations(this);
				}
				else {
					registry.InitializeApp(this);
				}
			}

			// Read after the Registry calls above; when it is false the WebView is not set up
			// here, and onRequestPermissionsResult builds it later once permissions are granted.
			if (registry.PERMISSIONS_GRANTED) {
				LoadControls();
			}
			else {
				if (notInternetLayer.getVisibility() == View.VISIBLE) {
					notInternetLayer.setVisibility(View.GONE);
				}
			}

		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}
		finally {
			// In finally so the keyboard stays hidden even when setup throws.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	/**
	 * Records the new status on the calling thread, then applies the view changes on the UI
	 * thread, because callers include the broadcast receiver, the JavaScript bridge (which runs
	 * off the UI thread) and a delayed Handler. Example: two CONNECTIVITY_ISSUES signals in a row
	 * post only one UI update, because the second finds webViewStatus already equal.
	 */
	private void ChangeWebViewStatus(final enumWebViewStatus status) {
		try {
			if (this.webViewStatus != status) {
				this.webViewStatus = status;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							switch (status) {
								// SPLASH_WINDOW hides the no-network layer behind the splash.
								// CONNECTIVITY_ISSUES and OK both close the splash and differ only
								// in whether the layer is shown. UNDEFINED falls to default and
								// changes nothing.
								case SPLASH_WINDOW:
									OpenSplashWindow();
									if (notInternetLayer.getVisibility() == View.VISIBLE)
										notInternetLayer .setVisibility(View.GONE);
									break;
								case CONNECTIVITY_ISSUES:
									if (notInternetLayer.getVisibility() != View.VISIBLE)
										notInternetLayer.setVisibility(View.VISIBLE);
									CloseSplashWindow();
									break;
								case OK:
									if (notInternetLayer.getVisibility() == View.VISIBLE)
										notInternetLayer.setVisibility(View.GONE);
									CloseSplashWindow();
									break;
								default:
									break;
							}
						}
						catch (Exception e) {
							ExceptionManager.Publish(e, getClass().getSimpleName(), "ChangeWebViewStatus.runOnUiThread");
						}
					}
				});
			}
		}
		catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "ChangeWebViewStatus");
		}
	}
	
	/**
	 * Guarded by loading, so a second splash request while one is open does not start another
	 * SplashActivity.
	 */
	private void OpenSplashWindow() {
		
		try {
			if (!loading) {
				loading = true;
				Intent intent = new Intent(MainActivity.this, SplashActivity.class);
				startActivity(intent);
			}
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "OpenSplashWindow");
		}
	}
	
	/**
	 * Looks up the splash instance through the Registry attribute and asks it to close. loading is
	 * cleared in finally so the next OpenSplashWindow can launch again even if the lookup or cast
	 * fails.
	 */
	private void CloseSplashWindow() {

		try {
			Object splash = Registry.GetInstance().GetAttribute("SplashWindow");
			if (splash != null)
				((SplashActivity)splash).closeWindow();
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "CloseSplashWindow");
		}
		finally {
			loading = false;
		}
	}
	
	/**
	 * Builds the start URL as mobile_url?did=<device id>&lan=<language>; for example, device id
	 * 123 with an English locale gives "...?did=123&lan=en". The retry button and the receiver
	 * also call this method, so each call requests the splash state, reloads the page and
	 * reassigns the clients, the bridge and the retry listener.
	 */
	private void LoadControls() {
		
		try {
			ChangeWebViewStatus(enumWebViewStatus.SPLASH_WINDOW);
			
			String mobileUrl = getString(R.string.mobile_url);
			String geolocationPath = getString(R.string.geolocation_db_path);
			String url;
			
			url = mobileUrl + "?did=" + Registry.GetInstance().GetDeviceID();
			url += "&lan=" + getResources().getConfiguration().locale.getLanguage();
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl(url);
			mWebView.setWebViewClient(new ViewMyWebClient());
			mWebView.getSettings().setGeolocationDatabasePath(geolocationPath);
			mWebView.getSettings().setGeolocationEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.getSettings().setUseWideViewPort(true);
			// Exposes WebAppInterface to page scripts as the global object named android.
			mWebView.addJavascriptInterface(new WebAppInterface(this), "android");
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					// Grants geolocation only when the requesting origin's host equals the host of
					// mobile_url, compared ignoring case; the false argument keeps the choice from
					// being retained. An origin on any other host is denied.
					callback.invoke(origin, Uri.parse(getString(R.string.mobile_url)).getHost().equalsIgnoreCase(Uri.parse(origin).getHost()), false);
				}
			});
			
			// Set listeners
			
			Button btnRetry = findViewById(R.id.btn_retry);
			// Retry reruns the whole LoadControls, which also installs this listener again.
			btnRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						LoadControls();
					}
					catch (Exception e) {
						ExceptionManager.Publish(e, getClass().getSimpleName(), "btnRetry.onClick");
					}
				}
			});
		}
		catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadControls");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Registers for both the connectivity-check action and SyncAgent's connection action.
			// onPause unregisters the receiver, so broadcasts that arrive while the activity is
			// paused are not handled here.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BROADCAST_ACTION_PT);
			intentFilter.addAction(SyncAgent.BROADCAST_ACTION_CONNECTION);
			registerReceiver(broadcastReceiver, intentFilter);
			// Forgets any pending-check marker, so onLoadResource and onReceivedError may schedule
			// a new check after resuming.
			pi_PTMain = null;
		}
		catch (Exception e) {
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        try {
	        // Besides unregistering the receiver, pausing stops the location service's
	        // accelerometer, three timers and GPS, and turns tracking off through the shared
	        // settings flag.
	        unregisterReceiver(broadcastReceiver);
			LocationService LSInstance = LocationService.GetInstance();
			if (LSInstance != null) {
	            LSInstance.stopAccelerometer();
				LSInstance.StopTimer_Idling();
				LSInstance.StopTimer_HeartBeat();
				LSInstance.StopTimer_POIsMonitor();
	            LSInstance.stopGPS();
			}
	        LocationService.Settings.TrackingOn = false;
		}
        catch (Exception e) {
        }
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig); 
    } 

	@Override
	public void onBackPressed() {
		try {
			// Back first walks the WebView history; the activity handles it only when no history
			// is left.
			if (!mWebView.canGoBack()) {
				super.onBackPressed();
			}
			else {
				mWebView.goBack();
			}
		}
		catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "onBackPressed");
		}
	}
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent bIntent) {
			SyncAgent syncAgent;
			try {
				
				// Two kinds of broadcast arrive here: the alarm-fired check carries a Type extra,
				// while SyncAgent's connection broadcast is recognized by its action.
				if (bIntent.getExtras() != null && !bIntent.getExtras().isEmpty() && bIntent.getExtras().containsKey("Type")) {
					String type = bIntent.getExtras().getString("Type");
					if (type.equals("CHECKCONNECTIVITY")) {
						syncAgent = SyncAgent.GetInstance();
						// Shows the connection layer only when SyncAgent still reports
						// disconnected and its status last changed more than 5 seconds ago (1000 *
						// 5 ms). Example: after a disconnect at time t, a check at t+3 s does
						// nothing, while one at t+6 s switches to CONNECTIVITY_ISSUES.
						if (syncAgent != null && !syncAgent.isConnected && (System.currentTimeMillis() - syncAgent.connectionStatusChangedOn) > (1000 * 5)) {
							ChangeWebViewStatus(enumWebViewStatus.CONNECTIVITY_ISSUES);
							LogPublisher.Publish("CheckConnectivity - onLoadResource: " + bIntent.getExtras().getString("Url"));
						}
					}
				}
				else {
					// Acts only while the no-connection layer is showing. A page that already
					// reported LOADED is reloaded and the status is set straight to OK; otherwise
					// the whole setup runs again.
					if (SyncAgent.BROADCAST_ACTION_CONNECTION.equals(bIntent.getAction())) {
						if (webViewStatus == enumWebViewStatus.CONNECTIVITY_ISSUES) {
							if (loaded) {
								mWebView.reload();
								ChangeWebViewStatus(enumWebViewStatus.OK);
							}
							else {
								LoadControls();
							}
						}
					}
 				}
			}
			catch(Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "broadcastReceiver.onReceive");
			}
			finally {
				// Cleared after every broadcast so the next resource load or error may schedule
				// another check.
				pi_PTMain = null;
			}
		}
    };
    
    /**
     * Hands the result to the Registry, then builds the WebView once the Registry reports
     * permissions granted.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		try {
			Registry registry = Registry.GetInstance();
			registry.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			if (registry.PERMISSIONS_GRANTED) {
				LoadControls();
			}
		}
		catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(), "onRequestPermissionsResult");
		}
	}
	
    /**
     * Bridge called from page scripts; each command returns a JSON string with data, code and
     * message fields.
     */
    public class WebAppInterface {
    	
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        
        /**
         * LOADED marks the page ready and sets status OK. LOCATION returns the last best fix as
         * data with lat, lng and tim, plus code 1. An unknown command, or LOCATION with no fix,
         * returns the empty object "{}". On an exception, code is 0 and message holds the
         * exception text.
         */
        @JavascriptInterface
        public String externalCommand(String command, String parameters) {
        	JSONObject json = new JSONObject();
        	JSONObject json_data;
        	
			try {
				if (command.equals("LOADED")) {
					loaded = true;
					// With timeout false, any pending 30-second check from onPageStarted does
					// nothing when it fires.
					timeout = false;
		        	ChangeWebViewStatus(enumWebViewStatus.OK);
					json.put("data", true);
					json.put("code", 1);
					json.put("message", "");
				}
				else {
					
					if (command.equals("LOCATION")) {
						if (LocationService.currentBestLocation != null) {
							json_data = new JSONObject();
							json_data.put("lat", LocationService.currentBestLocation.getLatitude());
							json_data.put("lng", LocationService.currentBestLocation.getLongitude());
							json_data.put("tim", LocationService.currentBestLocation.getTime());
							
							json.put("data", json_data);
							json.put("code", 1);
							json.put("message", "");
						}
					}
				}	
			}
			catch (Exception e) {
				ExceptionManager.Publish(e, getClass().getSimpleName(), "onRequestPermissionsResult");
				try {
					json.put("data", "");
					json.put("code", 0);
					json.put("message", e.getMessage());
				}
				catch (Exception e1) {
				}
			}
			
			return json.toString();
        }
    }
    
	private class ViewMyWebClient extends WebViewClient {
		
		/**
		 * Always returns true, so the WebView never loads a URL on its own. tel: links open the
		 * dialer. http and https links on the mobile_url host, compared ignoring case, are loaded
		 * in this view by an explicit loadUrl. Links to other hosts go to an external viewer, and
		 * all other schemes are dropped.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			try {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}
				else if (url.startsWith("http:") || url.startsWith("https:")) {
					if (Uri.parse(getString(R.string.mobile_url)).getHost().equalsIgnoreCase(Uri.parse(url).getHost()))
						view.loadUrl(url);
					else
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
			catch (Exception ex) {
    			ExceptionManager.Publish(ex, getClass().getSimpleName(), "shouldOverrideUrlLoading");
			}
			
		    return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			try {
			    // Each page start arms a new 30-second check. timeout is one shared flag, so a
			    // LOADED from any page disarms the checks of earlier starts, and a later start
			    // re-arms them.
			    timeout = true;
			    // The Handler binds to the looper of the thread running the callback, the UI
			    // thread, so the delayed runnable runs there as well.
			    Handler checkTimeout = new Handler();
			    checkTimeout.postDelayed(new Runnable() {
			        public void run() {
			            if (timeout) {
			            	ChangeWebViewStatus(enumWebViewStatus.CONNECTIVITY_ISSUES);
			            }
			        }
			    }, 30000);
			}
			catch (Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPageStarted");
			}
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
		}
		
		@Override
	    public void onLoadResource(WebView view, String url) {
			
			try {
				// Schedules a check only when no splash is up, SyncAgent reports disconnected, no
				// check is pending and the layer is not already shown. The alarm fires 5 seconds
				// later (1000 * 5 ms) as a broadcast with Type CHECKCONNECTIVITY and the resource
				// URL, which broadcastReceiver handles.
				if ((!loading) && (!SyncAgent.GetInstance().isConnected) && (pi_PTMain == null) && (webViewStatus != enumWebViewStatus.CONNECTIVITY_ISSUES)) {
					// onReceivedError uses the same request code and action, so both paths refer
					// to one matching PendingIntent, and setting the alarm again replaces the
					// earlier one.
					int PTMAIN_REQUEST_CODE = 500;
					Intent intent = new Intent(BROADCAST_ACTION_PT);
					intent.putExtra("Type", "CHECKCONNECTIVITY");
					intent.putExtra("Url", url);
					pi_PTMain = PendingIntent.getBroadcast(MainActivity.this, PTMAIN_REQUEST_CODE, intent, 0);
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 5), pi_PTMain);
				}
			}
			catch (Exception e) {
				ExceptionManager.Publish(e, getClass().getSimpleName(), "onLoadResource");
			}
			finally {
				// In finally so the base handling runs even when scheduling fails.
				super.onLoadResource(view, url);	
			}
	    }
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
		
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			
				super.onReceivedError(view, request, error);
				
			try {
				// request.getUrl needs API 21 and error.getDescription needs API 23. Below 23,
				// desc stays empty, so the offline check below never matches.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					String url = request.getUrl().toString().toLowerCase();
					String desc = "";
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						desc = error.getDescription().toString();
					}
					
					// Errors from URLs containing either of the two substrings are ignored
					// entirely.
					if ((!url.contains("google")) && (!url.contains("websync"))) {
						
						// An offline error marks the page as not loaded, so regained connectivity
						// reruns LoadControls instead of just reloading.
						if (desc.contains("ERR_INTERNET_DISCONNECTED")) {
							loaded = false;
						}
						
						// Uses the same scheduling as onLoadResource except that the splash state
						// is not checked; the alarm carries the lowercased failing URL.
						if ((pi_PTMain == null) && (webViewStatus != enumWebViewStatus.CONNECTIVITY_ISSUES) && (!SyncAgent.GetInstance().isConnected)) {
							int PTMAIN_REQUEST_CODE = 500;
							Intent intent = new Intent(BROADCAST_ACTION_PT);
							intent.putExtra("Type", "CHECKCONNECTIVITY");
							intent.putExtra("Url", url);
							pi_PTMain = PendingIntent.getBroadcast(MainActivity.this, PTMAIN_REQUEST_CODE, intent, 0);
							AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 5), pi_PTMain);
						}
					}
				}
			}
			catch (Exception e) {
				ExceptionManager.Publish(e, getClass().getSimpleName(), "onReceivedError");
			}
		}
	}
}
