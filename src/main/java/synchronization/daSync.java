/*
 * Data access for synchronization on the local SQLite database. Each public method opens its own
 * ConnectionManager connection, does its work and closes it in finally, so calls share no open
 * connection or transaction. Every SyncObjects read goes through one private query helper that
 * builds beSyncObject rows. Writes return a boolean. Every exception is published through
 * ExceptionManager and becomes an empty or partial list, or false, rather than being thrown.
 * Updates to Binaries rows share a helper that stamps UpdatedOn and finds the row by GUID.
 */
package synchronization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import binaries.beBinary;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;

import java.util.ArrayList;

public class daSync {

    /**
     * Ends without a WHERE; each caller appends its own clause and ORDER BY Sequence, and the
     * trailing space keeps the joined SQL valid. COALESCE gives the three optional columns as
     * empty strings instead of null.
     */
    private static final String SYNCOBJECTS_SELECT = "SELECT TableName, COALESCE(FilterToApply,'') AS FilterToApply, COALESCE(MappedColumns,'') AS MappedColumns, COALESCE(AfterDownload_ClassName,'') AS AfterDownload_ClassName FROM SyncObjects ";

    public ArrayList<beSyncObject> GetSyncObjectsUpload() {

        // Only rows flagged Upload = 1, in Sequence order.
        return GetSyncObjects(SYNCOBJECTS_SELECT + "WHERE Upload = 1 ORDER BY Sequence;", null, "GetSyncObjectsUpload");

    }

    public ArrayList<beSyncObject> GetSyncObjects(String tableName) {

        // The table name is passed as a bound argument, not concatenated into the SQL.
        return GetSyncObjects(SYNCOBJECTS_SELECT + "WHERE TableName = ? ORDER BY Sequence;", new String[]{tableName}, "GetSyncObjects");

    }

    public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() {

        // COALESCE in the WHERE treats NULL and empty class names alike, so only rows naming a
        // hook class come back.
        return GetSyncObjects(SYNCOBJECTS_SELECT + "WHERE COALESCE(AfterDownload_ClassName,'') <> '' ORDER BY Sequence;", null, "GetSyncObjectsWithAfterDownload");

    }

