package webreferences;

import android.preference.PreferenceManager;

import general.ICoreAppInfo;
import general.Registry;

import tracking.solutions.ptlib.R;

import utilities.CommandProcessor;

/**
 * This app's module. Its addresses and id come from the string resources; the REST URL from the
 * reportURL preference when the settings download stored one.
 */
public class ApplicationInfo extends ICoreAppInfo
{
    public ApplicationInfo()
    {
        Registry registry = Registry.GetInstance();
        RESTURL = PreferenceManager.getDefaultSharedPreferences(registry).getString("reportURL", registry.getString(R.string.rest_url));
        CommandProcessor = new CommandProcessor();
    }

    @Override
    public String GetNamespace()
    {
        return Registry.GetInstance().getString(R.string.ws_namespace);
    }

    @Override
    public String GetWSUrl()
    {
        return Registry.GetInstance().getString(R.string.ws_url);
    }

    @Override
    public int GetApplicationID()
    {
        return Integer.parseInt(Registry.GetInstance().getString(R.string.application_id));
    }

    @Override
    public boolean StartOnBoot()
    {
        return true;
    }

    @Override
    public String GetStartOnBootClass()
    {
        return "general.MainActivity";
    }

    @Override
    public boolean LocationServiceMustBeOn()
    {
        return true;
    }
}
