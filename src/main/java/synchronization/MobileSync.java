/*
 * Wraps the app's calls to a remote sync server. Each public operation builds a list of named
 * parameters and sends it through one of the RestCall or RestCall_POST transports, which turn HTTP
 * status and network exceptions into error codes instead of throwing. The operation then maps the
 * server's JSON reply, with its data, message and code fields, into a beSyncResult. Base URLs come
 * once from a module registered in the shared Registry singleton, and most calls also read the
 * device ID, token or application ID from that singleton. The authentication paths parse the XML
 * carried in data, write device, unit, vehicle and odometer values into Registry, ECMService and
 * LocationService, and then hand the data to DataProcessor. File upload, file download and one
 * SOAP upload drive their connections directly.
 */
package synchronization;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import binaries.beBinary;

import ecm.ECMService;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.ICoreAppInfo;
import general.Registry;
import general.Security;

import gps.LocationService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class MobileSync {

	/**
	 * Login modes sent to the server as the numeric mode parameter; the number given to each
	 * constant is the value that goes on the wire.
	 */
	public enum enumAuthenticationMode {
		USER_CREDENTIALS(0), USER_TOKEN(1), RFID_TAG(2);

		/**
		 * Starts at -1, but each constant's constructor overwrites it, so every constant carries
		 * its own wire value (0, 1 or 2).
		 */
		public int value = -1;

		enumAuthenticationMode(int value) {
			this.value = value;
		}

		public int GetValue() {
			return this.value;
		}

		/**
		 * Linear search over the constants by wire value; an unmatched value such as 7 falls back
		 * to USER_CREDENTIALS rather than returning null or throwing.
		 */
		public static enumAuthenticationMode fromInteger(int value) {
			for (enumAuthenticationMode item : enumAuthenticationMode.values()) {
				if (item.GetValue() == value)
					return item;
			}
			return enumAuthenticationMode.USER_CREDENTIALS;
		}
	}

	/* Variables typical del Webservice */
	public String NAMESPACE =  "";
	/**
	 * Base of the SOAP endpoint: UploadData_SOAP appends the service file name directly, so this
	 * value needs its trailing separator.
	 */
	public String WSURL = "";
	/**
	 * Filled by the constructor from the registered module; the REST methods below send the
	 * Registry attribute ApplicationID or Registry.GetApplicationID() instead.
	 */
	public int APPLICATIONID = 0;
	/**
	 * Base of every REST endpoint: the URL is RESTURL + controller + "/" + action, so a base
	 * ending in a slash plus "MobileSync" and "Authenticate" gives ".../MobileSync/Authenticate";
	 * without the trailing slash the controller name would be glued onto the last path segment.
	 */
	public String RESTURL = "";

	/**
	 * Connect timeout for every HTTP call here; the Map-based POST overload also uses it as its
	 * default read timeout.
	 */
	private static int TIMEOUT_CONNECTION = 60000; // 60 segundos
	/**
	 * Default read timeout for the GET call and the list-based POST overloads; callers that expect
	 * slow replies pass their own, as CalculateHOS does with ten minutes.
	 */
	private static int TIMEOUT_READ = 15000; // 15 segundos

	/**
	 * Creates a new instance of the class
	 */
	public MobileSync() throws InstantiationException, IllegalAccessException {
		// The module registered under this name must implement ICoreAppInfo, otherwise the cast
		// fails and the constructor throws; all four base settings are copied once, so later
		// changes to the module are not seen by this instance.
		final String REFERENCENAME = "webreferences.ApplicationInfo";
		ICoreAppInfo module = (ICoreAppInfo) Registry.GetInstance().GetModule(
				REFERENCENAME);
		this.NAMESPACE = module.GetNamespace(); 
		this.WSURL = module.GetWSUrl();
		this.RESTURL = module.GetRestUrl();
		this.APPLICATIONID = module.GetApplicationID();
	}

	/**
	 * GET against the configured REST base URL; see the overload below for how parameters and
	 * replies are handled.
	 */
	public beRestCallResult RestCall(String strController, String strAction,
			ArrayList<beRestParam> params) {

		return this.RestCall(this.RESTURL, strController, strAction, params);

	}

	/**
	 * Sends the parameters as a query string on a GET, with the read timeout TIMEOUT_READ. Only
	 * HTTP 200 yields a body; any other status gives RESPONSE_INVALID with empty text. Network
	 * exceptions give CONNECTION_ERROR with a localized message, and any other exception gives
	 * CONNECTION_ERROR carrying the exception's own message.
	 */
	public beRestCallResult RestCall(String strURL, String strController,
			String strAction, ArrayList<beRestParam> params) {
		beRestCallResult oRestCallResult = null;
		Registry oRegistry = Registry.GetInstance();
		HttpURLConnection connection = null;
		try {
			// Url
			String Url = strURL + strController + "/" + strAction;
			Uri.Builder oBuilder = new Uri.Builder();
			// Appends a tstmp entry with the current time in milliseconds to the caller's own
			// list, so a list reused across calls keeps earlier tstmp entries; it also means the
			// query is never empty.
			params.add(new beRestParam("tstmp", String.valueOf(System.currentTimeMillis())));

			// Parameters
			for (beRestParam oParam : params)
				oBuilder.appendQueryParameter(oParam.Name, oParam.Value);

			// Uri.Builder percent-encodes names and values, so a value "a b&c" travels as
			// "a%20b%26c" and cannot split into extra parameters.
			String query = oBuilder.build().getEncodedQuery();

			// Create connection
			URL url = new URL(Url + "?" + query);
			// openConnection only prepares the request; the connection and the GET itself happen
			// at getResponseCode below, after the timeouts are set.
			connection = (HttpURLConnection) url.openConnection();

			// Set timeouts
			connection.setReadTimeout(MobileSync.TIMEOUT_READ);
			connection.setConnectTimeout(MobileSync.TIMEOUT_CONNECTION);

			// Taken before getResponseCode, so the measured time covers connecting, sending the
			// request and reading the body.
			long iStartTime = System.currentTimeMillis();

			// Get response result
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				// The whole body is read into one string before the timing stops, so large replies
				// count fully in the measured time.
				String strResult = Utilities.convertInputStreamToString(connection.getInputStream());
				long iTimeTaken = System.currentTimeMillis() - iStartTime;
				// Reports elapsed milliseconds and the Content-Length header to the registry's
				// network statistics; HttpURLConnection gives -1 for the length when the header is
				// absent, for example on chunked replies.
				Registry.GetInstance().calculateInfoNetwork(iTimeTaken, connection.getContentLength(),true);

				// Este bloque es un parche!!!!!
				strResult = strResult.replace("\\\"[{", "[{");
				strResult = strResult.replace("\\\"{", "{");
				strResult = strResult.replace("}]\\\"", "}]");
				strResult = strResult.replace("}\\\"", "}");
				strResult = strResult.replace(":\\", ":");
				strResult = strResult.replace("\\,", ",");
				// Drops the quote that closes a string-encoded object, so the trailing-quote check
				// further down only fires for bodies that do not end in a brace.
				strResult = strResult.replace("}\"", "}");
				strResult = strResult.replace("\\\"", "\"");
				// Restores an escaped quote that belongs inside the inner JSON: three backslashes
				// and a quote become two backslashes and a quote after the previous step, and a
				// single backslash-quote here.
				strResult = strResult.replace("\\\\\"", "\\\"");
				// Removes at most one quote at each end; a bare quoted value such as "abc" becomes
				// abc, while an unquoted body passes through unchanged.
				if (strResult.startsWith("\"")) {
					strResult = strResult.substring(1);
				}
				if (strResult.endsWith("\"")) {
					strResult = strResult.substring(0, strResult.length() - 1);
				}
				oRestCallResult = new beRestCallResult(strResult);
			} else {
				// Non-200 replies carry no text; the Authenticate methods below map this code to
				// INVALIDCREDENTIALS.
				oRestCallResult = new beRestCallResult(
						beRestCallResult.enumErrorCode.RESPONSE_INVALID, "");
			}

			// return response
			return oRestCallResult;

		} catch (SocketTimeoutException ex) {

			// NOTE: Wrapped messages for better translation into user native
			// language
			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (ConnectException ex) {

			// ConnectException is a subclass of SocketException, so it must be caught before the
			// SocketException clause; all four network cases give the same localized
			// CONNECTION_ERROR.
			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (UnknownHostException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (SocketException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (Exception ex) {

			// NOTE: Return to caller the orignal message
			// Problem: Output messages may not be translated into user native
			// language
			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					ex.getMessage());
		} finally {

			// Runs on success and on every caught failure; a failing disconnect is swallowed so
			// the result already chosen is still returned.
			if (connection != null) {
				try {
					connection.disconnect();

				} catch (Exception ex2) {
					// --Do nothing
				}
			}
		}
	}

	/**
	 * Form POST to the configured base URL with the default read timeout TIMEOUT_READ.
	 */
	public beRestCallResult RestCall_POST(String strController,
			String strAction, ArrayList<beRestParam> params) {
		return this.RestCall_POST(this.RESTURL, strController, strAction,
				params, TIMEOUT_READ);

	}

	/**
	 * Form POST to the configured base URL with a caller-chosen read timeout in milliseconds.
	 */
	public beRestCallResult RestCall_POST(String strController,
			String strAction, ArrayList<beRestParam> params, int iTimeout) {
		return this.RestCall_POST(this.RESTURL, strController, strAction,
				params, iTimeout);

	}

	/**
	 * Posts the parameters as a URL-encoded form body rather than a query string. Unlike the GET
	 * variant, it refuses to run when SyncAgent reports no connection, only trims surrounding
	 * quotes from the reply instead of unescaping it, and maps every exception, not only network
	 * ones, to CONNECTION_ERROR with the localized network message.
	 */
	public beRestCallResult RestCall_POST(String strURL, String strController,
			String strAction, ArrayList<beRestParam> params, int iTimeout) {
		beRestCallResult oRestCallResult = null;
		Registry oRegistry = Registry.GetInstance();
		HttpURLConnection connection = null;
		try {

			// When a SyncAgent instance exists and reports itself disconnected, the call ends here
			// with CONNECTION_DISABLED and no network traffic; a null instance lets the request go
			// ahead.
			if (SyncAgent.GetInstance() != null
					&& !SyncAgent.GetInstance().isConnected) {
				return new beRestCallResult(
						beRestCallResult.enumErrorCode.CONNECTION_DISABLED,
						oRegistry.getString(R.string.network_error));
			}

			// Url
			String Url = strURL + strController + "/" + strAction;

			// Parameters
			Uri.Builder oBuilder = new Uri.Builder();
			// Same timestamp entry as the GET variant, again added to the caller's list.
			params.add(new beRestParam("tstmp", String.valueOf(System.currentTimeMillis())));
			for (beRestParam oParam : params)
				oBuilder.appendQueryParameter(oParam.Name, oParam.Value);

			String query = oBuilder.build().getEncodedQuery();

			// Create connection
			URL url = new URL(Url);
			connection = (HttpURLConnection) url.openConnection();

			// Seteamos metodo post
			connection.setReadTimeout(iTimeout);
			connection.setConnectTimeout(MobileSync.TIMEOUT_CONNECTION);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			// Output must be enabled before getOutputStream, or HttpURLConnection refuses to hand
			// out a body stream.
			connection.setDoOutput(true);

			// Getting the output stream connects and sends the request headers; the body follows
			// as UTF-8 text.
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(query);
			writer.flush();
			// Closing the writer also closes the underlying stream, which completes the request
			// body before the response is read.
			writer.close();
			os.close();

			// Taken after the body has been sent, so the time covers waiting for and reading the
			// reply, not the upload.
			long iStartTime = System.currentTimeMillis();

			// Get response result
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				String strResult = Utilities.convertInputStreamToString(connection
						.getInputStream());

				long iTimeTaken = System.currentTimeMillis() - iStartTime;
				Registry.GetInstance().calculateInfoNetwork(iTimeTaken, connection.getContentLength(),true);

				// Only one surrounding pair of quotes is removed; escaped quotes inside the body
				// are left as they arrive.
				if (strResult.startsWith("\"")) {
					strResult = strResult.substring(1);
				}
				if (strResult.endsWith("\"")) {
					strResult = strResult.substring(0, strResult.length() - 1);
				}

				oRestCallResult = new beRestCallResult(strResult);
			} else {
				// Non-200 replies carry no text; callers turn this code into their own result, for
				// example INVALIDCREDENTIALS during login.
				oRestCallResult = new beRestCallResult(
						beRestCallResult.enumErrorCode.RESPONSE_INVALID, "");
			}
			// return response
			return oRestCallResult;

		} catch (SocketTimeoutException ex) {

			// NOTE: Wrapped messages for better translation into user native
			// language
			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (UnknownHostException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));

		} catch (ConnectException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (SocketException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} catch (Exception ex) {

			// Even non-network failures such as a bad URL return the localized network message, so
			// callers cannot tell them apart from a timeout.
			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR,
					oRegistry.getString(R.string.network_error));
		} finally {
			// Disconnection
			if (connection != null) {
				try {
					connection.disconnect();

				} catch (Exception ex2) {
					// --Do nothing
				}
			}
		}
	}

	/**
	 * JSON POST whose read timeout defaults to TIMEOUT_CONNECTION, 60 seconds, rather than
	 * TIMEOUT_READ.
	 */
	public beRestCallResult RestCall_POST(String strURL, String strController,
			String strAction, Map<String, Object> params) {
		return this.RestCall_POST(strURL, strController, strAction, params,
				TIMEOUT_CONNECTION);

	}

	/**
	 * Posts the map serialized as one JSON object, with a Bearer token taken from the Registry
	 * attribute Token. The reply body is returned untouched, with no unescaping or quote trimming,
	 * and every failure case gives CONNECTION_ERROR with empty text. There is no SyncAgent
	 * connectivity check in this overload.
	 */
	public beRestCallResult RestCall_POST(String strURL, String strController,
			String strAction, Map<String, Object> params, int iTimeout) {
		beRestCallResult oRestCallResult = null;
		HttpURLConnection connection = null;
		try {

			// Url
			String Url = strURL + strController + "/" + strAction;
			// Read inside the try so that a failure reaching the registry also ends as an error
			// result.
			Registry oRegistry = Registry.GetInstance();

			// Parameters
			String query = new JSONObject(params).toString();

			// Create connection
			URL url = new URL(Url);
			// Headers such as Authorization must be set before the stream is opened below, since
			// that sends them.
			connection = (HttpURLConnection) url.openConnection();

			// Set Token Header
			connection.setRequestProperty("Authorization", "Bearer "
					+ oRegistry.GetAttributeAsString("Token"));

			// Seteamos metodo post
			connection.setReadTimeout(iTimeout);
			// The caller's value sets only the read timeout; connecting is always limited by
			// TIMEOUT_CONNECTION.
			connection.setConnectTimeout(MobileSync.TIMEOUT_CONNECTION);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(query.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			// The X-Requested-With header is fixed to XMLHttpRequest on every request from this
			// overload.
			connection.setRequestProperty("X-Requested-With",
					"XMLHttpRequest");

			// Bytes are written to this buffered stream directly; the writer wrapped around it
			// only serves to flush and close the chain.
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "utf-8"));
			// writer.flush on the next line also flushes this buffered stream, pushing these bytes
			// to the connection.
			os.write(query.getBytes());
			writer.flush();
			writer.close();
			os.close();

			// Taken after the body is sent, so only the wait and the read are measured.
			long iStartTime = System.currentTimeMillis();

			// Get response result
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String result = Utilities.convertInputStreamToString(connection
						.getInputStream());
				// The result is built before the statistics call, so if that call throws, the
				// generic catch below still returns this successful result.
				oRestCallResult = new beRestCallResult(result);

				long iTimeTaken = System.currentTimeMillis() - iStartTime;
				Registry.GetInstance().calculateInfoNetwork(iTimeTaken, connection.getContentLength(),true);
			} else {
				// Non-200 replies carry no text in this overload.
				oRestCallResult = new beRestCallResult(
						beRestCallResult.enumErrorCode.RESPONSE_INVALID, "");
			}
			// return response
			return oRestCallResult;

		} catch (SocketTimeoutException ex) {

			// Network failures here carry empty text rather than the localized message used by the
			// other overloads.
			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR, "");
		} catch (UnknownHostException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR, "");
		} catch (ConnectException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR, "");
		} catch (SocketException ex) {

			return new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR, "");
		} catch (Exception ex) {

			// Prints the stack trace before choosing between the partial result and a fresh error
			// result.
			ex.printStackTrace();

			// Whatever result was reached before the failure, else an error result
			return (oRestCallResult != null) ? oRestCallResult : new beRestCallResult(
					beRestCallResult.enumErrorCode.CONNECTION_ERROR, "");
		} finally {
			// Disconnect failures are swallowed so the chosen result is still returned.
			if (connection != null) {
				try {
					connection.disconnect();

				} catch (Exception ex2) {
					// --Do nothing
				}
			}
		}
	}

	/**
	 * Login with user name and password; token and tag fields go out as empty strings.
	 */
	public beSyncResult AuthenticateRemotely(String strLogin, String strPWD,
			Boolean bFirstSync, Boolean bDeviceFirstSync) {

		return this.AuthenticateRemotely(
				MobileSync.enumAuthenticationMode.USER_CREDENTIALS, strLogin,
				strPWD, "", "", bFirstSync, bDeviceFirstSync);
	}

	/**
	 * Login with a token; login, password and tag go out as empty strings.
	 */
	public beSyncResult AuthenticateRemotelyByToken(String strToken,
			Boolean bFirstSync, Boolean bDeviceFirstSync) {

		return this.AuthenticateRemotely(
				MobileSync.enumAuthenticationMode.USER_TOKEN, "", "", strToken,
				"", bFirstSync, bDeviceFirstSync);
	}

	/**
	 * Login with an RFID tag UID; login, password and token go out as empty strings.
	 */
	public beSyncResult AuthenticateRemotelyRfidTag(String strTagUID,
			Boolean bFirstSync, Boolean bDeviceFirstSync) {
		return this.AuthenticateRemotely(
				MobileSync.enumAuthenticationMode.RFID_TAG, "", "", "",
				strTagUID, bFirstSync, bDeviceFirstSync);

	}

	/**
	 * Two phases. The first posts the credentials and device details to MobileSync/Authenticate
	 * and returns early unless the server answers with code 1. The second parses the XML in data,
	 * stores device, unit, vehicle and odometer values, and runs DataProcessor on the data. Only a
	 * successful DataProcessor run yields OK and sets the LoggedIn preference; any failure in the
	 * second phase yields FAILEDPROCESSINGDATA.
	 */
	public beSyncResult AuthenticateRemotely(
			MobileSync.enumAuthenticationMode oAuthenticationMode,
			String strLogin, String strPWD, String strToken, String strTagUID,
			Boolean bFirstSync, Boolean bDeviceFirstSync) {

		// Returned as is when the first phase throws, so the caller gets whatever Result the
		// no-argument constructor sets, with any Data already copied from the reply.
		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;
		Registry oRegistry;
		String strDeviceID;

		try {

			oRegistry = Registry.GetInstance();

			// Kept as the fallback device ID for DataProcessor when the reply holds no usable XML.
			strDeviceID = oRegistry.GetDeviceID();

			Utilities libCommonMethods = new Utilities();
			// The device-info JSON is encrypted with Security.EncryptData before it is sent as
			// jsonDevInfo.
			JSONObject objDevInfo = libCommonMethods.GetDeviceInfo();

			PackageManager manager = oRegistry.getPackageManager();
			// Read only for versionCode; an unknown package name throws into the catch at the end
			// of this phase.
			PackageInfo info = manager.getPackageInfo(oRegistry
					.getPackageName(), 0);

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();
			// Every mode sends all of login, pwd, token and tagUID; the mode number, for example 2
			// for RFID_TAG, tells the server which of them to use.
			oRestParams.add(new beRestParam("mode", String
					.valueOf(oAuthenticationMode.GetValue())));
			oRestParams.add(new beRestParam("login", strLogin));
			oRestParams.add(new beRestParam("pwd", strPWD));
			oRestParams.add(new beRestParam("token", strToken));
			oRestParams.add(new beRestParam("tagUID", strTagUID));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("uniqueDID", oRegistry
					.GetUniqueDID()));
			oRestParams.add(new beRestParam("platform", "1")); // Platform:
																// Android
			oRestParams.add(new beRestParam("jsonDevInfo", Security
					.EncryptData(objDevInfo.toString(),
							"IV_PLACEHOLDER16", "KEY_PLACEHOLDER1")));
			oRestParams.add(new beRestParam("encrypted", "1"));
			// Boolean.toString gives "true" or "false"; a null Boolean throws here and ends the
			// first phase through its catch.
			oRestParams.add(new beRestParam("firstSync", bFirstSync.toString()));
			oRestParams.add(new beRestParam("deviceFirstSync", bDeviceFirstSync
					.toString()));
			// Uses the ApplicationID attribute stored in the registry, not the APPLICATIONID field
			// filled by the constructor.
			oRestParams.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));
			oRestParams.add(new beRestParam("appVersion", String
					.valueOf(info.versionCode)));

			// The language code comes from the app's language string resource, so it follows the
			// resource set the app runs with.
			oRestParams.add(new beRestParam("lan", oRegistry
					.getApplicationContext().getString(R.string.language)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "Authenticate",
					oRestParams);

			// Transport failures are mapped three ways: SERVERMESSAGE becomes SVRMESSAGE,
			// CONNECTION_ERROR becomes CONNECTIONERROR, and every other code, including
			// RESPONSE_INVALID from a non-200 reply and CONNECTION_DISABLED, becomes
			// INVALIDCREDENTIALS, each carrying the transport text as the server message.
			if (oRestResult.ErrorCode != beRestCallResult.enumErrorCode.OK) {

				if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.SERVERMESSAGE) {

					oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;

				} else if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_ERROR) {
					oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;

				} else {

					oSyncResult.Result = beSyncResult.enumSyncResult.INVALIDCREDENTIALS;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				}
			}

			// The reply must hold data, message and code; a missing key throws JSONException into
			// the catch below, which returns the partly filled result.
			JSONObject objRestResult = new JSONObject(oRestResult.Result);

			oSyncResult.Data = objRestResult.getString("data");
			oSyncResult.ServerMessage = objRestResult.getString("message");
			// Code 1 means success; any other code yields SVRMESSAGE when a message is present and
			// FAILED when it is empty, so {"code":0,"message":""} gives FAILED.
			if (objRestResult.getInt("code") == 1) {
				oSyncResult.Result = beSyncResult.enumSyncResult.OK;
			} else {
				if (!oSyncResult.ServerMessage.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
				else
					oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			}

			// Only a successful first phase reaches the data processing below.
			if (oSyncResult.Result != beSyncResult.enumSyncResult.OK)
				return oSyncResult;
		} catch (Exception ex) {
			// The first phase's exceptions are logged and the result returned without any
			// processing.
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"AuthenticateRemotely");
			return oSyncResult;
		}

		try {
			// Starts as the registry's current ID and is replaced by the DeviceID element once
			// parsing gets that far; if parsing fails earlier, DataProcessor receives the old ID.
			String strDataDeviceID = strDeviceID;

			try {
				String strData = oSyncResult.Data;
				// Without data there is no device info to register
				if (!strData.equals("")) {

					// Get data to register DeviceID
					DocumentBuilderFactory DocBuilderFactory;
					DocumentBuilder DocBuilder;
					Document xmlDoc;
					Element sXMLNode;

					DocBuilderFactory = newDocumentBuilderFactory();
					DocBuilder = DocBuilderFactory.newDocumentBuilder();
					// getBytes uses the platform default charset; the XML parser then decodes
					// these bytes using the document's own declaration, if it has one.
					InputStream oInputStream = new ByteArrayInputStream(strData.getBytes());
					xmlDoc = DocBuilder.parse(oInputStream);
					sXMLNode = xmlDoc.getDocumentElement();

					// With no DeviceID element, item(0) is null, TextFromNode returns an empty
					// string, and the registry's device ID is overwritten with that empty string.
					strDataDeviceID = TextFromNode(sXMLNode
							.getElementsByTagName("DeviceID").item(0));
					oRegistry.SetDeviceID(strDataDeviceID);

					//*************************************************************************//
					// Saving Unit Info            
					//*************************************************************************//
					String strUnitID = TextFromNode(sXMLNode.getElementsByTagName("UnitID").item(0));
					// UnitID is stored only when non-empty; a non-numeric value throws
					// NumberFormatException, which skips every field below, yet DataProcessor
					// still runs afterwards.
					if (!strUnitID.equals(""))
						oRegistry.SetUnitID(Integer.parseInt(strUnitID));

		            // Optional elements are written only when present; a present but empty
		            // UnitName or StrUnitID still overwrites the stored value with an empty
		            // string.
		            NodeList oNodeList = sXMLNode.getElementsByTagName("UnitName");
		            if (oNodeList != null && oNodeList.getLength() > 0)
		                oRegistry.SetUnitName(TextFromNode(oNodeList.item(0)));
		            
		            oNodeList = sXMLNode.getElementsByTagName("StrUnitID");
		            if (oNodeList != null && oNodeList.getLength() > 0)
		                oRegistry.SetStrUnitID(TextFromNode(oNodeList.item(0)));
					  
					// guardar load number despues de autenticar (software)..
					oNodeList = sXMLNode.getElementsByTagName("LoadNumber");
					// The load number is saved as text exactly as received, even when empty.
					if (oNodeList != null && oNodeList.getLength() > 0)
						oRegistry.SetLoadNumber(TextFromNode(oNodeList.item(0)));

					// VINNumber
					oNodeList = sXMLNode.getElementsByTagName("VINNumber");
					// The VIN is pushed to the current vehicle only when non-empty and when
					// ECMService has vehicle info loaded.
					if (oNodeList != null && oNodeList.getLength() > 0) {
						String vinNumber = TextFromNode(oNodeList.item(0));
						if (!vinNumber.equals("") && ECMService.currentVehicleInfo != null) {
							ECMService.currentVehicleInfo.setLinkUnitVINNumber(vinNumber);
						}
					}

					// Unit Odometer
					Double dblUnitOdometer = 0.0;
		            // A missing or empty odometer element leaves the value at 0.0, which the
		            // checks below treat as not supplied; a non-numeric value throws and skips the
		            // rest of this block.
		            oNodeList = sXMLNode.getElementsByTagName("UnitOdometer");
		            if (oNodeList != null && oNodeList.getLength() > 0){
		            	String strUnitOdometer = TextFromNode(oNodeList.item(0));
		            	if (!strUnitOdometer.equals(""))
		            		dblUnitOdometer = Double.parseDouble(strUnitOdometer);
		            }
		            
		            // ECM Odometer
		            Double dblECMOdometer = 0.0;
		            oNodeList = sXMLNode.getElementsByTagName("ECMOdometer");
		            if (oNodeList != null && oNodeList.getLength() > 0){
		            	String strECMOdometer = TextFromNode(oNodeList.item(0));
		            	if (!strECMOdometer.equals(""))
		            		dblECMOdometer = Double.parseDouble(strECMOdometer);
		            }
		            
		            // Same parsing rule as the odometers above: absent or empty means 0.0.
		            Double dblECMDerivedOdometer = 0.0;
		            oNodeList = sXMLNode.getElementsByTagName("ECMDerivedOdometer");
		            if (oNodeList != null && oNodeList.getLength() > 0){
		            	String strECMDerivedOdometer = TextFromNode(oNodeList.item(0));
		            	if (!strECMDerivedOdometer.equals(""))
		            		dblECMDerivedOdometer = Double.parseDouble(strECMDerivedOdometer);
		            }
		            
		            // Engine hours use the same rule and are applied only when greater than zero
		            // and vehicle info exists.
		            Double dblECMEngineHours = 0.0;
		            oNodeList = sXMLNode.getElementsByTagName("ECMEngineHours");
		            if (oNodeList != null && oNodeList.getLength() > 0){
		            	String strECMEngineHours= TextFromNode(oNodeList.item(0));
		            	if (!strECMEngineHours.equals(""))
		            		dblECMEngineHours = Double.parseDouble(strECMEngineHours);
		            }


					// update the GPS this values as they were recieved..

					// if Engine hours is filled with any value..
					if (dblECMEngineHours > 0 && ECMService.currentVehicleInfo != null)
						ECMService.currentVehicleInfo.setEngineHours(dblECMEngineHours);

		            // if ECMOdometer is filled with any value
		            if (dblECMOdometer > 0){
		            	// At most one odometer source is applied, in the order ECM, ECM-derived,
		            	// unit. With ECM 0, derived 1200.5 and unit 1300, the derived value wins:
		            	// it goes to the derived and GPS fields and 1200.5 × 1609.34 = 1932012.67
		            	// is saved. The ECM value alone also sets the main odometer field.
		            	if (ECMService.currentVehicleInfo != null){
		            		ECMService.currentVehicleInfo.setOdometer(dblECMOdometer);
		            		ECMService.currentVehicleInfo.setDerivedOdometer(dblECMOdometer);
		            		ECMService.currentVehicleInfo.setGpsOdometer(dblECMOdometer);
		            	}
						// The scaled value is saved even when ECMService has no vehicle info
						// loaded.
						LocationService.SaveOdometer((dblECMOdometer * 1609.34), true);	            	
		            }
		            // if ECMDerivedOdometer is filled with any value
		            else if (dblECMDerivedOdometer > 0){
		            	// Reached only when the ECM odometer is zero or absent.
		            	if (ECMService.currentVehicleInfo != null){
		            		ECMService.currentVehicleInfo.setDerivedOdometer(dblECMDerivedOdometer);
		            		ECMService.currentVehicleInfo.setGpsOdometer(dblECMDerivedOdometer);
		            	}
						LocationService.SaveOdometer((dblECMDerivedOdometer * 1609.34), true);	            	
		            }
		            // if dblUnitOdometer is filled with any value
		            else if (dblUnitOdometer > 0){
		            	// The unit odometer is used only when both ECM sources are zero or absent,
		            	// and it updates only the GPS odometer field.
		            	if (ECMService.currentVehicleInfo != null)
		            		ECMService.currentVehicleInfo.setGpsOdometer(dblUnitOdometer);
						LocationService.SaveOdometer((dblUnitOdometer * 1609.34), true);	            	
		            }
				}
			} catch (Exception ex) {
				// Parsing errors are logged and do not stop the data processing below.
				ExceptionManager.Publish(ex, getClass().getName(), "Processing DeviceID");
			}

			// DataProcessor gets the device ID resolved above, -1, and the raw data string, even
			// when that string was empty or failed to parse.
			DataProcessor oDataProcessor = new DataProcessor(strDataDeviceID, -1, oSyncResult.Data);
			if (oDataProcessor.ProcessData()) {
				oSyncResult.Result = beSyncResult.enumSyncResult.OK;
				// Registry is passed as the Context here, so it must be a Context subclass; apply
				// writes the flag in the background, and only a successful processing run sets it.
				PreferenceManager.getDefaultSharedPreferences(oRegistry).edit().putBoolean("LoggedIn", true).apply();
			} else {
				// A processing run that returns false leaves LoggedIn unchanged.
				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;
			}

			return oSyncResult;
		} catch (Exception ex) {

			// Any exception in the second phase, including from DataProcessor, reports
			// FAILEDPROCESSINGDATA.
			try {
				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;
				return oSyncResult;
			} catch (Exception ex2) {
				ExceptionManager.Publish(ex2, getClass().getSimpleName(),
						"AuthenticateRemotely");
				return oSyncResult;
			}
		}
	}

	/**
	 * Same first phase as AuthenticateRemotely but posts to AuthenticateCoUser and sends no mode,
	 * token, tag or deviceFirstSync. The second phase stores nothing from the XML, passes the
	 * original device ID to DataProcessor, and leaves the LoggedIn preference alone.
	 */
	public beSyncResult AuthenticateCoUserRemotely(String strLogin,
			String strPWD, Boolean bFirstSync) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;
		String strDeviceID;

		try {

			Registry oRegistry = Registry.GetInstance();

			strDeviceID = oRegistry.GetDeviceID();

			Utilities libCommonMethods = new Utilities();
			JSONObject objDevInfo = libCommonMethods.GetDeviceInfo();

			PackageManager manager = oRegistry.getPackageManager();
			PackageInfo info = manager.getPackageInfo(oRegistry
					.getPackageName(), 0);

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams.add(new beRestParam("login", strLogin));
			oRestParams.add(new beRestParam("pwd", strPWD));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("uniqueDID", oRegistry
					.GetUniqueDID()));
			oRestParams.add(new beRestParam("platform", "1")); // Platform:
																// Android
			oRestParams.add(new beRestParam("jsonDevInfo", Security
					.EncryptData(objDevInfo.toString(),
							"IV_PLACEHOLDER16", "KEY_PLACEHOLDER1")));
			oRestParams.add(new beRestParam("encrypted", "1"));
			oRestParams.add(new beRestParam("firstSync", bFirstSync.toString()));
			oRestParams.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));
			oRestParams.add(new beRestParam("appVersion", String
					.valueOf(info.versionCode)));
			oRestParams.add(new beRestParam("lan", oRegistry
					.getApplicationContext().getString(R.string.language)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync",
					"AuthenticateCoUser", oRestParams);

			// Same mapping as the main login: anything that is neither SERVERMESSAGE nor
			// CONNECTION_ERROR becomes INVALIDCREDENTIALS.
			if (oRestResult.ErrorCode != beRestCallResult.enumErrorCode.OK) {
				if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.SERVERMESSAGE) {
					oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				} else if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_ERROR) {
					oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				} else {

					oSyncResult.Result = beSyncResult.enumSyncResult.INVALIDCREDENTIALS;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				}
			}

			JSONObject objRestResult = new JSONObject(oRestResult.Result);

			oSyncResult.Data = objRestResult.getString("data");
			oSyncResult.ServerMessage = objRestResult.getString("message");
			// Code 1 is success; otherwise a non-empty message gives SVRMESSAGE and an empty one
			// FAILED.
			if (objRestResult.getInt("code") == 1) {
				oSyncResult.Result = beSyncResult.enumSyncResult.OK;
			} else {
				if (!oSyncResult.ServerMessage.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
				else
					oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			}

			// Only a successful first phase goes on to parsing and processing.
			if (oSyncResult.Result != beSyncResult.enumSyncResult.OK)
				return oSyncResult;
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"AuthenticateCoUserRemotely");
			return oSyncResult;
		}

		try {

			try {
				String strData = oSyncResult.Data;
				// The received data must be valid XML
				if (!strData.equals("")) {
					// The document is parsed only to check it; the root element is discarded.
					DocumentBuilder DocBuilder = newDocumentBuilderFactory().newDocumentBuilder();
					InputStream oInputStream = new ByteArrayInputStream(strData.getBytes());
					DocBuilder.parse(oInputStream).getDocumentElement();
				}
			} catch (Exception ex) {
				// A parse failure is only logged, and DataProcessor still runs on the same data.
				ExceptionManager.Publish(ex, getClass().getName(), "Processing DeviceID");
			}

			// Uses the device ID read before the call, since nothing here replaces it.
			DataProcessor oDataProcessor = new DataProcessor(strDeviceID, -1,
					oSyncResult.Data);
			if (oDataProcessor.ProcessData())
				oSyncResult.Result = beSyncResult.enumSyncResult.OK;
			else
				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;

			return oSyncResult;

		} catch (Exception ex) {

			try {

				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;
				return oSyncResult;

			} catch (Exception ex2) {
				ExceptionManager.Publish(ex2, getClass().getSimpleName(),
						"AuthenticateCoUserRemotely");
				return oSyncResult;
			}

		}
	}

	/**
	 * Checks credentials for provisioning without running DataProcessor. After a successful reply
	 * it clears PROV_USERID, parses the XML for DeviceID, UserID and UserName, and reports OK only
	 * when a user ID was stored again. A missing or unreadable UserID therefore ends as
	 * FAILEDPROCESSINGDATA even though the server accepted the login.
	 */
	public beSyncResult AuthenticateForProvisioning(String strLogin,
			String strPWD) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;
		Registry oRegistry;

		try {

			oRegistry = Registry.GetInstance();

			String strDeviceID = oRegistry.GetDeviceID();

			Utilities libCommonMethods = new Utilities();
			JSONObject objDevInfo = libCommonMethods.GetDeviceInfo();

			PackageManager manager = oRegistry.getPackageManager();
			PackageInfo info = manager.getPackageInfo(oRegistry
					.getPackageName(), 0);

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams.add(new beRestParam("login", strLogin));
			oRestParams.add(new beRestParam("pwd", strPWD));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("uniqueDID", oRegistry
					.GetUniqueDID()));
			oRestParams.add(new beRestParam("platform", "1")); // Platform:
																// Android
			oRestParams.add(new beRestParam("jsonDevInfo", Security
					.EncryptData(objDevInfo.toString(),
							"IV_PLACEHOLDER16", "KEY_PLACEHOLDER1")));
			oRestParams.add(new beRestParam("encrypted", "1"));
			oRestParams.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));

			oRestParams.add(new beRestParam("appVersion", String
					.valueOf(info.versionCode)));
			oRestParams.add(new beRestParam("lan", oRegistry
					.getApplicationContext().getString(R.string.language)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync",
					"AuthenticateForProvisioning", oRestParams);

			// Same three-way mapping of transport errors as the other login methods.
			if (oRestResult.ErrorCode != beRestCallResult.enumErrorCode.OK) {
				if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.SERVERMESSAGE) {
					oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				} else if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_ERROR) {
					oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				} else {

					oSyncResult.Result = beSyncResult.enumSyncResult.INVALIDCREDENTIALS;
					oSyncResult.ServerMessage = oRestResult.Result;
					return oSyncResult;
				}
			}

			JSONObject objRestResult = new JSONObject(oRestResult.Result);

			oSyncResult.Data = objRestResult.getString("data");
			oSyncResult.ServerMessage = objRestResult.getString("message");
			// Code 1 is success; otherwise a non-empty message gives SVRMESSAGE and an empty one
			// FAILED.
			if (objRestResult.getInt("code") == 1) {
				oSyncResult.Result = beSyncResult.enumSyncResult.OK;
			} else {
				if (!oSyncResult.ServerMessage.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
				else
					oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			}

			if (oSyncResult.Result != beSyncResult.enumSyncResult.OK)
				return oSyncResult;

			try{
				// Cleared before parsing so that a user ID left by an earlier run cannot make this
				// run report OK.
				Registry.GetInstance().RemoveAttribute("PROV_USERID");
			}
			catch(Exception ex2){
				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;
				return oSyncResult;
			}
			
			
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"AuthenticateRemotely");
			return oSyncResult;
		}

		try {

			try {
				String strData = oSyncResult.Data;
				if (!strData.equals("")) {

					// Get data to register DeviceID
					DocumentBuilderFactory DocBuilderFactory;
					DocumentBuilder DocBuilder;
					Document xmlDoc;
					Element sXMLNode;

					DocBuilderFactory = newDocumentBuilderFactory();
					DocBuilder = DocBuilderFactory.newDocumentBuilder();
					InputStream oInputStream = new ByteArrayInputStream(strData.getBytes());
					xmlDoc = DocBuilder.parse(oInputStream);
					sXMLNode = xmlDoc.getDocumentElement();

					// As in the main login, a missing DeviceID element stores an empty device ID.
					String strDataDeviceID = TextFromNode(sXMLNode.getElementsByTagName(
							"DeviceID").item(0));
					oRegistry.SetDeviceID(strDataDeviceID);

					// Set the userid and username for the wizard process
					NodeList oNodeList = sXMLNode.getElementsByTagName("UserID");
					// A non-numeric UserID throws inside Integer.valueOf; the catch logs it,
					// PROV_USERID stays cleared, and the result becomes FAILEDPROCESSINGDATA.
					if (oNodeList != null && oNodeList.getLength() > 0) {
						String userid = TextFromNode(oNodeList.item(0));
						if (!userid.equals(""))
							Registry.GetInstance().SetAttribute("PROV_USERID",
									Integer.valueOf(userid));
					}
					// The user name is stored only when non-empty and plays no part in deciding
					// success.
					oNodeList = sXMLNode.getElementsByTagName("UserName");
					if (oNodeList != null && oNodeList.getLength() > 0) {
						String username = TextFromNode(oNodeList.item(0));
						if (!username.equals(""))
							Registry.GetInstance().SetAttribute("PROV_USERNAME",
									username);
					}
				}
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, getClass().getName(), "Processing DeviceID");
			}

			// The outcome rests only on this attribute: any value other than -1 counts as a stored
			// user ID and gives OK.
			int iProvUserID = Registry.GetInstance().GetAttributeAsInt(
					"PROV_USERID");

			if (iProvUserID != -1)
				oSyncResult.Result = beSyncResult.enumSyncResult.OK;
			else
				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;

			return oSyncResult;

		} catch (Exception ex) {

			try {

				oSyncResult.Result = beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA;
				return oSyncResult;

			} catch (Exception ex2) {
				ExceptionManager.Publish(ex2, getClass().getSimpleName(),
						"AuthenticateRemotely");
				return oSyncResult;
			}

		}
	}

	// Asks the server to calculate the HOS
	public beSyncResult CalculateHOS(String strToken) {
		// Sends device, token, application and version details to MobileSync/CalculateHOS with a
		// ten-minute read timeout and copies the reply into the result; there is no second phase
		// and nothing is stored locally.
		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			Registry oRegistry = Registry.GetInstance();
			Utilities libCommonMethods = new Utilities();

			String strDeviceID = oRegistry.GetDeviceID();

			// device info
			libCommonMethods.GetDeviceInfo();

			PackageManager manager = oRegistry.getPackageManager();
			PackageInfo info = manager.getPackageInfo(oRegistry
					.getPackageName(), 0);

			// Unlike the login methods, no device-info payload is sent: the device info read above
			// is discarded.
			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("token", strToken));
			oRestParams.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));
			oRestParams.add(new beRestParam("appVersion", String
					.valueOf(info.versionCode)));
			oRestParams.add(new beRestParam("lan", oRegistry
					.getApplicationContext().getString(R.string.language)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "CalculateHOS",
					oRestParams, 10 * 60 * 1000); // timeout after 10 minutes..

			// Transport errors are mapped the same way as in the login methods, but through one
			// if-else chain that ends at the single return below.
			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				oSyncResult.ServerMessage = objRestResult.getString("message");
				// Code 1 is success; otherwise a non-empty message gives SVRMESSAGE and an empty
				// one FAILED.
				if (objRestResult.getInt("code") == 1) {
					oSyncResult.Result = beSyncResult.enumSyncResult.OK;
				} else {
					if (!oSyncResult.ServerMessage.equals(""))
						oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
					else
						oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
				}

			} else if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.SERVERMESSAGE) {
				oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
				oSyncResult.ServerMessage = oRestResult.Result;
			} else if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_ERROR) {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = oRestResult.Result;
			} else {

				oSyncResult.Result = beSyncResult.enumSyncResult.INVALIDCREDENTIALS;
				oSyncResult.ServerMessage = oRestResult.Result;
			}

		} catch (Exception ex) {

			// On an exception the result keeps whatever fields were already set, with no Result
			// forced here.
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"AuthenticateRemotely");
		}
		return oSyncResult;
	}

	/**
	 * Registers the push-notification token with the server. On success the server's data field
	 * becomes the new device ID, and the current activity's title is refreshed. Every non-OK
	 * transport code, including SERVERMESSAGE, is reported as CONNECTIONERROR with text such as
	 * "HttpException RESPONSE_INVALID".
	 */
	public beSyncResult RegisterToPushNotification(String strPNToken) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			Registry oRegistry = Registry.GetInstance();
			Utilities libCommonMethods = new Utilities();

			String strDeviceID = oRegistry.GetDeviceID();

			// device info
			JSONObject objDevInfo = libCommonMethods.GetDeviceInfo();

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();
			oRestParams.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));

			oRestParams.add(new beRestParam("deviceID", strDeviceID)); // current
																		// deviceID
			oRestParams.add(new beRestParam("uniqueDID", oRegistry
					.GetUniqueDID()));
			oRestParams.add(new beRestParam("platform", "1")); // Platform:
																// Android
			oRestParams.add(new beRestParam("deviceInfo", Security
					.EncryptData(objDevInfo.toString(),
							"IV_PLACEHOLDER16", "KEY_PLACEHOLDER1")));
			oRestParams.add(new beRestParam("encrypted", "1"));
			oRestParams.add(new beRestParam("pnToken", strPNToken));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync",
					"RegisterToPushNotification", oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				// Code 1 gives OK and anything else FAILED; no SVRMESSAGE distinction is made
				// here.
				oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;
				oSyncResult.ServerMessage = objRestResult.getString("message");

				if (oSyncResult.Result == beSyncResult.enumSyncResult.OK) {
					// The data field is taken as the device ID verbatim, so the server must return
					// only the ID there on success.
					oRegistry.SetDeviceID(oSyncResult.Data);
					final Object oActivity = Registry.GetInstance()
							.GetAttribute("CurrentContext");
					// Only an ActivityBase stored under CurrentContext gets its title refreshed;
					// any other object, or none, is skipped.
					if (oActivity != null && oActivity instanceof ActivityBase) {
						final ActivityBase activity = (ActivityBase) oActivity;
						// The title is refreshed through runOnUiThread so it runs on the
						// activity's main thread whichever thread calls this method; errors inside
						// SetTitle are swallowed.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									activity.SetTitle();
								} catch (Exception ex) {

								}
							}
						});
					}

				}
			} else {
				// The error code's enum name is embedded in the message text.
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"RegisterToPushNotification");
		}

		return oSyncResult;
	}

	/**
	 * Fetches application info for an app, device and user. An empty data field gives NODATA. Data
	 * beginning with SVREXCEPTION: gives SVRMESSAGE, with the marker removed from the message and
	 * Data cleared. Otherwise code 1 gives OK and any other code FAILED, and the message field is
	 * not read at all.
	 */
	public beSyncResult GetAppInfo(int iApplicationID, String strDeviceID,
			int iUserID) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams
					.add(new beRestParam("appID", String.valueOf(iApplicationID)));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("userID", String.valueOf(iUserID)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "GetAppInfo",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				// Checked before the code, so an empty data field gives NODATA even when code is
				// 1.
				if (oSyncResult.Data.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.NODATA;
				else {
					// si es una respuesta externa a una llamada al ws es un
					// error del sistema
					if (oSyncResult.Data
							.startsWith("SVREXCEPTION:")) {
						oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
						// replace removes every occurrence of the marker, not only the prefix:
						// "SVREXCEPTION:Timeout" becomes "Timeout".
						oSyncResult.ServerMessage = oSyncResult.Data.replace(
								"SVREXCEPTION:", "");
						oSyncResult.Data = "";
					} else {
						oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
								: beSyncResult.enumSyncResult.FAILED;
					}
				}
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetAppInfo");
		}

		return oSyncResult;
	}

	/**
	 * Same request shape and reply handling as GetAppInfo, sent to the GetNewData action.
	 */
	public beSyncResult GetNewData(int iApplicationID, String strDeviceID,
			int iUserID) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams
					.add(new beRestParam("appID", String.valueOf(iApplicationID)));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("userID", String.valueOf(iUserID)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "GetNewData",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				if (oSyncResult.Data.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.NODATA;
				else {
					// si es una respuesta externa a una llamada al ws es un
					// error del sistema
					if (oSyncResult.Data
							.startsWith("SVREXCEPTION:")) {
						oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
						oSyncResult.ServerMessage = oSyncResult.Data.replace(
								"SVREXCEPTION:", "");
						oSyncResult.Data = "";
					} else {
						oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
								: beSyncResult.enumSyncResult.FAILED;
					}
				}
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetNewData");
		}

		return oSyncResult;
	}

	/**
	 * Acknowledges one message: the ACK type goes out as the enum's numeric value. Code 1 gives OK
	 * and any other code FAILED, and non-OK transport codes become CONNECTIONERROR.
	 */
	public beSyncResult SendTxACK(int iMsgID, beSyncInfo.enumACK enumACKType) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams.add(new beRestParam("msgID", String.valueOf(iMsgID)));
			oRestParams.add(new beRestParam("ackType", String
					.valueOf(enumACKType.getValue())));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "SendTxACK",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;
				oSyncResult.ServerMessage = objRestResult.getString("message");
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "SendTxACK");
		}

		return oSyncResult;
	}

	/**
	 * Sends a batch of acknowledgements as one form field holding the whole JSON array text; reply
	 * handling matches SendTxACK.
	 */
	public beSyncResult SendTxACKs(JSONArray arrACKs) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			// The array is serialized as a single value and URL-encoded with the other fields by
			// RestCall_POST.
			oRestParams.add(new beRestParam("ACKs", arrACKs.toString()));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "SendTxACKs",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;
				oSyncResult.ServerMessage = objRestResult.getString("message");
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "SendTxACK");
		}

		return oSyncResult;
	}
	

	/**
	 * Posts the XML payload as a form field with the default 15-second read timeout, so large
	 * payloads must be sent and answered within that window; code 1 gives OK and any other code
	 * FAILED.
	 */
	public beSyncResult UploadData(int iApplicationID, String strDeviceID,
			int iUserID, String strData) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams
					.add(new beRestParam("applicationID", String.valueOf(iApplicationID)));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("userID", String.valueOf(iUserID)));
			oRestParams.add(new beRestParam("xmlData", strData));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "UploadData",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;
				oSyncResult.ServerMessage = objRestResult.getString("message");
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadData");
		}

		return oSyncResult;
	}

	/**
	 * Uploads the same fields through a SOAP 1.1 call to the MobileSync.asmx service under WSURL.
	 * The response must be a string primitive holding JSON with a boolean result. Network failures
	 * and SOAP faults give CONNECTIONERROR, and any other exception, including a non-primitive
	 * response, gives FAILED.
	 */
	public beSyncResult UploadData_SOAP(int iApplicationID, String strDeviceID,
			int iUserID, String strData) {

		beSyncResult oSyncResult = new beSyncResult();

		try {
			StrictMode.ThreadPolicy oThreadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// This relaxes the policy of the calling thread for the rest of its life, not just for
			// this call, allowing network access even on the main thread.
			StrictMode.setThreadPolicy(oThreadPolicy);

			SoapObject oSoapEntity = new SoapObject("MobileSync", "UploadData");
			oSoapEntity.addProperty("applicationID", iApplicationID);
			oSoapEntity.addProperty("deviceID", strDeviceID);
			oSoapEntity.addProperty("userID", iUserID);
			oSoapEntity.addProperty("xmlData", strData);

			SoapSerializationEnvelope oSoapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// With the dotNet flag set, ksoap2 serializes properties in the form .NET ASMX
			// services expect.
			oSoapEnvelope.dotNet = true;
			oSoapEnvelope.setOutputSoapObject(oSoapEntity);

			HttpTransportSE oHttpTransport = new HttpTransportSE(this.WSURL + "MobileSync.asmx");
			// The SOAP action name differs from the method name given to the SoapObject; both go
			// out exactly as written.
			oHttpTransport.call("MobileSync/SendData", oSoapEnvelope);

			Object oResult = oSoapEnvelope.getResponse();

			if (oResult != null) {
				// Process the received data...
				oSyncResult.Data = ((SoapPrimitive) oResult).toString();
				JSONObject objRestResult = new JSONObject(oSyncResult.Data);
				// A reply lacking the boolean result key throws JSONException and ends as FAILED.
				oSyncResult.Result = objRestResult.getBoolean("result") == true ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;

			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			}

		} catch (SocketTimeoutException ex) {
			// A timeout, refused connection, unknown host or SOAP fault all map to
			// CONNECTIONERROR.
			oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;

		} catch (ConnectException ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;

		} catch (UnknownHostException ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;

		} catch (SoapFault ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;

		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
		}

		return oSyncResult;
	}
	
	/**
	 * Reports the installed app version and encrypted device info to the UpdateDeviceVersion
	 * action; a null strDeviceInfo throws on toString and ends as FAILED.
	 */
	public beSyncResult UpdateVersion(int iApplicationID, String strDeviceID,
			int iVersion, String strDeviceInfo) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams
					.add(new beRestParam("applicationID", String.valueOf(iApplicationID)));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("appVersion", String.valueOf(iVersion)));		
			oRestParams.add(new beRestParam("jsonDevInfo", Security
					.EncryptData(strDeviceInfo.toString(), "IV_PLACEHOLDER16", "KEY_PLACEHOLDER1")));
			oRestParams.add(new beRestParam("encrypted", "1"));
			
			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "UpdateDeviceVersion",
					oRestParams);

			// Code 1 gives OK and any other code FAILED; non-OK transport codes become
			// CONNECTIONERROR with the code name.
			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;
				oSyncResult.ServerMessage = objRestResult.getString("message");
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
			
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadData");
		}

		return oSyncResult;
	}

	/**
	 * Asks the server to process a raw data request; the strData argument travels as the
	 * entityName field, and the read timeout is the caller's.
	 */
	public beSyncResult ProcessRawDataRequest(int iApplicationID,
			String strDeviceID, int iUserID, String strData, int iTimeout) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams
					.add(new beRestParam("applicationID", String.valueOf(iApplicationID)));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("userID", String.valueOf(iUserID)));
			oRestParams.add(new beRestParam("entityName", strData));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync",
					"ProcessRawDataRequest", oRestParams, iTimeout);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				// Code 1 gives OK and any other code FAILED; the message is copied regardless.
				oSyncResult.Data = objRestResult.getString("data");
				oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
						: beSyncResult.enumSyncResult.FAILED;
				oSyncResult.ServerMessage = objRestResult.getString("message");
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(),
					"ProcessRawDataRequest");
		}

		return oSyncResult;
	}

	/**
	 * Joins the node values of a node's direct children, so text split over several text or CDATA
	 * nodes comes back whole: <DeviceID>abc</DeviceID> gives "abc". A null node, such as item(0)
	 * of an empty list, gives an empty string.
	 */
	private String TextFromNode(Node sNode) {
		StringBuilder sBuilder = new StringBuilder();
		if (sNode != null) {
			try {
				for (int iChildIdx = 0; iChildIdx < sNode.getChildNodes()
						.getLength(); iChildIdx++) {
					sBuilder.append(sNode.getChildNodes().item(iChildIdx)
							.getNodeValue());
				}

			} catch (Exception ex) {
				// An error while reading children is logged and the text gathered so far is
				// returned.
				ExceptionManager.Publish(ex, getClass().getSimpleName(),
						"TextFromNode");
			}
		}

		return sBuilder.toString();
	}

	// Parser factory that refuses DOCTYPE declarations and external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// With this feature on, any document that declares a DOCTYPE fails to parse; parsers
			// that do not know the feature throw here and are left at their defaults.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ex) {
			// Feature not supported by this parser
		}
		try {
			// Both entity features share one try, so if the first is unsupported the second is not
			// attempted.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			// Feature not supported by this parser
		}
		return factory;
	}

	/**
	 * Uploads a local file as a single multipart/form-data part to Sync/UploadFile under RESTURL.
	 * The file name, device ID and remote folder also travel as request headers. The JSON reply's
	 * Code and Message become the result through enumSyncResult.fromInteger. A path that is not a
	 * regular file returns FAILEDPROCESSINGDATA with "File not found" before any network access.
	 */
	public beSyncResult uploadFile(String strRemoteFolder, String strFullPath,
			String strFileName) {

		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		FileInputStream fileInputStream = null;

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The same boundary string must appear in the Content-Type header and in the delimiter
		// lines written below.
		String boundary = "*****";

		int bytesRead, bufferSize;

		// Chunks are capped at 1 MiB, 1048576 bytes, to bound the buffer size.
		int maxBufferSize = 1 * 1024 * 1024;

		beSyncResult oResult = new beSyncResult();

		try {

			File oFile = new File(strFullPath);
			if (!oFile.isFile()) {

				oResult = new beSyncResult(
						beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA,
						"File not found");
			} else {

				// Upload always targets this fixed action under RESTURL, whatever the remote
				// folder.
				String UploadUrl = this.RESTURL + "Sync/UploadFile";
				URL url = new URL(UploadUrl);
				String strResult = "";
				fileInputStream = new FileInputStream(oFile);

				connection = (HttpURLConnection) url.openConnection();

				// The read timeout is fixed at 60 seconds here, not taken from TIMEOUT_READ.
				connection.setReadTimeout(60000);
				connection.setConnectTimeout(MobileSync.TIMEOUT_CONNECTION);
				connection.setRequestMethod("POST");

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("ENCTYPE", "multipart/form-data");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				connection.setRequestProperty("uploaded_file", strFileName);
				connection.setRequestProperty("DeviceID", Registry
						.GetInstance().GetDeviceID());
				connection.setRequestProperty("RemoteFolder", strRemoteFolder);
				connection.setRequestProperty("CustomHeader", "Prueba");

				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				outputStream = new DataOutputStream(
						connection.getOutputStream());

				// Opening delimiter of the only part: two hyphens, the boundary, then CRLF.
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ strFileName + "\";filename=\"" + strFileName
								+ "\"" + lineEnd);

				// The empty line ends the part headers; the file bytes follow directly.
				outputStream.writeBytes(lineEnd);

				// The buffer is sized by available() at the first read and reused. A 2.5 MiB file
				// is sent as 1 MiB, 1 MiB and 0.5 MiB chunks. An empty file gives a zero-length
				// buffer, a read of 0, and no loop iteration, so the part is sent empty.
				bufferSize = Math.min(fileInputStream.available(),
						maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				// The loop stops when a read returns 0 or -1, which happens once available()
				// reports nothing left.
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bufferSize);

					bufferSize = Math.min(fileInputStream.available(),
							maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				// Closing delimiter: the boundary wrapped in two hyphens on both sides, ending the
				// multipart body.
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens
						+ lineEnd);

				// Responses from the server (code and message)
				int serverResponseCode = connection.getResponseCode();

				// Only HTTP 200 is parsed; lines are concatenated without separators before JSON
				// parsing.
				if (serverResponseCode == HttpURLConnection.HTTP_OK) {
					InputStream oInputStream = new BufferedInputStream(
							connection.getInputStream());
					BufferedReader oReader = new BufferedReader(
							new InputStreamReader(oInputStream));

					String inputLine = "";
					while ((inputLine = oReader.readLine()) != null) {
						strResult += inputLine;
					}

					// close the streams //
					oReader.close();
					oInputStream.close();

					// This endpoint replies with capitalized keys, Code and Message, unlike the
					// lowercase code and message of the MobileSync actions.
					JSONObject oJSObject = new JSONObject(strResult);

					int iCode = oJSObject.getInt("Code");
					String strMessage = oJSObject.getString("Message");
					// The numeric code is turned into a result value by fromInteger, with the
					// server's message attached.
					oResult = new beSyncResult(
							beSyncResult.enumSyncResult.fromInteger(iCode),
							strMessage);
				} else {
					// On a non-200 reply the message is just the status number, for example "500".
					oResult = new beSyncResult(
							beSyncResult.enumSyncResult.CONNECTIONERROR,
							String.valueOf(serverResponseCode));
				}

				// close the streams //
				fileInputStream.close();
				// Reached only after a response, so a failure earlier leaves closing to the
				// finally block.
				outputStream.flush();
				outputStream.close();
			}
		} catch (java.net.SocketTimeoutException ex) {
			// Each network failure becomes CONNECTIONERROR with the exception's message and is
			// also logged through LogPublisher under a label naming its type.
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketTimeoutException", ex.getMessage());
		} catch (java.net.ConnectException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - ConnectException", ex.getMessage());

		} catch (UnknownHostException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - UnknownHostException", ex.getMessage());
		} catch (SocketException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketException", ex.getMessage());
		} catch (Exception ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - General", ex.getMessage());
		} finally {
			// A failed upload closes its streams here; on success they are closed already
			try {
				if (fileInputStream != null)
					fileInputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (Exception ex2) {
				// --Do nothing
			}
			// Disconnection
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex2) {
					// --Do nothing
				}
			}
		}

		return oResult;
	}

	/**
	 * Downloads a URL with GET, sending the device ID as a header, and reads the whole body into
	 * memory in 16 KiB chunks. The bytes are handed to oBinary, whose WriteBinaryFile decides
	 * between OK and FAILEDPROCESSINGDATA. A non-200 status gives CONNECTIONERROR with the status
	 * number.
	 */
	public beSyncResult downloadFile(String fileURL, beBinary oBinary) {

		beSyncResult oResult = new beSyncResult();
		HttpURLConnection httpConn = null;
		

		try {

			URL url = new URL(fileURL);
			httpConn = (HttpURLConnection) url.openConnection();
			// Fixed 60-second read timeout, as in uploadFile.
			httpConn.setReadTimeout(60000);
			httpConn.setConnectTimeout(MobileSync.TIMEOUT_CONNECTION);
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("DeviceID", Registry.GetInstance()
					.GetDeviceID());
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			// A GET sends no body: with output on, the platform sends the request as POST.
			httpConn.setDoOutput(false);

			// The request is sent and the status read here; the body is read only for a 200.
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {

				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();

				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

				// 16 KiB, 16384 bytes per read; reads may return fewer bytes, and only curRead
				// bytes are copied each time.
				final int intBufferSize = (1024 * 16);
				byte[] buffer = new byte[intBufferSize];
				int curRead = 0;

				while (true) {
					curRead = inputStream.read(buffer, 0, buffer.length);
					// -1 marks the end of the stream; a read of 0 simply loops again.
					if (curRead == -1)
						break;
					byteStream.write(buffer, 0, curRead);
				}
				byteStream.flush();

				// The entire file is held in memory, so its size is bounded by the available heap.
				oBinary.Bytes = byteStream.toByteArray();

				if (oBinary.WriteBinaryFile()) {
					oResult = new beSyncResult(
							beSyncResult.enumSyncResult.OK);
				} else {
					// A failed write reports the HTTP status, here always "200", as its message.
					oResult = new beSyncResult(
							beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA,
							String.valueOf(responseCode));
				}
			} else {

				oResult = new beSyncResult(
						beSyncResult.enumSyncResult.CONNECTIONERROR,
						String.valueOf(responseCode));
			}
		} catch (JSONException ex) {
			// JSON errors count as data-processing failures rather than connection errors.
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.FAILEDPROCESSINGDATA,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketTimeoutException", ex.getMessage());
		} catch (ProtocolException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketTimeoutException", ex.getMessage());
		} catch (MalformedURLException ex) {
			// A malformed URL fails before any network access and is reported as FAILED, not as a
			// connection error.
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.FAILED,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketTimeoutException", ex.getMessage());
		} catch (SocketTimeoutException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketTimeoutException", ex.getMessage());
		} catch (java.net.ConnectException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - ConnectException", ex.getMessage());

		} catch (UnknownHostException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - UnknownHostException", ex.getMessage());
		} catch (SocketException ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - SocketException", ex.getMessage());
		} catch (Exception ex) {
			oResult = new beSyncResult(
					beSyncResult.enumSyncResult.CONNECTIONERROR,
					ex.getMessage());
			LogPublisher.Publish(MobileSync.class.getSimpleName(),
					"RestCall - General", ex.getMessage());
		} finally {

			// Disconnection
			if (httpConn != null) {
				try {
					httpConn.disconnect();
				} catch (Exception ex2) {
					// --Do nothing
				}
			}
		}

		return oResult;
	}

	/**
	 * Requests module information with the caller's key, id, three free fields and language code;
	 * the fields are passed through untouched. Reply handling matches GetAppInfo: empty data gives
	 * NODATA, an SVREXCEPTION: prefix gives SVRMESSAGE, and otherwise code 1 gives OK and any
	 * other code FAILED.
	 */
	public beSyncResult GetModuleInfo(int iApplicationID, String strDeviceID,
			String strToken, String strKEY, int iId, String strf1,
			String strf2, String strf3, String strLan) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams
					.add(new beRestParam("appID", String.valueOf(iApplicationID)));
			oRestParams.add(new beRestParam("deviceID", strDeviceID));
			oRestParams.add(new beRestParam("token", strToken));
			oRestParams.add(new beRestParam("key", strKEY));
			oRestParams.add(new beRestParam("id", String.valueOf(iId)));
			oRestParams.add(new beRestParam("f1", strf1));
			oRestParams.add(new beRestParam("f2", strf2));
			oRestParams.add(new beRestParam("f3", strf3));
			oRestParams.add(new beRestParam("lan", strLan));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "GetModuleInfo",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				// Checked before the code, so an empty data field gives NODATA even when code is
				// 1.
				if (oSyncResult.Data.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.NODATA;
				else {
					// si es una respuesta externa a una llamada al ws es un
					// error del sistema
					if (oSyncResult.Data
							.startsWith("SVREXCEPTION:")) {
						oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
						oSyncResult.ServerMessage = oSyncResult.Data.replace(
								"SVREXCEPTION:", "");
						oSyncResult.Data = "";
					} else {
						oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
								: beSyncResult.enumSyncResult.FAILED;
					}
				}
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetModuleInfo");
		}

		return oSyncResult;
	}

	/**
	 * Asks the server to send an email on the driver's behalf, with position, file info and
	 * certificate flag. The language comes from the device locale, unlike the login methods, and
	 * the application ID and token come from the registry. Reply handling matches GetAppInfo.
	 */
	public beSyncResult SubmitEmail(int iDriverID, int iUnitID,
			String strEmailBody, String strSubject, String strFrom,
			String strFromName, String strReplayTo,
			boolean bRequiresCertificate, int iEmailTypeID,
			String strFilesInfo, double dblLatitude, double dblLongitude) {

		beSyncResult oSyncResult = new beSyncResult();
		beRestCallResult oRestResult = null;

		try {

			Registry oRegistry = Registry.GetInstance();

			ArrayList<beRestParam> oRestParams = new ArrayList<beRestParam>();

			oRestParams.add(new beRestParam("driverid", String
					.valueOf(iDriverID)));
			oRestParams.add(new beRestParam("unitid", String.valueOf(iUnitID)));
			oRestParams.add(new beRestParam("emailBody", strEmailBody));
			oRestParams.add(new beRestParam("subject", strSubject));
			oRestParams.add(new beRestParam("from", strFrom));
			oRestParams.add(new beRestParam("fromName", strFromName));
			oRestParams.add(new beRestParam("replayTo", strReplayTo));
			// String.valueOf gives "true" or "false" for the certificate flag.
			oRestParams.add(new beRestParam("requiresCertificate", String
					.valueOf(bRequiresCertificate)));
			oRestParams.add(new beRestParam("emailTypeID", String
					.valueOf(iEmailTypeID)));
			oRestParams.add(new beRestParam("filesInfo", strFilesInfo));
			oRestParams.add(new beRestParam("deviceID", oRegistry
					.GetDeviceID()));
			oRestParams.add(new beRestParam("platform", "1")); // Platform:
																// Android
			oRestParams.add(new beRestParam("applicationID", String.valueOf(oRegistry
					.GetApplicationID())));
			// Locale.getDefault().getLanguage() gives a bare language code such as "en",
			// independent of the app's language resource.
			oRestParams.add(new beRestParam("lan", Locale.getDefault()
					.getLanguage()));
			oRestParams.add(new beRestParam("token", oRegistry
					.GetAttributeAsString("Token")));
			// Coordinates are sent as Java's decimal text for a double, so 19.4326 travels as
			// "19.4326".
			oRestParams
					.add(new beRestParam("latitude", String.valueOf(dblLatitude)));
			oRestParams.add(new beRestParam("longitude", String
					.valueOf(dblLongitude)));

			// Execute REST call
			oRestResult = this.RestCall_POST("MobileSync", "SubmitEmail",
					oRestParams);

			if (oRestResult.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				// Process the received data...

				JSONObject objRestResult = new JSONObject(
						oRestResult.Result);

				oSyncResult.Data = objRestResult.getString("data");
				// Empty data gives NODATA before the code is looked at.
				if (oSyncResult.Data.equals(""))
					oSyncResult.Result = beSyncResult.enumSyncResult.NODATA;
				else {
					// si es una respuesta externa a una llamada al ws es un
					// error del sistema
					if (oSyncResult.Data
							.startsWith("SVREXCEPTION:")) {
						oSyncResult.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
						oSyncResult.ServerMessage = oSyncResult.Data.replace(
								"SVREXCEPTION:", "");
						oSyncResult.Data = "";
					} else {
						oSyncResult.Result = objRestResult.getInt("code") == 1 ? beSyncResult.enumSyncResult.OK
								: beSyncResult.enumSyncResult.FAILED;
					}
				}
			} else {
				oSyncResult.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
				oSyncResult.ServerMessage = "HttpException "
						+ oRestResult.ErrorCode.toString();
			}
		} catch (Exception ex) {
			// Any exception, including a missing reply key, gives FAILED.
			oSyncResult.Result = beSyncResult.enumSyncResult.FAILED;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "SubmitEmail");
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetModuleInfo");
		}

		return oSyncResult;
	}

}
