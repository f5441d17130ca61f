package synchronization;

/**
 * Result holds the response body when ErrorCode is OK, otherwise the error message.
 */
public class beRestCallResult {

    public enumErrorCode ErrorCode = enumErrorCode.OK;
    public String Result = "";

    public beRestCallResult(String result) {
        this.ErrorCode = enumErrorCode.OK;
        this.Result = result;
    }

    public beRestCallResult(enumErrorCode code, String message) {
        this.ErrorCode = code;
        this.Result = message;
    }

    public enum enumErrorCode {
        OK, SERVERMESSAGE, CONNECTION_ERROR, RESPONSE_INVALID, CONNECTION_DISABLED
    }
}
