/*
 * Carries the outcome of a sync step: a result code, optional data and a server message, which
 * default to UNDEFINED and empty strings.
 */
package synchronization;

public class beSyncResult {

    public enumSyncResult Result = enumSyncResult.UNDEFINED;
    public String Data = "";
    public String ServerMessage = "";

    public beSyncResult() {
    }

    public beSyncResult(enumSyncResult result) {
        this.Result = result;
    }

    public beSyncResult(enumSyncResult result, String message) {
        this.Result = result;
        this.ServerMessage = message;
    }

    /**
     * OK is 1 and FAILED 0, the server's success and failure codes.
     */
    public enum enumSyncResult {
        /**
         * Every constant has a different integer, so fromInteger maps each value back to exactly
         * one constant; UNDEFINED is -1, neither the success nor the failure code.
         */
        OK(1), FAILED(0), CONNECTIONERROR(2), CONNECTIONDISABLED(3), PROCESSISRUNNING(4), UNDEFINED(-1),
        NODATA(5), SVRMESSAGE(6), INVALIDCREDENTIALS(7), FAILEDPROCESSINGDATA(8);

        private int value;

        enumSyncResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives UNDEFINED.
         */
        public static enumSyncResult fromInteger(int value) {
            // Linear scan over the ten constants; for example, 9 matches none and falls through to
            // UNDEFINED.
            for (enumSyncResult item : enumSyncResult.values()) {
                if (item.getValue() == value)
                    return item;
            }
            return UNDEFINED;
        }
    }
}
