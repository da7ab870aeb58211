package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's operation result: a message and the errors. */
public class OperationResult {
    private String message;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The live list; add errors to it. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
