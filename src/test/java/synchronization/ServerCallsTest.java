/*
 * Checks each remaining MobileSync call against SyncServer: the parameters the server recorded and
 * how its reply maps into a beSyncResult. Ok asserts the OK result, then looks up the latest
 * recorded call of one action, compares one parameter and hands back Data for further checks. The
 * error test covers a server message inside the data, a refused upload on both the REST and SOAP
 * paths, a 401 reply and a 404 reply.
 */
package synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import synchronization.beSyncResult.enumSyncResult;

public class ServerCallsTest extends SyncTestBase {

	/** The call's result is OK with data, and the server's last call of action got value as param. */
	private String Ok(beSyncResult result, String action, String param, String value) {
		// The server message is the assertion's text, so a failed call shows why it failed.
		assertEquals(result.ServerMessage, enumSyncResult.OK, result.Result);
		// Calls keeps every call of an action in order, so the last one is the call just made.
		Map<String, String> call = server.Calls(action).get(server.Calls(action).size() - 1);
		assertEquals(value, call.get(param));
		return result.Data;
	}

	/** J11: each other call reaches the server with its parameters and maps the reply. */
	@Test
	public void J11_OtherServerCalls() throws Exception {
		String deviceID = Login();
		MobileSync sync = new MobileSync();
		sync.WSURL = url;

		// The server finds the account by token and builds its summary JSON from that account's
		// userID, so tok-bob gives 5.
		assertEquals(5, new JSONObject(Ok(sync.CalculateHOS("tok-bob"), "CalculateHOS", "deviceID", deviceID)).getInt("UserID"));
		// The device id is already known to the server, so AssignDevice keeps it and returns it as
		// the data.
		assertEquals(deviceID, Ok(sync.RegisterToPushNotification("pn-1"), "RegisterToPushNotification", "pnToken", "pn-1"));
		assertEquals(3, new JSONArray(Ok(sync.GetAppInfo(1, deviceID, 5), "GetAppInfo", "userID", "5")).getJSONObject(0).getInt("VersionCode"));

		// Each QueueRow gets the next row id; acknowledging these two ids removes them from the
		// device queue, so Pending drops by exactly 2.
		int first = server.QueueRow(deviceID, "Users", false, "<Users UserID=\"7\"/>");
		int second = server.QueueRow(deviceID, "Users", false, "<Users UserID=\"8\"/>");
		int pending = server.Pending(deviceID);
		assertEquals("1", Ok(sync.SendTxACK(first, beSyncInfo.enumACK.ACK), "SendTxACK", "msgID", String.valueOf(first)));
		JSONArray acks = new JSONArray().put(new JSONObject().put("ID", second).put("Type", beSyncInfo.enumACK.ACK.getValue()));
		// The server reads only the "ID" numbers from the ACKs text with a regex and counts the
		// rows each one removed, so one id gives "1".
		assertEquals("1", Ok(sync.SendTxACKs(acks), "SendTxACKs", "ACKs", acks.toString()));
		assertEquals(pending - 2, server.Pending(deviceID));

		// UploadData returns the number of element children of the root: Upload holds one Users
		// element, hence "1".
		assertEquals("1", Ok(sync.UploadData(1, deviceID, 5, "<Upload><Users UserID=\"5\"/></Upload>"), "UploadData", "userID", "5"));
		assertEquals("{\"result\":true}", Ok(sync.UploadData_SOAP(1, deviceID, 5, "<Upload><Tracker ID=\"1\"/></Upload>"),
				"UploadData_SOAP", "xmlData", "<Upload><Tracker ID=\"1\"/></Upload>"));
		// Uploads holds the REST and the SOAP xmlData together, one of each here.
		assertEquals(2, server.Uploads(deviceID).size());
		assertEquals("7", Ok(sync.UpdateVersion(1, deviceID, 7, "{}"), "UpdateDeviceVersion", "encrypted", "1"));
		assertEquals("7", server.Device(deviceID).get("appVersion"));
		// The reply is how many rows of that entity the data folder's rows.txt holds, not how many
		// were queued again.
		assertEquals("2", Ok(sync.ProcessRawDataRequest(1, deviceID, 5, "Users", 5000), "ProcessRawDataRequest", "entityName", "Users"));
		assertEquals("USA 70 hour / 8 day", Ok(sync.GetModuleInfo(1, deviceID, "tok-bob", "HOS_RULES", 0, "", "", "", "en"), "GetModuleInfo", "key", "HOS_RULES"));
		Ok(sync.SubmitEmail(5, 12, "body", "Trip", "a@b.c", "Bob", "", false, 1, "", 1.5, 2.5), "SubmitEmail", "subject", "Trip");
		assertEquals("2.5", server.Calls("SubmitEmail").get(0).get("longitude"));
	}

	/** SVREXCEPTION data is a server message; refused data is FAILED; a non-200 reply maps per call. */
	@Test
	public void ServerErrors() throws Exception {
		String deviceID = Login();
		MobileSync sync = new MobileSync();

		// An unknown key yields data starting with SVREXCEPTION and code 0; the app is expected to
		// report the message and clear Data.
		beSyncResult result = sync.GetModuleInfo(1, deviceID, "", "NOPE", 0, "", "", "", "en");
		assertEquals(enumSyncResult.SVRMESSAGE, result.Result);
		assertEquals("Unknown module NOPE", result.ServerMessage);
		assertEquals("", result.Data);

		// Data the server refuses (code 0, SOAP result false) is FAILED
		sync.WSURL = url;
		// "not xml" fails the parse: the REST reply has code 0 and the SOAP reply carries
		// {"result":false}.
		assertEquals(enumSyncResult.FAILED, sync.UploadData(1, deviceID, 5, "not xml").Result);
		assertEquals(enumSyncResult.FAILED, sync.UploadData_SOAP(1, deviceID, 5, "not xml").Result);

		assertEquals(enumSyncResult.INVALIDCREDENTIALS, sync.CalculateHOS("tok-nobody").Result); // 401
		// The path then starts with /missing/, so Route matches no POST rule and returns 404.
		sync.RESTURL = url + "missing/"; // 404
		result = sync.GetAppInfo(1, deviceID, 5);
		assertEquals(enumSyncResult.CONNECTIONERROR, result.Result);
		assertEquals("HttpException RESPONSE_INVALID", result.ServerMessage);

	}
}
