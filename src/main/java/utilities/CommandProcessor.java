/*
 * Implements the command-processor hooks for this app. The only real work is running a command's
 * text through ExecuteScript and copying the logging flag from the settings download. Each script
 * run opens and closes its own connection. The other hooks either do nothing or return false.
 */
package utilities;

import android.nfc.NdefMessage;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.ICoreCommandProcessor;
import general.beCommand;

import log.LogPublisher;

import nfc.NfcTag;

/**
 * The app's command processor: a command's text is SQL run on the local database.
 */
public class CommandProcessor implements ICoreCommandProcessor {

    @Override
    public void AfterDownload_Settings(int rowCount, boolean EnableLogging) {

        // rowCount is not used.
        LogPublisher.showToast = EnableLogging;

    }

    /**
     * Returns whether the command ran.
     */
    @Override
    public boolean ProcessCommand(beCommand command) {

        return ExecuteScript(command.Command);

    }

    /**
     * ExceptionManager logs nothing published under this method's name.
     */
    private boolean ExecuteScript(String script) {

        ConnectionManager manager = null;

        try {

            manager = new ConnectionManager();
            manager.GetConnection();
            // The whole command text is passed to execSQL as one script; any SQL error throws and
            // is turned into false below.
            manager.sqliteDBInstance.execSQL(script);
            return true;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteScript", true);
            return false;

        } finally {

            if (manager != null)
                manager.CloseConnection();

        }
    }

    @Override
    public boolean BeforeLogoutCommand(beCommand command) {
        // Always false, whatever the command holds.
        return false;
    }

    @Override
    public void onVehicleMotionChanged(boolean isMoving, boolean setLock) {
    }

    @Override
    public void onDateTimeStatusChanged(boolean isUTC) {
    }

    @Override
    public boolean ProcessNFCReading(NfcTag nfcTag, NdefMessage[] myNdefMessage) {
        // Always false; the tag and messages are not read.
        return false;
    }
}
