package kd.bos.entity.operate.result;

/** Stand-in for the platform's operation error: one message. */
public interface OperateErrorInfo {
    String getMessage();
}
