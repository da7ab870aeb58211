/*
 * Organization change types keyed by the changetype codes that EntityBizRecord holds.
 */
package kd.fi.bcm.common.enums;

/**
 * 组织业务变更类型：value 为变更记录（bizchangerds.changetype）中的编码，oldCode 为旧版编码（无则为空）
 */
public enum OrgBizChangeTypeEnum {
    NEW("new", "N"),
    CHANGE("change", "C"),
    DISPOSE("dispose", "D"),
    CANCEL("cancel", "");

    private final String value;
    private final String oldCode;

    OrgBizChangeTypeEnum(String value, String oldCode) {
        this.value = value;
        this.oldCode = oldCode;
    }

    public String getValue() {
        return value;
    }

    public String getOldCode() {
        return oldCode;
    }

    /**
     * Matches value only, never oldCode, so "new" gives NEW while "N" gives null; null input also
     * gives null.
     */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String value) {
        for (OrgBizChangeTypeEnum e : values()) {
            if (e.value.equals(value)) return e;
        }
        return null;
    }
}
