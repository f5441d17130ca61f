/*
 * Static helpers for GUIDs, for reading a stream into text and for appending lines to a log file,
 * plus an instance method that collects device facts into JSON. File and JSON failures are
 * published through ExceptionManager instead of being thrown, so callers get a silent no-op or a
 * partly filled object.
 */
package utilities;

import android.os.Build;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

public class Utilities {

    public enum enumLogType {
        CONNECTION_DATA
    }

    public static String GetGUID() {

        // A random (version 4) UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();

    }

    /**
     * Reads the stream to its end as UTF-8 text. The stream is left open.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // All bytes are collected first and decoded once at the end, so a multi-byte UTF-8
        // character split across two 4096-byte reads still decodes correctly.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1)
            output.write(buffer, 0, read);

        return output.toString("UTF-8");
    }

    /**
     * Appends one line "UTC date [type] method: message" to the file logName in the app's files
     * folder.
     */
    public static void WriteLog(String method, String message, enumLogType logType, String logName) {

        try {

            // The true argument opens the file in append mode; FileWriter creates the file on the
            // first write.
            FileWriter writer = new FileWriter(new File(Registry.GetInstance().getFilesDir(), logName), true);
            try {
                writer.append(DateManagement.UTCDateNowDB() + " [" + logType + "] " + method + ": " + message + "\n");
            } finally {
                // The inner finally releases the file even when append throws.
                writer.close();
            }

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, Utilities.class.getSimpleName(), "WriteLog");

        }
    }

    public JSONObject GetDeviceInfo() {

        JSONObject info = new JSONObject();

        try {

            // If a put throws, the keys added before it stay in the returned object and the later
            // ones are missing.
            info.put("Manufacturer", Build.MANUFACTURER);
            info.put("Model", Build.MODEL);
            info.put("OSVersion", Build.VERSION.RELEASE);
            info.put("SDK", Build.VERSION.SDK_INT);
            info.put("UniqueDID", Registry.GetInstance().GetUniqueDID());

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDeviceInfo");

        }

        return info;
    }
}
