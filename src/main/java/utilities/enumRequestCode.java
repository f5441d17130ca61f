package utilities;

/**
 * PendingIntent request codes of the sync alarms, each its own so the alarms do not replace each
 * other.
 */
public enum enumRequestCode {
    SYNC_STOPSERVICE(200), SYNC_TIMER(201), SYNC_UDP(202), SYNC_BINARIES(203);

    private int value;

    enumRequestCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
