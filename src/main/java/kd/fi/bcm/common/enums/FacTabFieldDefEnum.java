/*
 * Names the cube measure column; FIELD_MONEY maps to the FMONEY field.
 */
package kd.fi.bcm.common.enums;

/**
 * cube 度量字段
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
