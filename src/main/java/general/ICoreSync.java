/*
 * Extends ICoreModule with one callback taking a row count and an initial-sync flag.
 */
package general;

public interface ICoreSync extends ICoreModule
{
    public void AfterDownload(int rowCount, boolean initialSync);
}
