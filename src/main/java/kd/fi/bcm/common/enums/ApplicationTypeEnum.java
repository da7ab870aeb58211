/*
 * Application type marker with the single constant CM for consolidation.
 */
package kd.fi.bcm.common.enums;

/**
 * 应用类型：CM 合并
 */
public enum ApplicationTypeEnum {
    CM;
}
