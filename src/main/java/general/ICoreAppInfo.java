package general;

/**
 * The application's own module: its server addresses, its id, what starts on boot and its
 * command processor.
 */
public abstract class ICoreAppInfo implements ICoreModule
{
    /**
     * The REST base URL; SettingDownloadProcessor replaces it with the REPORTURL setting.
     */
    public String RESTURL = "";
    public ICoreCommandProcessor CommandProcessor;

    public abstract String GetNamespace();
    public abstract String GetWSUrl();
    public abstract int GetApplicationID();
    public abstract boolean StartOnBoot();
    public abstract String GetStartOnBootClass();
    public abstract boolean LocationServiceMustBeOn();

    public String GetRestUrl()
    {
        return RESTURL;
    }
}
