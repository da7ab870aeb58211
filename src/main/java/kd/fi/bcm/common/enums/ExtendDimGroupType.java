/*
 * Maps the stored grouptype code to a group type, "1" for common and "2" for equity; any other
 * code, including null, makes getByValue return null.
 */
package kd.fi.bcm.common.enums;

/**
 * 拓展维度分组类型（bcm_extendsmodel.extendsgroup.grouptype）
 */
public enum ExtendDimGroupType {
    COMMON("1"), EQUITY("2");

    private final String value;

    ExtendDimGroupType(String value) {
        this.value = value;
    }

    public static ExtendDimGroupType getByValue(String value) {
        for (ExtendDimGroupType e : values()) {
            if (e.value.equals(value)) return e;
        }
        return null;
    }
}
