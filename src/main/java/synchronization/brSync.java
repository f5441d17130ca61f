/*
 * Moves local SQLite data and files to and from a server. SendNewDataToServer turns each pending
 * row of a sync table into an XML fragment, sends it through MobileSync, and on success flags or
 * deletes the rows it covered. SendTrackingByUDP sends Tracker messages as datagrams and flags
 * each one that gets a reply. The binary methods select pending Binaries rows and hand each to
 * UploadBinary, which uploads either through MobileSync or the S3 TransferUtility; in the S3 case,
 * UploadListener records the outcome when the transfer changes state. DownloadBinaries fetches
 * pending downloads in batches of ten. Methods that query tables directly open their own
 * ConnectionManager and close it in a finally block.
 */
package synchronization;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import binaries.beBinary;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;
import general.enumAWSRepositories;

import gps.LocationService;

import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class brSync {

    /**
     * Set to the number of rows fetched for an upload run and lowered by one as each file
     * finishes: in UploadBinary for the MobileSync path, in UploadListener for the S3 path. It is
     * reset to 0 when a run stops early or fails. It is an instance field, so every brSync object
     * keeps its own count.
     */
    public int BINARIES_PROCESSING = 0;
    /**
     * Static, so it is shared by every brSync instance and only one UDP send loop runs at a time.
     * SendTrackingByUDP reads and sets it under a lock on brSync.class and clears it after the
     * loop.
     */
    public static boolean SOCKET_SENDING = false;
    /**
     * Size in bytes of the buffer for a UDP reply. DatagramPacket drops any bytes of a longer
     * datagram beyond this length.
     */
    public static int BUFFER_SIZE = 2048;
    /**
     * Milliseconds a UDP receive waits for a reply. When it expires, receive throws and the send
     * loop counts a failure.
     */
    public static int SOCKET_TIMEOUT_RECEIVING = 6000;
    /**
     * Set on the socket before the send loop. setSoTimeout only governs blocking receives, and
     * each iteration replaces it with SOCKET_TIMEOUT_RECEIVING.
     */
    public static int SOCKET_TIMEOUT_SENDING = 6000;


    // region Synchronization

    public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception {

        // A new daSync is created on every call, and its exceptions propagate to the caller as
        // declared.
        return new daSync().GetSyncObjectsUpload();

    }

    public ArrayList<beSyncObject> GetSyncObjects(final String tableName) throws Exception {

        // tableName is passed through unchanged; any selection by it is done inside daSync.
        return new daSync().GetSyncObjects(tableName);

    }

    public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception {

        return new daSync().GetSyncObjectsWithAfterDownload();

    }

    /**
     * Sends at most 100 rows per call, one request per row. The loop stops early once a send
     * reports CONNECTIONERROR and leaves the remaining rows for a later call. Any other failure
     * moves on to the next row. The method returns the result of the last send.
     */
    public beSyncResult SendNewDataToServer(final int AppID, final String DeviceID, final int UserID, final beSyncObject mbObject) {

        // If the query returns no rows or fails before any send, this freshly built result is what
        // the caller gets back.
        beSyncResult bWSSyncResult = new beSyncResult();
        ConnectionManager manager = null;
        SQLiteDatabase db;
        Cursor tableCursor = null;
        String whereStatement = "";
        String sql;
        String value;
        String columnName;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();

            // Reading the table data
            db = manager.sqliteDBInstance;
            // Taken once before reading. The closing UPDATE or DELETE only touches rows whose
            // UpdatedOn, compared as text in SQL, is not later than this value, so a row changed
            // after this point stays pending for the next run.
            String today = DateTimeFunctions.GetUTCDateTimeAsString();
            // FilterToApply is spliced in verbatim, so it must be a valid SQL condition and must
            // not be null. For example, the filter "Uploaded = 0" on table T gives "SELECT * FROM
            // T WHERE Uploaded = 0 LIMIT 100;".
            if (!mbObject.FilterToApply.equals(""))
                sql = "SELECT * FROM " + mbObject.TableName + " WHERE " + mbObject.FilterToApply + " LIMIT 100;";
            else
                sql = "SELECT * FROM " + mbObject.TableName + " LIMIT 100;";


            tableCursor = db.rawQuery(sql, null);

            if (tableCursor != null) {

                if (tableCursor.getCount() > 0) {

                    // MappedColumns is a comma-separated list, and each entry is trimmed before
                    // use. "ID, Name" becomes "ID" and "Name".
                    String[] fields = mbObject.MappedColumns.split(",");
                    // A column counts as a field or a key only when its entry in the matching
                    // schema table is present and non-empty. Mapped columns found in neither table
                    // are never sent.
                    Hashtable<String, String> tableFields = manager.GetFieldsSchema(mbObject.TableName);
                    Hashtable<String, String> tableKeys = manager.GetKeyFieldsSchema(mbObject.TableName);

                    // Set when any column holds a blob longer than one byte; it routes the row to
                    // UploadData_SOAP instead of UploadData.
                    Boolean useSoap = false;
                    int fieldType;

                    MobileSync msTask = new MobileSync();
                    daSync daTask = new daSync();
                    SyncAgent saAgent = SyncAgent.GetInstance();

                    // A new serializer and writer are made for every row, so each request carries
                    // exactly one row.
                    XmlSerializer serializer;
                    StringWriter writer;

                    //Send the data row by row
                    while (tableCursor.moveToNext() && bWSSyncResult.Result != beSyncResult.enumSyncResult.CONNECTIONERROR) {

                        //Create a XML serializer
                        serializer = Xml.newSerializer();
                        writer = new StringWriter();
                        // Cleared for each row so a message from the previous row's send is not
                        // mistaken for this one's.
                        bWSSyncResult.ServerMessage = "";
                        serializer.setOutput(writer);
                        // startDocument writes an XML declaration ahead of the Upload element; it
                        // is cut off again after serializing.
                        serializer.startDocument("UTF-8", true);
                        serializer.startTag("", "Upload");
                        // The table name becomes an element name, so it must be a valid XML name.
                        serializer.startTag("", mbObject.TableName);
                        // Reset for each row so key conditions and the SOAP choice from the
                        // previous row do not carry over.
                        whereStatement = "";
                        useSoap = false;

                        // First pass: key columns become attributes of the table element and build
                        // the WHERE condition for this row. It must run before the second pass,
                        // because XmlSerializer only accepts attributes right after startTag,
                        // before any child element is written.
                        for (int i = 0; i < fields.length; i++) {

                            try {

                                // A value left null means the column is skipped, both as an
                                // attribute and in the condition.
                                value = null;
                                // getType overwrites it before it is used.
                                fieldType = Cursor.FIELD_TYPE_STRING;
                                columnName = fields[i].trim();

                                if (tableKeys.get(columnName) != null && !(tableKeys.get(columnName).equals(""))) {

                                    int idx = tableCursor.getColumnIndex(columnName);
                                    // getColumnIndex gives -1 when the column is not in the result
                                    // set, and such a column is skipped.
                                    if (idx > -1) {

                                        fieldType = tableCursor.getType(idx);

                                        switch (fieldType) {

                                            // For an SQL NULL, the SQLite cursor's getString
                                            // returns null, so a NULL key is left out of the
                                            // attribute list and the condition.
                                            case Cursor.FIELD_TYPE_NULL:
                                            case Cursor.FIELD_TYPE_STRING:
                                                value = tableCursor.getString(idx);
                                                break;

                                            case Cursor.FIELD_TYPE_INTEGER:
                                                // Written in decimal, so the integer 42 becomes
                                                // "42".
                                                value = String.valueOf(tableCursor.getInt(idx));
                                                break;

                                            case Cursor.FIELD_TYPE_FLOAT:
                                                // Written through String.valueOf(double), so 2.5
                                                // becomes "2.5" and a stored REAL 3 becomes "3.0".
                                                value = String.valueOf(tableCursor.getDouble(idx));
                                                break;

                                            case Cursor.FIELD_TYPE_BLOB:

                                                // A blob of more than one byte is sent
                                                // Base64-encoded and forces the SOAP call. A blob of
                                                // zero or one byte is sent as the literal text
                                                // "null".
                                                byte[] dataBytes = tableCursor.getBlob(idx);
                                                if (dataBytes.length > 1) {
                                                    useSoap = true;
                                                    value = Base64.encodeToString(dataBytes, Base64.DEFAULT);
                                                } else {
                                                    value = "null";
                                                }
                                                break;
                                        }

                                        // The condition is built from the same text that was sent.
                                        // Keys ID=5 and Code O'Brien give "ID='5' AND
                                        // Code='O''Brien'".
                                        if (value != null) {

                                            serializer.attribute("", columnName, value);

                                            // Quotes are doubled so the value stays a single SQL literal
                                            if (!whereStatement.equals(""))
                                                whereStatement = whereStatement + " AND " + columnName + "='" + value.replace("'", "''") + "'";
                                            else
                                                whereStatement = columnName + "='" + value.replace("'", "''") + "'";

                                        }
                                    }
                                }

                            } catch (Exception bException) {

                                // A failing column is published and skipped, and the row is still
                                // sent with its other columns.
                                ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "SendNewDataToServer.KeyColumns", false);

                            }

                        }

                        // Second pass: each mapped column found in the field schema becomes a
                        // child element <column>value</column>. A column present in both schemas
                        // is sent twice, once as an attribute and once as an element.
                        for (int x = 0; x < fields.length; x++) {

                            try {

                                value = null;
                                fieldType = Cursor.FIELD_TYPE_STRING;
                                columnName = fields[x].trim();

                                if (tableFields.get(columnName) != null && !(tableFields.get(columnName).equals(""))) {

                                    int idx = tableCursor.getColumnIndex(columnName);
                                    if (idx > -1) {

                                        fieldType = tableCursor.getType(idx);

                                        switch (fieldType) {

                                            case Cursor.FIELD_TYPE_NULL:
                                            case Cursor.FIELD_TYPE_STRING:
                                                value = tableCursor.getString(idx);
                                                break;

                                            case Cursor.FIELD_TYPE_INTEGER:
                                                value = String.valueOf(tableCursor.getInt(idx));
                                                break;

                                            case Cursor.FIELD_TYPE_FLOAT:
                                                value = String.valueOf(tableCursor.getDouble(idx));
                                                break;

                                            case Cursor.FIELD_TYPE_BLOB:

                                                byte[] dataBytes = tableCursor.getBlob(idx);
                                                if (dataBytes.length > 1) {
                                                    useSoap = true;
                                                    value = Base64.encodeToString(dataBytes, Base64.DEFAULT);
                                                } else {
                                                    value = "null";
                                                }
                                                break;
                                        }

                                        if (value != null) {

                                            // text() escapes XML special characters, so values
                                            // need no escaping here.
                                            serializer.startTag("", columnName);
                                            serializer.text(value);
                                            serializer.endTag("", columnName);

                                        }
                                    }
                                }

                            } catch (Exception bException) {

                                ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "SendNewDataToServer.Elements", false);

                            }
                        }

                        // Tags close in reverse order of opening: the table element first, then
                        // Upload.
                        serializer.endTag("", mbObject.TableName);
                        serializer.endTag("", "Upload");
                        serializer.endDocument();

                        // The first '>' ends the XML declaration, so keeping everything after it
                        // leaves the fragment starting at <Upload>. For example, "<?xml
                        // ...?><Upload><T ID=\"5\">..." becomes "<Upload><T ID=\"5\">...".
                        value = writer.toString();

                        // Cut the headers
                        value = value.substring(value.indexOf(">") + 1, value.length());

                        // The SOAP variant is chosen per row, only for rows carrying a Base64
                        // blob.
                        if (useSoap)
                            bWSSyncResult = msTask.UploadData_SOAP(AppID, DeviceID, UserID, value);
                        else
                            bWSSyncResult = msTask.UploadData(AppID, DeviceID, UserID, value);

                        //Clear ExceptionsLog and Tracker
                        if (bWSSyncResult.Result == beSyncResult.enumSyncResult.OK) {

                            // The counters live on the shared SyncAgent singleton. SyncFails goes
                            // back to 0 on every success, so it counts consecutive failed sends.
                            saAgent.TotalMessagesSent = saAgent.TotalMessagesSent + 1;
                            saAgent.SyncFails = 0;

                            // Rows of these two tables are removed once sent; rows of any other
                            // table are only flagged Uploaded = 1.
                            if (mbObject.TableName.equals("ExceptionsLog") || mbObject.TableName.equals("Tracker")) {

                                sql = "DELETE FROM " + mbObject.TableName;

                            }
                            else {     // Update uploaded df

                                sql = "UPDATE " + mbObject.TableName + " SET Uploaded = 1";

                            }

                            // With key ID='5', filter "Uploaded = 0" and time T, this gives
                            // "UPDATE X SET Uploaded = 1 WHERE ID='5' AND Uploaded = 0 AND
                            // UpdatedOn <= 'T'". Without key values, the statement is not limited
                            // to this row: it covers every row matching the filter and time bound.
                            if (!whereStatement.equals("")) {

                                sql = sql + " WHERE " + whereStatement;

                                if (!mbObject.FilterToApply.equals(""))
                                    sql = sql + " AND " + mbObject.FilterToApply + " AND UpdatedOn <= '" + today + "'";
                                else
                                    sql = sql + " AND UpdatedOn <= '" + today + "'";

                            }
                            else {

                                if (!mbObject.FilterToApply.equals(""))
                                    sql = sql + " WHERE " + mbObject.FilterToApply + " AND UpdatedOn <= '" + today + "'";
                                else
                                    sql = sql + " WHERE UpdatedOn <= '" + today + "'";
                            }

                            // The DELETE or UPDATE goes through daSync, not through this method's
                            // open connection.
                            daTask.ExecuteQuery(sql);

                        }
                        else {

                            // The row stays unflagged, so the next call picks it up again.
                            saAgent.TotalMessagesFailed += 1;
                            saAgent.SyncFails += 1;

                        }
                    }

                }

            }

        } catch (Exception bException) {

            // Published as an outer failure. The method still returns whatever result the last
            // send set.
            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "SendNewDataToServer", true);

        } finally {

            // The cursor is closed before its connection is released.
            if (tableCursor != null)
                tableCursor.close();

            if (manager != null)
                manager.CloseConnection();

        }

        return bWSSyncResult;
    }

    /**
     * Sends up to 100 pending Tracker messages over one UDP socket. Each message is flagged
     * Uploaded once any reply datagram arrives. Nothing is returned, and every error ends up
     * caught here.
     */
    public void SendTrackingByUDP(final String DeviceID, final int UserID, final beSyncObject mbObject) {

        try {

            // The flag is read and set in one step, so two callers cannot both send the rows.
            boolean sending;
            // Read and set in one step under a class-wide lock, so a second caller sees true and
            // skips the send.
            synchronized (brSync.class) {
                sending = SOCKET_SENDING;
                SOCKET_SENDING = true;
            }

            // A call made while another one is sending returns without touching the database.
            if (!sending) {

                daSync daTask;
                ConnectionManager manager = null;
                Cursor cursor = null;

                try {

                    manager = new ConnectionManager();
                    manager.GetConnection();

                    // A non-empty FilterToApply replaces the Uploaded = 0 condition instead of
                    // adding to it. The filter "ID < 50" selects rows with ID below 50 whatever
                    // their Uploaded flag.
                    String queryStatement = "SELECT ID, Message FROM Tracker WHERE Uploaded = 0 LIMIT 100;";

                    if (mbObject != null && !mbObject.FilterToApply.equals(""))
                        queryStatement = "SELECT ID, Message FROM Tracker WHERE " + mbObject.FilterToApply + " LIMIT 100;";

                    cursor = manager.sqliteDBInstance.rawQuery(queryStatement, null);

                    if (cursor != null) {

                        if (cursor.getCount() > 0) {

                            String messageID;
                            String message;

                            daTask = new daSync();
                            SyncAgent saAgent = SyncAgent.GetInstance();
                            // The server address is resolved once per call. A failed lookup falls
                            // to the catch that publishes "SendTrackingByUDP".
                            InetAddress address = InetAddress.getByName(LocationService.Settings.ServerIP);
                            int port = LocationService.Settings.ServerPort;
                            // Counts exceptions in a row. A success resets it, and three in a row
                            // end the loop early.
                            int consecutiveFailures = 0;

                            // A new socket is opened for each call and closed in the finally block
                            // below.
                            DatagramSocket client_socket = new DatagramSocket();

                            try {

                                client_socket.setSoTimeout(SOCKET_TIMEOUT_SENDING);

                                // consecutiveFailures counts consecutive exceptions and is reset by each success.
                                // Three in a row, such as three receive timeouts of 6 s each, end
                                // the loop.
                                while (cursor.moveToNext() && consecutiveFailures < 3) {

                                    try {

                                        messageID = cursor.getString(0);
                                        message = cursor.getString(1);
                                        // The stored message carries the token [MESSAGEID], which
                                        // is replaced by the row's ID. For ID 17,
                                        // "...[MESSAGEID]..." becomes "...17...".
                                        message = message.replace("[MESSAGEID]", messageID);

                                        // getBytes uses the platform default charset, which is
                                        // UTF-8 on Android.
                                        byte[] sendData = message.getBytes();
                                        DatagramPacket send_packet = new DatagramPacket(sendData, sendData.length, address, port);
                                        client_socket.send(send_packet);

                                        byte[] receiveData = new byte[BUFFER_SIZE];
                                        DatagramPacket receive_packet = new DatagramPacket(receiveData, receiveData.length);
                                        // Set before every receive. A reply that does not arrive
                                        // within SOCKET_TIMEOUT_RECEIVING ms raises an exception,
                                        // which is caught below.
                                        client_socket.setSoTimeout(SOCKET_TIMEOUT_RECEIVING);
                                        client_socket.receive(receive_packet);
                                        // getData returns the whole receive buffer of BUFFER_SIZE
                                        // bytes, so any datagram that arrives passes the check
                                        // below and counts as acknowledgement.
                                        byte[] serverResponse = receive_packet.getData();

                                        if (serverResponse != null && serverResponse.length > 0) {

                                            // The ID is inserted as it was read from the ID
                                            // column.
                                            daTask.ExecuteQuery("UPDATE Tracker SET Uploaded = 1 WHERE ID = " + messageID);
                                            consecutiveFailures = 0;
                                            saAgent.TotalUDPMessagesSent += 1;
                                            // A success resets SyncUDPFails, so it counts UDP
                                            // failures in a row.
                                            saAgent.SyncUDPFails = 0;

                                        } else {

                                            saAgent.TotalUDPMessagesFailed += 1;
                                            saAgent.SyncUDPFails += 1;

                                        }

                                    } catch (Exception bException) {

                                        // Only exceptions, such as a receive timeout, raise
                                        // consecutiveFailures; the counters on SyncAgent rise as
                                        // well.
                                        consecutiveFailures += 1;
                                        saAgent.TotalUDPMessagesFailed += 1;
                                        saAgent.SyncUDPFails += 1;

                                    }

                                }

                            } catch (Exception bException) {
                            } finally {

                                // Closed even when the loop ends on an exception.
                                if (client_socket != null && !client_socket.isClosed())
                                    client_socket.close();

                            }

                        }
                    }

                } catch (Exception bException) {

                    // A query, lookup or socket-creation failure is published without rethrowing.
                    ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "SendTrackingByUDP", false);

                } finally {

                    // The cursor is closed before the connection is released.
                    if (cursor != null)
                        cursor.close();

                    if (manager != null)
                        manager.CloseConnection();

                }

                // Cleared only on the path that set it, after the database work, so the next call
                // can send again.
                SOCKET_SENDING = false;
            }

        } catch (Exception bException) {
            // Failures while publishing or releasing resources are ignored
        }
    }

    /**
     * Starts registration on a new thread and returns at once. The caller never learns the
     * outcome; failures inside the thread are published there.
     */
    public void RegisterToPushNotification(final String gcmToken) {

        try {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        MobileSync ms = new MobileSync();
                        ms.RegisterToPushNotification(gcmToken);

                    } catch (Exception bException) {
                        ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "RegisterToPushNotifications.Runnable");
                    }
                }
            });

            thread.start();

        } catch (Exception bException) {

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "RegisterToPushNotification", false);

        }
    }

    /**
     * Returns whatever daSync.Maintenance reports.
     */
    public boolean Maintenance() {

        return new daSync().Maintenance();

    }

    // endregion

    // region Binaries - Multi Upload

    public boolean ExportBinariesToAWS(final String DeviceID, final int UserID) {

        // Uploads up to 100 Binaries rows with Exported = 0, one at a time, and stops at the first
        // file UploadBinary reports false for. It returns false only when an exception escapes
        // this method, so true can come back after an early stop.
        boolean performNext = true;
        ConnectionManager manager = null;
        Cursor binariesCursor = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();

            // COALESCE turns a NULL LocalPath into "". new File("") does not exist, so
            // UploadBinary marks such a row deleted instead of uploading it.
            binariesCursor = manager.sqliteDBInstance.rawQuery("SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID FROM Binaries WHERE Exported = 0 LIMIT 100;", null);

            if (binariesCursor != null) {

                if (binariesCursor.getCount() > 0) {

                    beBinary mbBinary;
                    BINARIES_PROCESSING = binariesCursor.getCount();
                    performNext = true;
                    mbBinary = new beBinary();

                    while (binariesCursor.moveToNext() && performNext) {

                        mbBinary = new beBinary();
                        mbBinary.GUID = binariesCursor.getString(binariesCursor.getColumnIndex("GUID"));
                        mbBinary.LocalPath = binariesCursor.getString(binariesCursor.getColumnIndex("LocalPath"));

                        try {

                            // The text after the last dot: "/data/a/photo.jpg" gives "jpg". A path
                            // with no dot gives lastIndexOf -1, so the whole path becomes the
                            // extension.
                            mbBinary.Extension = mbBinary.LocalPath.substring(mbBinary.LocalPath.lastIndexOf(".") + 1, mbBinary.LocalPath.length());

                        } catch (Exception bException) {

                            bException.printStackTrace();

                        }

                        mbBinary.TypeID = beBinary.enumBinaryType.fromInteger(binariesCursor.getInt(binariesCursor.getColumnIndex("TypeID")));

                        // A false result ends the loop, and the rows left in the cursor wait for a
                        // later call.
                        performNext = UploadBinary(mbBinary);

                    }

                    // An early stop leaves files uncounted, so the progress count is cleared.
                    if (!performNext)
                        BINARIES_PROCESSING = 0;

                }
            }

        } catch (Exception bException) {

            BINARIES_PROCESSING = 0;

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadBinariesToS3", false);
            return false;

        } finally {

            if (binariesCursor != null)
                binariesCursor.close();

            if (manager != null)
                manager.CloseConnection();

        }

        return true;
    }

    /**
     * Uploads one file to the configured bucket under remote folder plus FileName.Extension and
     * blocks until the transfer leaves WAITING and IN_PROGRESS. It returns true only for
     * COMPLETED. Any other state that ends the wait, such as a pause or waiting for network, gives
     * false.
     */
    public boolean UploadFileToAWS(final beBinary resource){

        String remote_folder = "";
        String file_name = "";
        String key_name = "";
        boolean exported = false;

        try {

            remote_folder = resource.TypeID.GetRemoteFolder();
            // FileName "report" with Extension "pdf" yields "report.pdf" appended to the type's
            // remote folder.
            file_name = resource.FileName + "." + resource.Extension;
            key_name = remote_folder + file_name;

            try {

                // Initiate the upload
                File file = new File(resource.LocalPath);

                TransferUtility transferUtility = Registry.getTransferUtility(Registry.GetInstance().getApplicationContext());
                // The listener also records the result in the database when the state changes, in
                // addition to the return value.
                UploadListener listener = new UploadListener(resource, remote_folder, file_name, resource.Extension);
                // The listener goes in with the upload: set afterwards, it misses a transfer that
                // has already ended and the wait below never ends.
                TransferObserver observer = transferUtility.upload(Registry.AWSRepository.bucketName(),key_name, file, new ObjectMetadata(), null, listener);

                while (observer.getState().equals(TransferState.WAITING) ||
                        observer.getState().equals(TransferState.IN_PROGRESS)) {
                    // The state is set on another thread: an empty spin may never read the change.
                    Thread.sleep(50);
                }

                // Read once after the polling loop ends, so the result reflects the state that
                // ended the wait.
                exported = observer.getState().equals(TransferState.COMPLETED);

            }
            catch (Exception bException) {

                // Upload failures are published, and exported stays false.
                ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadFileToAWS1", true);

            }

            return exported;

        } catch (Exception bException) {

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadFileToAWS", true);
            return exported;

        }

    }

    /**
     * Handles one pending binary, keyed by GUID plus extension. On the MobileSync path it waits
     * for the result. On the S3 path it only starts or resumes the transfer and leaves the outcome
     * to UploadListener. It returns false only on an exception, which stops the calling loop.
     */
    private boolean UploadBinary(final beBinary resource) {

        String remote_folder = "";
        String file_name = "";
        String key_name = "";

        try {

            remote_folder = resource.TypeID.GetRemoteFolder();
            // GUID "abc" with extension "png" gives "abc.png".
            file_name = resource.GUID + "." + resource.Extension;
            key_name = remote_folder + file_name;

        } catch (Exception bException) {

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadBinary", true);
            return false;

        }

        try {

            daSync dsTask = new daSync();

            // Initiate the upload
            File file = new File(resource.LocalPath);

            TransferObserver observer;
            TransferListener listener;

            // A file missing on disk is not an upload failure: the row is marked deleted below and
            // the loop goes on.
            if (file.exists()) {

                // This repository uploads synchronously through MobileSync, so the result is
                // recorded right here instead of in a listener.
                if (Registry.AWSRepository == enumAWSRepositories.SERVER_1) {

                    MobileSync ws = new MobileSync();

                    beSyncResult bsResult = ws.uploadFile(remote_folder, file.getPath(), file.getName());
                    if (bsResult.Result == beSyncResult.enumSyncResult.OK) {

                        // Lowered for both outcomes, so the count tracks files handled, not files
                        // exported.
                        BINARIES_PROCESSING -= 1;

                        long fileSize = file.length();
                        dsTask.UpdateBinaryExported(resource, remote_folder, file_name, resource.Extension, fileSize);
                    } else {

                        // Record the failed transfer
                        dsTask.UpdateBinaryTransfer(resource.GUID, 0, "FAILED-" + bsResult.ServerMessage, 0L, 0L);
                        // Attempts is increased on the caller's object and saved, which moves the
                        // row later in UploadBinaries' ORDER BY Attempts.
                        resource.Attempts += 1;
                        dsTask.UpdateBinaryAttempts(resource);
                        BINARIES_PROCESSING -= 1;
                    }

                    // In lock-step mode UploadBinaries selects a single row per call, so
                    // restarting the timer is what moves on to the next file.
                    if (Registry.AWSRepository.useLockStep())
                        SyncAgent.GetInstance().StartTimer_SyncBinaries();

                } else {

                    // S3 path: the result arrives later through the listener created here.
                    TransferUtility transferUtility = Registry.getTransferUtility(Registry.GetInstance().getApplicationContext());
                    listener = new UploadListener(resource, remote_folder, file_name, resource.Extension);
                    boolean uploadFile = true;

                    // Check if the file was previously uploaded
                    if (resource.TransferID > 0) {

                        // A TransferID above 0 means an earlier upload of this binary was started
                        // and its id saved; UploadBinaries' COALESCE gives 0 when none exists.
                        TransferObserver existingObserver = transferUtility.getTransferById(resource.TransferID);
                        // A transfer whose record the transfer utility no longer holds has no
                        // state; it matches no branch below, so the file is uploaded again.
                        TransferState currentState = (existingObserver != null) ? existingObserver.getState() : null;

                        // After three or more attempts, a failed or canceled transfer is canceled
                        // in the transfer utility and a new upload is started.
                        if (resource.Attempts >= 3 && (currentState == TransferState.FAILED || currentState == TransferState.CANCELED)) {

                            transferUtility.cancel(resource.TransferID);
                            uploadFile = true;

                        } else if (currentState == TransferState.COMPLETED || currentState == TransferState.FAILED || currentState == TransferState.CANCELED) {

                            // A finished transfer is not repeated. The listener is fired by hand
                            // with the current state, so COMPLETED marks the row exported and
                            // FAILED or CANCELED adds an attempt. For example, Attempts 2 with
                            // FAILED becomes 3 here, and the next run's Attempts >= 3 branch
                            // re-uploads the file.
                            uploadFile = false;
                            observer = existingObserver;
                            observer.setTransferListener(listener);

                            // Invoke the callback to catch upload status
                            listener.onStateChanged(observer.getId(), currentState);

                        } else if (currentState == TransferState.WAITING_FOR_NETWORK) {

                            // The listener is attached before cancel so that a change to CANCELED
                            // reported for this transfer is handled by it.
                            uploadFile = false;
                            existingObserver.setTransferListener(listener);
                            transferUtility.cancel(resource.TransferID);

                        } else if (currentState != null) {

                            // Any other known state, such as a transfer still running, is left
                            // alone and no second upload is started.
                            uploadFile = false;

                        }
                    }

                    // True when there was no earlier transfer, its record is gone, or it was given
                    // up after three attempts.
                    if (uploadFile) {

                        // The transfer id is stored so the next run can find this transfer with
                        // getTransferById instead of starting a second upload of the same file.
                        // The listener goes in with the upload, so a fast transfer's end is not missed.
                        observer = transferUtility.upload(Registry.AWSRepository.bucketName(), key_name, file, new ObjectMetadata(), null, listener);

                        // UpLoad the Transfer ID to the Binary
                        dsTask.UpdateBinaryTransfer(resource.GUID, observer.getId(), observer.getState().toString(), observer.getBytesTransferred(), observer.getBytesTotal());
                    }
                }
            } else {

                // Marks the row deleted. In lock-step mode the timer is restarted so the next file
                // is picked up.
                dsTask.UpdateBinaryDeleted(resource);
                if (Registry.AWSRepository.useLockStep()) {
                    SyncAgent.GetInstance().StartTimer_SyncBinaries();
                }
            }

            // True means the caller may go on to the next file. On the S3 path it does not mean
            // the upload has finished.
            return true;

        } catch (Exception bException) {

            try {

                // If publishing itself throws, that exception is published under a second tag, and
                // false is still returned.
                ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadBinary1", true);

            } catch (Exception publishException) {

                ExceptionManager.Publish(publishException, this.getClass().getSimpleName(), "UploadBinary", true);

            }
            return false;

        }
    }

    /**
     * Like ExportBinariesToAWS, but skips deleted rows, takes rows with the fewest attempts first,
     * and reads Attempts and TransferID so UploadBinary can resume an earlier transfer. In
     * lock-step mode only one row is taken per call.
     */
    public boolean UploadBinaries(final String DeviceID, final int UserID) {

        boolean performNext;
        beBinary mbBinary;
        ConnectionManager manager = null;
        Cursor binariesCursor = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();

            // ORDER BY Attempts puts a row with 0 attempts ahead of one with 2. LIMIT 1 in
            // lock-step mode leaves later rows to the timer.
            binariesCursor = manager.sqliteDBInstance.rawQuery((Registry.AWSRepository.useLockStep()) ? "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID, Attempts, COALESCE(TransferID, 0) as TransferID FROM Binaries WHERE Exported = 0 AND IsDeleted = 0 ORDER BY Attempts LIMIT 1;" :
                    "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID, Attempts, COALESCE(TransferID, 0) as TransferID FROM Binaries WHERE Exported = 0 AND IsDeleted = 0 ORDER BY Attempts LIMIT 100;", null);

            if (binariesCursor != null) {

                if (binariesCursor.getCount() > 0) {

                    BINARIES_PROCESSING = binariesCursor.getCount();
                    performNext = true;
                    mbBinary = new beBinary();

                    while (binariesCursor.moveToNext() && performNext) {

                        mbBinary = new beBinary();
                        mbBinary.GUID = binariesCursor.getString(binariesCursor.getColumnIndex("GUID"));
                        mbBinary.LocalPath = binariesCursor.getString(binariesCursor.getColumnIndex("LocalPath"));
                        mbBinary.TypeID = beBinary.enumBinaryType.fromInteger(binariesCursor.getInt(binariesCursor.getColumnIndex("TypeID")));
                        mbBinary.Attempts = binariesCursor.getInt(binariesCursor.getColumnIndex("Attempts"));
                        // 0 here means no earlier transfer; UploadBinary only looks one up when
                        // the value is above 0.
                        mbBinary.TransferID = binariesCursor.getInt(binariesCursor.getColumnIndex("TransferID"));

                        try {

                            mbBinary.Extension = mbBinary.LocalPath.substring(mbBinary.LocalPath.lastIndexOf(".") + 1, mbBinary.LocalPath.length());

                        } catch (Exception bException) {

                            bException.printStackTrace();

                        }

                        // Stops at the first binary whose handling throws.
                        performNext = UploadBinary(mbBinary);

                    }

                    if (!performNext)
                        BINARIES_PROCESSING = 0;

                }
            }

        } catch (Exception bException) {

            BINARIES_PROCESSING = 0;

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadBinaries", true);
            return false;

        } finally {

            if (binariesCursor != null)
                binariesCursor.close();

            if (manager != null)
                manager.CloseConnection();

        }

        return true;
    }

    /**
     * Returns the number of binaries neither exported nor deleted. It returns -1 when the query
     * fails or gives no row.
     */
    public int BinariesPending() {

        int binariesPending = -1;
        ConnectionManager manager = null;
        Cursor binariesCursor = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();

            // Counts every row with Exported = 0 and IsDeleted = 0, whatever its attempt count.
            binariesCursor = manager.sqliteDBInstance.rawQuery("SELECT Count(1) Qtty FROM Binaries WHERE Exported = 0 AND IsDeleted = 0", null);
            if (binariesCursor != null) {

                if (binariesCursor.moveToNext())
                    binariesPending = binariesCursor.getInt(binariesCursor.getColumnIndex("Qtty"));

            }

            binariesCursor.close();

        } catch (Exception bException) {

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "BinariesPending");

        } finally {

            manager.CloseConnection();

        }
        return binariesPending;
    }

    // endregion

    // region Binaries - Download

    public boolean DownloadBinaries() {

        // Downloads pending binaries in batches of up to ten and re-queries after each batch until
        // the query returns nothing or a download throws. The loop ends only when no selected row
        // remains. Each processed row must therefore leave this selection, either through the
        // record made by a successful download or by Attempts reaching 3; otherwise it is fetched
        // again.
        ConnectionManager manager = null;
        Cursor binariesCursor = null;
        boolean performNext = true;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();
            SQLiteDatabase db = manager.sqliteDBInstance;
            // Rows with three or more attempts are excluded, so a binary is tried at most three
            // times, with the fewest-attempt rows first.
            binariesCursor = db.rawQuery("SELECT GUID, COALESCE(LocalPath,'') as LocalPath, COALESCE(FileName, '') as FileName, TypeID, Attempts FROM Binaries WHERE ToDownload = 1 AND IsDeleted = 0 AND Attempts < 3 ORDER BY Attempts LIMIT 10;", null);

            // The outer loop checks the freshly re-queried cursor; an empty batch or a false from
            // DownloadBinary ends it.
            while (binariesCursor != null && binariesCursor.getCount() > 0 && performNext) {

                beBinary mbBinary;
                performNext = true;

                while (binariesCursor.moveToNext() && performNext) {

                    mbBinary = new beBinary();
                    mbBinary.GUID = binariesCursor.getString(binariesCursor.getColumnIndex("GUID"));
                    mbBinary.LocalPath = binariesCursor.getString(binariesCursor.getColumnIndex("LocalPath"));
                    mbBinary.FileName = binariesCursor.getString(binariesCursor.getColumnIndex("FileName"));
                    mbBinary.TypeID = beBinary.enumBinaryType.fromInteger(binariesCursor.getInt(binariesCursor.getColumnIndex("TypeID")));
                    mbBinary.Attempts = binariesCursor.getInt(binariesCursor.getColumnIndex("Attempts"));

                    // false only when DownloadBinary hits an exception, which stops both loops
                    // without re-querying.
                    performNext = DownloadBinary(mbBinary);

                }

                // The old cursor is closed before being replaced, and the finally block closes the
                // last one.
                if (performNext) {
                    binariesCursor.close();
                    binariesCursor = db.rawQuery("SELECT GUID, COALESCE(LocalPath,'') as LocalPath, COALESCE(FileName, '') as FileName, TypeID, Attempts FROM Binaries WHERE ToDownload = 1 AND IsDeleted = 0 AND Attempts < 3 ORDER BY Attempts LIMIT 10;", null);
                }

                // The broadcast is sent once per batch, including the batch whose re-query turns
                // out empty.
                Intent intent = new Intent(SyncAgent.BROADCAST_ACTION_DOWNLOAD_BINARIES);
                Registry.GetInstance().sendBroadcast(intent);
            }

        } catch (Exception bException) {

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "DownloadBinaries", true);
            return false;

        } finally {

            if (binariesCursor != null)
                binariesCursor.close();

            if (manager != null)
                manager.CloseConnection();

        }

        return true;
    }

    /**
     * Downloads one binary through MobileSync. It records success, or adds one attempt on a non-OK
     * result. It returns false only when an exception is thrown.
     */
    private boolean DownloadBinary(final beBinary resource) {

        String remote_folder = "";
        boolean downloaded = false;

        try {

            // In the configured path template, every [ENTITY] becomes BINARY and every [ENTITYID]
            // becomes the row's GUID, so GUID g1 puts BINARY and g1 into the path.
            remote_folder = Registry.GetInstance().getString(R.string.resource_remote_path).replace("[ENTITY]", "BINARY").replace("[ENTITYID]", resource.GUID);
            try {

                // Initiate the download
                daSync dsTask = new daSync();
                MobileSync ms = new MobileSync();

                beSyncResult bsResult = ms.downloadFile(remote_folder, resource);
                if (bsResult.Result == beSyncResult.enumSyncResult.OK){

                    dsTask.UpdateBinaryDownloaded(resource);
                    Utilities.WriteLog("DownloadBinary", "Image - " + resource.FileName + " - Downloaded", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");

                }
                else{

                    // For example, Attempts going from 2 to 3 takes the row out of
                    // DownloadBinaries' Attempts < 3 selection.
                    resource.Attempts += 1;
                    dsTask.UpdateBinaryAttempts(resource);
                    Utilities.WriteLog("DownloadBinary", "Image - " + resource.FileName + " - " + resource.Attempts + " Attempts to downloaded", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");

                }

                // Set whether or not the server answered OK, so only an exception stops
                // DownloadBinaries.
                downloaded = true;
            }
            catch (Exception bException) {

                ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "DownloadBinary_1", true);

            }

            return downloaded;

        } catch (Exception bException) {

            ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "DownloadBinary", true);
            return downloaded;

        }
    }

    // endregion

    // region Listeners

    private class UploadListener implements TransferListener {

        /**
         * Each listener is tied to one binary and to the folder, file name and extension it was
         * uploaded under; these are written to the row when the transfer completes.
         */
        private beBinary resource = null;
        private String remoteFolder;
        private String fileName;
        private String extension;

        /**
         * The binary object is stored by reference, so Attempts changes made here are visible on
         * the caller's object.
         */
        public UploadListener(beBinary binary, String remoteF,String name, String ext) {

            resource = binary;
            remoteFolder = remoteF;
            fileName = name;
            extension = ext;

        }

        /**
         * Only logs. The row is updated when the transfer reports FAILED through onStateChanged.
         */
        @Override
        public void onError(int id, Exception e) {

            // Error during upload
            Log.e("UploadListener", "Error during upload: " + id, e);

        }

        /**
         * Progress is not tracked; only final states are acted on.
         */
        @Override
        public void onProgressChanged(int id, long current, long total) {
        }

        /**
         * Called by the transfer utility on state changes, and called directly by UploadBinary to
         * replay a finished transfer's state.
         */
        @Override
        public void onStateChanged(int id, TransferState newState) {

            try{

                if (newState == TransferState.COMPLETED){

                    // As an inner class, the listener lowers BINARIES_PROCESSING of the brSync
                    // instance that created it.
                    BINARIES_PROCESSING -= 1;
                    File file = new File(resource.LocalPath);
                    // The size stays 0 if the local file is gone by the time the upload completes.
                    long fileSize = 0;
                    if (file.exists())
                        fileSize = file.length();

                    daSync dsTask = new daSync();
                    dsTask.UpdateBinaryExported(resource, remoteFolder, fileName, extension, fileSize);

                }
                else if (newState == TransferState.FAILED || newState == TransferState.CANCELED){

                    // FAILED and CANCELED both add one attempt. Once Attempts reaches 3,
                    // UploadBinary discards the old transfer and uploads anew.
                    BINARIES_PROCESSING -= 1;
                    resource.Attempts += 1;
                    daSync dsTask = new daSync();
                    dsTask.UpdateBinaryAttempts(resource);

                }

            }
            catch (Exception bException) {

                // Errors while recording are published without rethrowing, so the transfer
                // utility's callback never sees them.
                ExceptionManager.Publish(bException, this.getClass().getSimpleName(), "UploadListener.onStateChanged", false);

            }

        }
    }

    // endregion

}
