package synchronization;

/**
 * What DataProcessor integrates: Obj holds an XML string (XmlString) or a JSONArray page (JSON).
 */
public class beSyncInfo {

    public String DeviceID = "";
    public int UserID = -1;
    public Object Obj = null;
    public enumSyncType SyncType = enumSyncType.XmlString;

    public enum enumSyncType {
        XmlString, JSON
    }

    public enum enumSyncStatus {
        STOPED, STARTED, PAUSED, EXECUTING
    }

    /**
     * The value is sent to the server as the ACK type.
     */
    public enum enumACK {
        ACK(1);

        private int value;

        enumACK(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
