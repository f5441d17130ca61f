/*
 * After a settings download, restarts the serial port service when its SERIAL_PORTS setting time
 * has changed. It then copies a nonempty REPORTURL setting into the registry attribute, the
 * default shared preferences and the core app's REST URL. Last, it passes the row count and the
 * initial-sync flag to the core command processor if one is registered.
 */
package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android_serialport_api.SerialPortService;

import general.ICoreSync;
import general.Registry;

public class SettingDownloadProcessor implements ICoreSync
{

    @Override
    public void AfterDownload(int rowCount, boolean initialSync)
    {
        try
        {
            SerialPortService service = SerialPortService.GetInstance();
            if(service!=null) {
                daSettings obda = new daSettings();
                beSetting setting = obda.GetDeviceSetting("SERIAL_PORTS");
                if (setting != null) {
                    // A null SettingUpdatedOn means the service has no recorded setting time yet,
                    // so no restart happens then; otherwise the two values are compared with !=
                    // before restarting.
                    if (service.SettingUpdatedOn != null && setting.UpdatedOn != service.SettingUpdatedOn) {
                        service.Restart();
                    }
                }
            }
            daSettings odaS = new daSettings();
            Registry registry = Registry.GetInstance();
            beSetting REPORTURLSetting = odaS.GetDeviceSetting("REPORTURL");
            if (REPORTURLSetting != null && !REPORTURLSetting.Value.equals("")) {
                registry.SetAttribute("reportURL", REPORTURLSetting.Value);
                // The registry object is used as the context for the default shared preferences.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registry);
                SharedPreferences.Editor odEditor = prefs.edit();
                odEditor.putString("reportURL", REPORTURLSetting.Value);
                odEditor.apply();
                if (registry.coreAppInfo != null)
                    registry.coreAppInfo.RESTURL=REPORTURLSetting.Value;
            }
            if (Registry.GetInstance().coreAppInfo != null && Registry.GetInstance().coreAppInfo.CommandProcessor != null) {
                Registry.GetInstance().coreAppInfo.CommandProcessor.AfterDownload_Settings(rowCount,initialSync);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
