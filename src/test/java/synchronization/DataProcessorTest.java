/*
 * Checks DataProcessor writing downloaded rows into the local database, using SyncTestBase's Xml,
 * Query and database setup. XML strings insert, update by key and delete Users rows. JSON pages
 * carry an entity name, remaining count, sequence and delete flag for each row. A processor reused
 * across pages keeps adding to a per-entity summary and an acknowledgement list. A Scripts row
 * runs its Command as SQL, and a row for an unknown table makes ProcessData return false without
 * an acknowledgement.
 */
package synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DataProcessorTest extends SyncTestBase {

	/**
	 * Builds one JSON page entry with the keys DataProcessor reads: the id that is acknowledged
	 * back, entityname, remaining, sequence, isdeleted and the XML row.
	 */
	private static JSONObject Row(int id, String entity, int remaining, int sequence, boolean deleted, String row) throws Exception {
		return new JSONObject().put("id", id).put("entityname", entity).put("remaining", remaining).put("sequence", sequence)
				.put("isdeleted", deleted).put("xmlrow", row);
	}

	/** J7: an XML string inserts, updates by key and deletes; JSON pages do the same, run Scripts rows and count and acknowledge each. */
	@Test
	public void J7_IntegratesXmlAndJsonPages() throws Exception {
		Robolectric.buildService(SyncAgent.class).create(); // reports the progress of JSON pages
		assertTrue(new DataProcessor("D1", 5, Xml("Users", false, "<Users UserID=\"7\"><Login>cy</Login><Name>Cy</Name></Users>")).ProcessData());
		assertTrue(new DataProcessor("D1", 5, Xml("Users", false, "<Users UserID=\"7\"><Login>cy</Login><Name>Cyd</Name></Users>")).ProcessData());
		// The same UserID sent twice leaves one row with the second Name, and downloaded rows are
		// expected to have Uploaded 1, giving "1 Cyd 1".
		assertEquals("1 Cyd 1", Query("SELECT COUNT(*) || ' ' || Name || ' ' || Uploaded FROM Users"));
		assertTrue(new DataProcessor("D1", 5, Xml("Users", true, "<Users UserID=\"7\"></Users>")).ProcessData());
		assertNull(Query("SELECT Name FROM Users"));

		beSyncInfo info = new beSyncInfo();
		info.SyncType = beSyncInfo.enumSyncType.JSON;
		info.Obj = new JSONArray().put(Row(11, "Users", 4, 1, false, "<Users UserID=\"8\"><Login>di</Login><Name>Di</Name></Users>"))
				.put(Row(12, "Users", 4, 2, false, "<Users UserID=\"9\"><Login>ed</Login><Name>Ed</Name></Users>"));
		DataProcessor data = new DataProcessor(info);
		assertTrue(data.ProcessData());
		// Each page's remaining value drops by two once its two rows are processed: 4 becomes 2
		// here, and 2 becomes 0 after the next page.
		assertEquals(2, data.Remaining);
		// Reusing the processor with a new page keeps its summary and acknowledgements, so the
		// counts below cover both pages.
		data.syncInfo.Obj = new JSONArray()
				.put(Row(13, "Scripts", 2, 1, false, "<Scripts><Command>UPDATE Users SET Name = 'Dee' WHERE UserID = 8</Command></Scripts>"))
				.put(Row(14, "Users", 2, 2, true, "<Users UserID=\"9\"></Users>"));
		assertTrue(data.ProcessData());
		assertEquals(0, data.Remaining);
		assertEquals("Dee", Query("SELECT Name FROM Users WHERE UserID = 8"));
		assertNull(Query("SELECT Name FROM Users WHERE UserID = 9"));
		// Three Users rows arrived but the summary holds 2, so not every Users row adds to this
		// count.
		assertEquals(2, data.jsonSummary.getInt("Users"));
		// All four rows are acknowledged, the Scripts row included, in arrival order, with row 14
		// last.
		assertEquals(4, data.jsonACKS.length());
		assertEquals(14, data.jsonACKS.getJSONObject(3).getInt("ID"));
		// A row that cannot be written is not acknowledged, so the server sends it again
		data.syncInfo.Obj = new JSONArray().put(Row(15, "NoSuchTable", 1, 1, false, "<NoSuchTable ID=\"1\"></NoSuchTable>"));
		assertFalse(data.ProcessData());
		assertEquals(4, data.jsonACKS.length());
	}
}
