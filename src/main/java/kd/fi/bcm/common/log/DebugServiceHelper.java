/*
 * Reports debug mode from the bcm.debug system property; any value other than "true", ignoring
 * case, means off.
 */
package kd.fi.bcm.common.log;

public class DebugServiceHelper {
    /**
     * 调试模式：系统属性 bcm.debug=true
     */
    public static boolean isDebugModel() {
        return Boolean.getBoolean("bcm.debug");
    }
}
