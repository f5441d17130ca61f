package general;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.util.ArrayList;
import java.util.Hashtable;

import synchronization.SyncAgent;

import tracking.solutions.ptlib.R;

/**
 * The application: in-memory attributes, one cached instance per module class, the device data
 * kept in the default preferences, the permissions and the start of the services.
 */
public class Registry extends Application {

	private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final int PERMISSIONS_REQUEST_CODE = 1;

	private static Registry registry;

	/**
	 * Where binaries go, from the aws_repository setting (preference override, else resource).
	 */
	public static enumAWSRepositories AWSRepository;

	public ICoreAppInfo coreAppInfo;
	public boolean PERMISSIONS_GRANTED = false;

	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private Hashtable<String, Object> modules = new Hashtable<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		registry = this;
		try {
			AWSRepository = enumAWSRepositories.valueOf(GetPreferences().getString("aws_repository", getString(R.string.aws_repository)));
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}
	}

	public static Registry GetInstance() {
		return registry;
	}

	private SharedPreferences GetPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	// region Attributes

	public void SetAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object GetAttribute(String name) {
		return attributes.get(name);
	}

	public void RemoveAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * "" when unset.
	 */
	public String GetAttributeAsString(String name) {
		Object value = attributes.get(name);
		return (value == null) ? "" : value.toString();
	}

	/**
	 * -1 when unset.
	 */
	public int GetAttributeAsInt(String name) {
		Object value = attributes.get(name);
		return (value == null) ? -1 : Integer.parseInt(value.toString());
	}

	/**
	 * -1 when unset.
	 */
	public long GetAttributeAsLong(String name) {
		Object value = attributes.get(name);
		return (value == null) ? -1 : Long.parseLong(value.toString());
	}

	/**
	 * false when unset.
	 */
	public boolean GetAttributeAsBoolean(String name) {
		Object value = attributes.get(name);
		return (value != null) && Boolean.parseBoolean(value.toString());
	}

	// endregion

	/**
	 * One instance per class name, made on first use and kept.
	 */
	public synchronized Object GetModule(String className) throws InstantiationException, IllegalAccessException {
		Object module = modules.get(className);
		if (module == null) {
			try {
				module = Class.forName(className).newInstance();
			}
			catch (ClassNotFoundException ex) {
				throw new InstantiationException(ex.getMessage());
			}
			modules.put(className, module);
		}
		return module;
	}

	// region Device data

	/**
	 * "" until a server assigns one.
	 */
	public String GetDeviceID() {
		return GetPreferences().getString("DeviceID", "");
	}

	public void SetDeviceID(String deviceID) {
		GetPreferences().edit().putString("DeviceID", deviceID).apply();
	}

	public String GetUniqueDID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public int GetApplicationID() {
		return GetAttributeAsInt("ApplicationID");
	}

	public void SetUnitID(int unitID) {
		GetPreferences().edit().putInt("UnitID", unitID).apply();
	}

	public void SetUnitName(String unitName) {
		GetPreferences().edit().putString("UnitName", unitName).apply();
	}

	public void SetStrUnitID(String strUnitID) {
		GetPreferences().edit().putString("StrUnitID", strUnitID).apply();
	}

	public void SetLoadNumber(String loadNumber) {
		GetPreferences().edit().putString("LoadNumber", loadNumber).apply();
	}

	// endregion

	// region Start

	/**
	 * The location disclosure: accepting stores showDisclosure and initializes the app, declining
	 * only closes the dialog.
	 */
	public void ShowMessagePermissionsExplanations(final Activity activity) {
		try {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.disclosure_title)
					.setMessage(R.string.disclosure_message)
					.setPositiveButton(R.string.disclosure_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							GetPreferences().edit().putBoolean("showDisclosure", true).apply();
							InitializeApp(activity);
							// Nothing was left to ask: go on as a grant does (0 is PERMISSION_GRANTED).
							if (PERMISSIONS_GRANTED)
								activity.onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, PERMISSIONS, new int[PERMISSIONS.length]);
						}
					})
					.setNegativeButton(R.string.disclosure_decline, null)
					.show();
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ShowMessagePermissionsExplanations");
		}
	}

	/**
	 * Loads the app's module and, once the location permissions are granted, starts the sync and
	 * GPS services. Missing permissions are requested when the context is an activity.
	 */
	public void InitializeApp(Context context) {
		try {
			coreAppInfo = (ICoreAppInfo) GetModule("webreferences.ApplicationInfo");
			SetAttribute("ApplicationID", coreAppInfo.GetApplicationID());

			ArrayList<String> missing = new ArrayList<String>();
			for (String permission : PERMISSIONS) {
				if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
					missing.add(permission);
			}

			PERMISSIONS_GRANTED = missing.isEmpty();
			if (PERMISSIONS_GRANTED) {
				StartServices();
			}
			else if (context instanceof Activity) {
				((Activity) context).requestPermissions(missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST_CODE);
			}
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "InitializeApp");
		}
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		try {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED)
					granted = false;
			}

			// Once granted only the services remain to start, unless InitializeApp found nothing
			// to ask and started them already.
			if (granted && !PERMISSIONS_GRANTED)
				StartServices();
			PERMISSIONS_GRANTED = granted;
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onRequestPermissionsResult");
		}
	}

	private void StartServices() {
		Intent intent = new Intent(this, SyncAgent.class);
		intent.putExtra("SyncStarted", true);
		startService(intent);
		StartGPSService();
	}

	public void StartGPSService() {
		try {
			startService(new Intent(this, LocationService.class));
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "StartGPSService");
		}
	}

	// endregion

	/**
	 * Keeps the rate of the last successful transfer, in bytes per second, as attribute
	 * NetworkSpeed. An unknown length (-1) measures nothing.
	 */
	public void calculateInfoNetwork(long milliseconds, long bytes, boolean success) {
		if (success && bytes >= 0)
			SetAttribute("NetworkSpeed", (bytes * 1000) / Math.max(milliseconds, 1));
	}

	/**
	 * A TransferUtility on an S3 client whose keys and endpoint come from the settings (the
	 * aws_endpoint preference overrides the resource), with path-style bucket addressing.
	 */
	public static TransferUtility getTransferUtility(Context context) {
		AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(context.getString(R.string.aws_access_key), context.getString(R.string.aws_secret_key)), Region.getRegion(Regions.US_EAST_1));
		client.setEndpoint(PreferenceManager.getDefaultSharedPreferences(context).getString("aws_endpoint", context.getString(R.string.aws_endpoint)));
		client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		return TransferUtility.builder().context(context).s3Client(client).build();
	}
}
