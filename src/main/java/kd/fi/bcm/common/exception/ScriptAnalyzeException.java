/*
 * Unchecked exception that carries only a message.
 */
package kd.fi.bcm.common.exception;

/**
 * 脚本解析错误（成员、维度或写法无效）
 */
public class ScriptAnalyzeException extends RuntimeException {
    public ScriptAnalyzeException(String message) {
        super(message);
    }
}
