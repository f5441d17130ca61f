/*
 * Sends a caught exception to up to three places: a row in the local ExceptionsLog SQLite table,
 * LogPublisher, and a printed stack trace. The PublishThrow variants rethrow the original
 * exception after reporting it, while the Publish variants swallow it. Each variant catches
 * failures in its own reporting, so they never replace the original exception. SaveExceptionLog
 * opens a connection, inserts one row and closes the connection again.
 */
package exceptions;

import android.content.ContentValues;

import dataaccess.ConnectionManager;

import general.DateManagement;
import general.Registry;

import log.LogPublisher;

import utilities.Utilities;

public class ExceptionManager {

    /**
     * ex is rethrown after the try block, so even if saving or publishing fails, the caller still
     * receives the original exception.
     */
    public static void PublishThrow(Exception ex, String className, String method) throws Exception {
        try {
            SaveExceptionLog(method,className,ex);
            LogPublisher.Publish(className,method,"Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        catch(Exception ex2) {
            ex2.printStackTrace();
        }

        throw ex;
    }

    /**
     * When saveException is false, no database row is written; only LogPublisher and the stack
     * trace get the exception.
     */
    public static void PublishThrow(Exception ex, String className, String method, boolean saveException) throws Exception {
        try {
            if(saveException)
                SaveExceptionLog(method,className,ex);

            LogPublisher.Publish(className,method,"Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        catch(Exception ex2) {
            ex2.printStackTrace();
        }

        throw ex;
    }

    public static void Publish(Exception ex, String className, String method) {
        try {
            SaveExceptionLog(method,className,ex);
            LogPublisher.Publish(className,method,"Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        catch(Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Any exception reported for a method named "ExecuteScript" is dropped before the flag is
     * read, and a null ex is skipped.
     */
    public static void Publish(Exception ex, String className, String method, boolean saveException) {
        try {

            //Do not log this error!
            if(method.equals("ExecuteScript"))
                return;

            if(ex != null) {
                if (saveException)
                    SaveExceptionLog(method, className, ex);

                LogPublisher.Publish(className, method, "Exception: " + ex.getMessage());

                ex.printStackTrace();
            }
        }
        catch(Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * insert returns -1 on failure, and an exception leaves result at 0, so true means a row id
     * above zero was returned.
     */
    public static boolean SaveExceptionLog(String method, String className, Exception ex) {
        ContentValues newRecordInfo;
        Registry registry;
        ConnectionManager connectManager = null;
        long result = 0;

        try {
            registry = Registry.GetInstance();
            connectManager = new ConnectionManager();
            connectManager.GetConnection();

            newRecordInfo = new ContentValues();

            newRecordInfo.put("GUID", Utilities.GetGUID());
            newRecordInfo.put("DeviceID", registry.GetDeviceID());
            newRecordInfo.put("Method", method);
            newRecordInfo.put("ClassName", className);
            newRecordInfo.put("Message", ex.getMessage());
            newRecordInfo.put("Uploaded", 0);
            newRecordInfo.put("UpdatedBy", registry.GetAttributeAsInt("UserID"));
            newRecordInfo.put("UpdatedOn", DateManagement.UTCDateNowDB());

            result = connectManager.sqliteDBInstance.insert("ExceptionsLog", null, newRecordInfo);

        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            // Runs on both success and failure; connectManager stays null only if the constructor
            // threw.
            if (connectManager != null)
                connectManager.CloseConnection();
        }

       return (result > 0);
    }
}
