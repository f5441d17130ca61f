package synchronization;

/**
 * One row of SyncObjects: a table to upload (FilterToApply, MappedColumns) or to run a hook for
 * after download (AfterDownload_ClassName, an ICoreSync module).
 */
public class beSyncObject {

    public String TableName = "";
    public String FilterToApply = "";
    public String MappedColumns = "";
    public String AfterDownload_ClassName = "";
}
