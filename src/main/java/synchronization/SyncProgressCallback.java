/*
 * Receives sync progress as a count against a total, and dismissal.
 */
package synchronization;

public interface SyncProgressCallback {

    public void sendProgress(int progress, int total);

    public void dismiss();
}