    /**
     * method is only the name under which a failure is published. The rows read before an
     * exception are still returned, so a partial list looks the same as a complete one.
     */
    private ArrayList<beSyncObject> GetSyncObjects(String sql, String[] args, String method) {

        ArrayList<beSyncObject> list = new ArrayList<beSyncObject>();
        ConnectionManager manager = null;
        Cursor cursor = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();

            cursor = manager.sqliteDBInstance.rawQuery(sql, args);
            while (cursor.moveToNext()) {

                beSyncObject obj = new beSyncObject();
                obj.TableName = cursor.getString(cursor.getColumnIndex("TableName"));
                obj.FilterToApply = cursor.getString(cursor.getColumnIndex("FilterToApply"));
                obj.MappedColumns = cursor.getString(cursor.getColumnIndex("MappedColumns"));
                obj.AfterDownload_ClassName = cursor.getString(cursor.getColumnIndex("AfterDownload_ClassName"));
                list.add(obj);

            }

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), method);

        } finally {

            if (cursor != null)
                cursor.close();

            if (manager != null)
                manager.CloseConnection();

        }

        return list;
    }

    /**
     * Updates the rows the where clause matches; inserts the values when none match or the where
     * clause is empty.
     */
    public boolean ExecuteStatements(String tableName, ContentValues values, String whereClause) {

        boolean result = false;
        ConnectionManager manager = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();
            SQLiteDatabase db = manager.sqliteDBInstance;

            int rows = 0;
            // With a null or empty where clause no update is tried. An update of zero rows falls
            // through to the insert, so a clause matching nothing behaves as an upsert. The clause
            // is used as SQL text with no bound arguments.
            if (whereClause != null && !whereClause.equals(""))
                rows = db.update(tableName, values, whereClause, null);

            if (rows > 0)
                result = true;
            else
                result = db.insertOrThrow(tableName, null, values) != -1;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteStatements");

        } finally {

            if (manager != null)
                manager.CloseConnection();

        }

        return result;
    }

    public boolean ExecuteQuery(String sql) {

        ConnectionManager manager = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();
            // execSQL returns nothing, so true only means that no exception was thrown.
            manager.sqliteDBInstance.execSQL(sql);
            return true;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteQuery");
            return false;

        } finally {

            if (manager != null)
                manager.CloseConnection();

        }
    }

    public boolean SaveACK(int id, String ackType) {

        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("Type", ackType);
        values.put("UpdatedOn", DateManagement.UTCDateNowDB());

        ConnectionManager manager = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();
            // With CONFLICT_REPLACE, a row that collides with an existing one on a unique key
            // replaces it instead of failing the insert.
            return manager.sqliteDBInstance.insertWithOnConflict("TxACKs", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SaveACK");
            return false;

        } finally {

            if (manager != null)
                manager.CloseConnection();

        }
    }

    /**
     * Removes what needs no further sync: uploaded ExceptionsLog and Tracker rows, the stored
     * ACKs, and binaries both exported and deleted.
     */
    public boolean Maintenance() {

        ConnectionManager manager = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();
            SQLiteDatabase db = manager.sqliteDBInstance;

            // The four deletes run one after another without a transaction; if a later one throws,
            // the earlier deletes stay done and false is returned.
            db.delete("ExceptionsLog", "Uploaded = 1", null);
            db.delete("Tracker", "Uploaded = 1", null);
            // A null where clause removes every ACK row, not only uploaded ones.
            db.delete("TxACKs", null, null);
            db.delete("Binaries", "Exported = 1 AND IsDeleted = 1", null);
            return true;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Maintenance");
            return false;

        } finally {

            if (manager != null)
                manager.CloseConnection();

        }
    }

    // region Binaries

    public boolean UpdateBinaryExported(beBinary binary, String remoteFolder, String fileName, String extension, long fileSize) {

        ContentValues values = new ContentValues();
        values.put("Exported", 1);
        values.put("RemoteFolder", remoteFolder);
        values.put("FileName", fileName);
        values.put("Extension", extension);
        values.put("FileSize", fileSize);
        // binary.GUID is read here, before the helper's try, so a null binary throws to the caller
        // instead of returning false.
        return UpdateBinary(binary.GUID, values, "UpdateBinaryExported");

    }

    public boolean UpdateBinaryTransfer(String guid, int transferID, String state, long bytesTransferred, long bytesTotal) {

        ContentValues values = new ContentValues();
        values.put("TransferID", transferID);
        values.put("TransferState", state);
        values.put("BytesTransferred", bytesTransferred);
        values.put("BytesTotal", bytesTotal);
        // The row is found by the GUID string itself, not by a beBinary.
        return UpdateBinary(guid, values, "UpdateBinaryTransfer");

    }

    public boolean UpdateBinaryAttempts(beBinary binary) {

        ContentValues values = new ContentValues();
        // Stores whatever count the caller already set in binary.Attempts; nothing is incremented
        // here.
        values.put("Attempts", binary.Attempts);
        return UpdateBinary(binary.GUID, values, "UpdateBinaryAttempts");

    }

    public boolean UpdateBinaryDeleted(beBinary binary) {

        ContentValues values = new ContentValues();
        // Only flags the row. Maintenance removes the row once Exported is also 1.
        values.put("IsDeleted", 1);
        return UpdateBinary(binary.GUID, values, "UpdateBinaryDeleted");

    }

    public boolean UpdateBinaryDownloaded(beBinary binary) {

        ContentValues values = new ContentValues();
        values.put("ToDownload", 0);
        values.put("LocalPath", binary.LocalPath);
        return UpdateBinary(binary.GUID, values, "UpdateBinaryDownloaded");

    }

    /**
     * UpdatedOn is stamped with the change, as the upload of the Binaries rows expects.
     */
    private boolean UpdateBinary(String guid, ContentValues values, String method) {

        ConnectionManager manager = null;

        try {

            // UpdatedOn is added to the caller's own ContentValues, so the object passed in is
            // changed.
            values.put("UpdatedOn", DateManagement.UTCDateNowDB());
            manager = new ConnectionManager();
            manager.GetConnection();
            // True only if at least one row has this GUID; an unknown GUID gives false without an
            // exception.
            return manager.sqliteDBInstance.update("Binaries", values, "GUID = ?", new String[]{guid}) > 0;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), method);
            return false;

        } finally {

            if (manager != null)
                manager.CloseConnection();

        }
    }

    // endregion
}
