package dataaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * Each instance opens its own connection to the app database, so one thread closing its
 * connection leaves the others open. The tables are created from res/raw/schema.sql the first
 * time the database lacks the SyncObjects table.
 */
public class ConnectionManager {

    public static final String DATABASE_NAME = "ptlib.db";
    private static final Object schemaLock = new Object();

    public SQLiteDatabase sqliteDBInstance = null;

    public void GetConnection() {

        try {

            if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {

                File dbFile = Registry.GetInstance().getDatabasePath(DATABASE_NAME);
                dbFile.getParentFile().mkdirs();
                sqliteDBInstance = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                CreateSchema();

            }

        } catch (Exception ex) {

            // Not saved to ExceptionsLog: saving needs this same connection.
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetConnection", false);

        }
    }

    public void CloseConnection() {

        try {

            if (sqliteDBInstance != null && sqliteDBInstance.isOpen())
                sqliteDBInstance.close();

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "CloseConnection", false);

        }
    }

    /**
     * Runs the statements of schema.sql (split on ';') in one transaction. SyncObjects is created
     * last, so it marks a finished schema.
     */
    private void CreateSchema() throws Exception {

        synchronized (schemaLock) {

            Cursor cursor = sqliteDBInstance.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'SyncObjects';", null);
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            if (exists)
                return;

            String script;
            InputStream stream = Registry.GetInstance().getResources().openRawResource(R.raw.schema);
            try {
                script = Utilities.convertInputStreamToString(stream);
            } finally {
                stream.close();
            }

            sqliteDBInstance.beginTransaction();
            try {

                for (String statement : script.split(";")) {
                    if (!statement.trim().equals(""))
                        sqliteDBInstance.execSQL(statement);
                }
                sqliteDBInstance.setTransactionSuccessful();

            } finally {

                sqliteDBInstance.endTransaction();

            }
        }
    }

    /**
     * Column name to declared type, from PRAGMA table_info.
     */
    public Hashtable<String, String> GetFieldsSchema(String tableName) {

        return GetSchema(tableName, false);

    }

    /**
     * Like GetFieldsSchema, for the primary-key columns only.
     */
    public Hashtable<String, String> GetKeyFieldsSchema(String tableName) {

        return GetSchema(tableName, true);

    }

    private Hashtable<String, String> GetSchema(String tableName, boolean keysOnly) {

        Hashtable<String, String> fields = new Hashtable<String, String>();
        Cursor cursor = null;

        try {

            cursor = sqliteDBInstance.rawQuery("PRAGMA table_info(" + tableName + ");", null);
            while (cursor.moveToNext()) {

                if (!keysOnly || cursor.getInt(cursor.getColumnIndex("pk")) > 0)
                    fields.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")));

            }

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), keysOnly ? "GetKeyFieldsSchema" : "GetFieldsSchema");

        } finally {

            if (cursor != null)
                cursor.close();

        }

        return fields;
    }
}
