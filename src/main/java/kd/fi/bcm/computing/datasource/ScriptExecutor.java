/*
 * One call hands over every script text at once, as an array.
 */
package kd.fi.bcm.computing.datasource;

/**
 * 在正在执行的规则的脚本作用域中执行脚本（公共脚本库）
 */
public interface ScriptExecutor {
    void exec(String[] scripts);
}
