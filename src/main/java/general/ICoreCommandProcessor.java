/*
 * Extends ICoreModule with callbacks for commands, downloaded settings, logout, vehicle motion,
 * date-time mode changes and NFC tag readings.
 */
package general;

import android.nfc.NdefMessage;

import nfc.NfcTag;

public interface ICoreCommandProcessor extends ICoreModule
{
    public void AfterDownload_Settings(int rowCount, boolean EnableLogging);
    public boolean ProcessCommand(beCommand command);
    public boolean BeforeLogoutCommand(beCommand command);
    public void onVehicleMotionChanged(boolean isMoving, boolean setLock);
    public void onDateTimeStatusChanged(boolean isUTC);
    public boolean ProcessNFCReading(NfcTag nfcTag, NdefMessage[] myNdefMessage);
}
