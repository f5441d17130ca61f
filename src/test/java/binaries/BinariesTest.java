/*
 * Tests binary sync against a local stub server: rows are seeded in the Binaries table, sync is
 * started through the timer intent, SyncBinaries, ExportBinariesToAWS or UploadFileToAWS, and the
 * row columns and files the server stored are then checked. setUp points the report and endpoint
 * preferences at the stub, starts it on the fixed port and marks the agent's binary sync as
 * started. The Exec and Col helpers open and close their own connection for each statement.
 * Uploads can finish on other threads, so tests poll with Await and keep idling the main looper
 * meanwhile.
 */
package binaries;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import dataaccess.ConnectionManager;
import general.MainReceiver;
import general.Registry;
import general.enumAWSRepositories;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SyncServer;
import synchronization.SyncAgent;
import synchronization.beSyncInfo;
import synchronization.brSync;

/** J10: binaries uploaded (SERVER_1 through Sync/UploadFile, S3_BUCKET through TransferUtility) and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class BinariesTest {

    // resource_remote_path is pinned to port 18080, so the server takes it here.
    private SyncServer server;
    private SyncAgent agent;
    private Registry app;

    @Before
    public void setUp() throws Exception {
        app = Registry.GetInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reportURL", "http://127.0.0.1:18080/")
                .putString("aws_endpoint", "http://127.0.0.1:18080/s3").commit();
        app.SetDeviceID("dev-bin");
        // Binding to port 0 makes the OS pick an unused UDP port; the socket is closed at once so
        // the server can take that port.
        DatagramSocket free = new DatagramSocket(0);
        int udp = free.getLocalPort();
        free.close();
        // Another run on this machine (the start command) may hold 18080 for a while.
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = SyncServer.Start(new File("stubs/data"), 18080, udp);
            } catch (BindException ex) {
                if (System.currentTimeMillis() > end) throw ex;
                Thread.sleep(500);
            }
        }
        // The repository is static, so each test starts from SERVER_1 even when an earlier test
        // switched it to S3_BUCKET.
        Registry.AWSRepository = enumAWSRepositories.SERVER_1;
        agent = Robolectric.buildService(SyncAgent.class).create().get();
        // The private status field is set through reflection before any test triggers a sync.
        Field status = SyncAgent.class.getDeclaredField("SYNCSTATUS_BINARIES");
        status.setAccessible(true);
        status.set(agent, beSyncInfo.enumSyncStatus.STARTED);
    }

    @After
    public void tearDown() {
        // Stopping frees the fixed port, so the next test's setUp can bind it again.
        server.Stop();
    }

    @Test
    public void J10_Binaries() throws Exception {
        byte[] data = "photo bytes".getBytes();
        Pending("b1", data);

        // The sync is started through the receiver's timer message, and the upload can finish
        // after onReceive returns, so the row is polled.
        new MainReceiver().onReceive(app, new Intent().putExtra("Type", "SYNCBINARIES_TIMER"));

        Await(() -> "1".equals(Col("b1", "Exported")));
        // With 11 bytes of data the row should read "images/|b1.jpg|11": the folder, the GUID plus
        // the extension, and the byte count.
        assertEquals("images/|b1.jpg|" + data.length, Col("b1", "RemoteFolder") + "|" + Col("b1", "FileName") + "|" + Col("b1", "FileSize"));
        assertArrayEquals(data, server.StoredFile("images/b1.jpg"));
        assertEquals("dev-bin", server.Calls("UploadFile").get(0).get("DeviceID"));
    }

    @Test
    public void s3UploadsThroughTransferUtility() throws Exception {
        Registry.AWSRepository = enumAWSRepositories.S3_BUCKET;
        byte[] data = "s3 bytes".getBytes();
        Pending("s1", data);

        agent.SyncBinaries();

        Await(() -> "1".equals(Col("s1", "Exported")));
        // Through S3_BUCKET, the same relative path is stored under the bucket's prefix on the
        // stub.
        assertArrayEquals(data, server.StoredFile("ptlib-binaries/images/s1.jpg"));
        assertTrue(Integer.parseInt(Col("s1", "TransferID")) > 0);
        assertEquals("images/|s1.jpg|" + data.length, Col("s1", "RemoteFolder") + "|" + Col("s1", "FileName") + "|" + Col("s1", "FileSize"));

        // A stored transfer id that the transfer utility no longer holds: the file goes up again.
        Pending("s4", data);
        Exec("UPDATE Binaries SET TransferID = 99999 WHERE GUID = 's4'");
        agent.SyncBinaries();
        Await(() -> "1".equals(Col("s4", "Exported")));

        // ExportBinariesToAWS takes the same upload; UploadFileToAWS keys by FileName and blocks.
        Pending("s2", data);
        assertTrue(new brSync().ExportBinariesToAWS("1", 1));
        Await(() -> "1".equals(Col("s2", "Exported")));
        assertArrayEquals(data, server.StoredFile("ptlib-binaries/images/s2.jpg"));

        // This binary has a FileName that differs from its GUID, so the stored object and the
        // updated row show which of the two keys the upload uses.
        final beBinary binary = new beBinary();
        binary.GUID = "s3";
        binary.LocalPath = Pending("s3", "direct".getBytes()).getPath();
        binary.FileName = "named";
        binary.Extension = "jpg";
        // The blocking upload runs on its own thread, so the test thread can keep idling the main
        // looper in Await until the call returns.
        FutureTask<Boolean> upload = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() {
                return new brSync().UploadFileToAWS(binary);
            }
        });
        new Thread(upload).start();
        Await(upload::isDone);
        assertTrue(upload.get());
        assertArrayEquals("direct".getBytes(), server.StoredFile("ptlib-binaries/images/named.jpg"));
        Await(() -> "1|named.jpg".equals(Col("s3", "Exported") + "|" + Col("s3", "FileName")));
    }

    @Test
    public void missingFileIsDeletedAndFailedUploadCountsAttempt() throws Exception {
        // The row still points at the file after it is deleted, so sync finds no file and marks
        // the row deleted rather than uploading it.
        Pending("gone", "x".getBytes()).delete();
        // A zero-byte file fails to upload: the row stays unexported and undeleted, and one
        // attempt is counted.
        Pending("empty", new byte[0]);

        agent.SyncBinaries();

        assertEquals("1", Col("gone", "IsDeleted"));
        assertEquals("0|1|0", Col("empty", "Exported") + "|" + Col("empty", "Attempts") + "|" + Col("empty", "IsDeleted"));
        assertTrue(Col("empty", "TransferState").startsWith("FAILED-"));
        assertNull(server.StoredFile("images/empty.jpg"));
    }

    @Test
    public void downloadWritesFileOrCountsAttempt() throws Exception {
        String guid = "3f2a9c1e-7b4d-4e8a-9c21-5d6e7f8a9b01";
        // Both rows wait for download; only the first GUID has a matching file under the stub's
        // BINARY resources, so "unknown" fails.
        Exec("INSERT INTO Binaries (GUID, FileName, TypeID, ToDownload, Exported) VALUES (?, 'got.png', 1, 1, 1)", guid);
        Exec("INSERT INTO Binaries (GUID, FileName, TypeID, ToDownload, Exported) VALUES (?, 'no.png', 1, 1, 1)", "unknown");

        agent.SyncBinaries();

        File written = new File(new File(app.getFilesDir(), "images"), "got.png");
        assertEquals("0|" + written.getPath(), Col(guid, "ToDownload") + "|" + Col(guid, "LocalPath"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/resources/BINARY/" + guid).toPath()), Files.readAllBytes(written.toPath()));
        // A failed fetch counts an attempt; DownloadBinaries re-queries until the row reaches 3.
        assertEquals("1|3", Col("unknown", "ToDownload") + "|" + Col("unknown", "Attempts"));
        assertEquals(guid, server.Calls("Resources").get(0).get("id"));
    }

    /** A pending row whose file (in the files dir) holds data. */
    private File Pending(String guid, byte[] data) throws Exception {
        // The row sets only GUID, LocalPath and TypeID, so every other column takes the table's
        // default; the file is returned so callers can delete it or reuse its path.
        File file = new File(app.getFilesDir(), guid + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Exec("INSERT INTO Binaries (GUID, LocalPath, TypeID) VALUES (?, ?, 1)", guid, file.getPath());
        return file;
    }

    private void Exec(String sql, Object... args) {
        ConnectionManager manager = new ConnectionManager();
        manager.GetConnection();
        manager.sqliteDBInstance.execSQL(sql, args);
        manager.CloseConnection();
    }

    private String Col(String guid, String column) {
        ConnectionManager manager = new ConnectionManager();
        manager.GetConnection();
        // The column name is concatenated into the SQL and the GUID is bound; null comes back when
        // no row matches, and the connection is closed even if the query throws.
        try (Cursor c = manager.sqliteDBInstance.rawQuery("SELECT " + column + " FROM Binaries WHERE GUID = ?", new String[] { guid })) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            manager.CloseConnection();
        }
    }

    /** Up to 20 s, running what the SDK posts to the main looper meanwhile. */
    private static void Await(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 20 s; the final check calls done once more, so a condition
        // met right at the deadline still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }
}
