/*
 * Reads one named row from the local Settings table. Each call opens its own ConnectionManager
 * connection and closes the cursor and connection in finally. Any failure is published and gives
 * null, the same result as a missing row, so a caller cannot tell the two cases apart.
 */
package settings;

import android.database.Cursor;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;

public class daSettings {

    /**
     * Returns the row of the Settings table with this name, or null when there is none.
     */
    public beSetting GetDeviceSetting(String name) {

        beSetting setting = null;
        ConnectionManager manager = null;
        Cursor cursor = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();

            // COALESCE turns a NULL Value into an empty string, so Value is never null when a row
            // exists; only the first matching row is read.
            cursor = manager.sqliteDBInstance.rawQuery("SELECT COALESCE(Value,'') AS Value, UpdatedOn FROM Settings WHERE Name = ?;", new String[]{name});
            if (cursor.moveToNext()) {

                setting = new beSetting();
                setting.Value = cursor.getString(cursor.getColumnIndex("Value"));
                setting.UpdatedOn = DateManagement.UTCDateLong(cursor.getString(cursor.getColumnIndex("UpdatedOn")));

            }

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDeviceSetting");

        } finally {

            if (cursor != null)
                cursor.close();

            if (manager != null)
                manager.CloseConnection();

        }

        return setting;
    }
}
