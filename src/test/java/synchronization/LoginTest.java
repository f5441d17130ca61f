/*
 * Runs each login call of MobileSync against the SyncServer that SyncTestBase starts, then reads
 * what the app kept: preferences, the device id, Users rows and attributes. The first test walks
 * the password, token, RFID tag, co-user and provisioning forms in order on one device. The second
 * test expects failed logins to leave no device, LoggedIn flag or user row behind.
 */
package synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

import synchronization.beSyncResult.enumSyncResult;

public class LoginTest extends SyncTestBase {

	/** J5: each login form with right credentials stores the device and unit data and the returned Users row. */
	@Test
	public void J5_LoginStoresDeviceUnitAndUser() throws Exception {
		app.InitializeApp(app);
		MobileSync sync = new MobileSync();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		assertEquals(enumSyncResult.OK, sync.AuthenticateRemotely("bob", "secret", true, true).Result);
		String deviceID = app.GetDeviceID();
		// The server's AssignDevice stores the matched account's userID on the device, so "5"
		// shows the server tied this device to bob.
		assertEquals("5", server.Device(deviceID).get("userID"));
		assertEquals(12, prefs.getInt("UnitID", -1));
		assertEquals("Truck 12", prefs.getString("UnitName", ""));
		assertEquals("TRK-12", prefs.getString("StrUnitID", ""));
		assertEquals("L-100", prefs.getString("LoadNumber", ""));
		assertTrue(prefs.getBoolean("LoggedIn", false));
		assertEquals("Bob Driver", Query("SELECT Name FROM Users WHERE UserID = 5"));

		// The known device id is sent and kept by the token and tag forms
		assertEquals(enumSyncResult.OK, sync.AuthenticateRemotelyByToken("tok-ann", false, false).Result);
		assertEquals("Ann Co", Query("SELECT Name FROM Users WHERE UserID = 6"));
		assertEquals(enumSyncResult.OK, sync.AuthenticateRemotelyRfidTag("04A1B2C3", false, false).Result);
		assertEquals(deviceID, app.GetDeviceID());
		// Index 2 is the third Authenticate call, the tag login (0 password, 1 token), so its mode
		// must be "2".
		assertEquals("2", server.Calls("Authenticate").get(2).get("mode"));

		// Emptying Users first shows that the co-user reply's Users row is written again by this
		// call and is not left over from the token login.
		Exec("DELETE FROM Users");
		assertEquals(enumSyncResult.OK, sync.AuthenticateCoUserRemotely("ann", "pass2", false).Result);
		assertEquals(deviceID, server.Calls("AuthenticateCoUser").get(0).get("deviceID"));
		assertEquals("Ann Co", Query("SELECT Name FROM Users WHERE UserID = 6"));

		assertEquals(enumSyncResult.OK, sync.AuthenticateForProvisioning("bob", "secret").Result);
		assertEquals(5, app.GetAttributeAsInt("PROV_USERID"));
		assertEquals("Bob Driver", app.GetAttributeAsString("PROV_USERNAME"));
	}

	/** A wrong password is the server's message (SVRMESSAGE); an unknown login (401) is INVALIDCREDENTIALS; neither logs in. */
	@Test
	public void WrongCredentials() throws Exception {
		app.InitializeApp(app);
		MobileSync sync = new MobileSync();

		// bob exists but the password differs, so the server answers 200 with code 0 and this
		// message rather than 401.
		beSyncResult result = sync.AuthenticateRemotely("bob", "wrong", true, true);
		assertEquals(enumSyncResult.SVRMESSAGE, result.Result);
		assertEquals("Invalid password for bob", result.ServerMessage);
		assertEquals(enumSyncResult.SVRMESSAGE, sync.AuthenticateCoUserRemotely("ann", "wrong", false).Result);
		// No account has this token, so Account returns null and the server replies 401.
		assertEquals(enumSyncResult.INVALIDCREDENTIALS, sync.AuthenticateRemotelyByToken("tok-nobody", true, true).Result);
		assertEquals(enumSyncResult.INVALIDCREDENTIALS, sync.AuthenticateForProvisioning("zed", "secret").Result);

		assertEquals("", app.GetDeviceID());
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).contains("LoggedIn"));
		assertEquals(null, Query("SELECT Name FROM Users"));
	}
}
