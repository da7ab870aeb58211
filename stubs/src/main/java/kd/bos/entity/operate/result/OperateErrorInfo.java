package kd.bos.entity.operate.result;

/** Stand-in for the platform's operation error: one message. */
public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
