/*
 * Source kinds for cube writes; getType gives the stored integer, 1 or 2.
 */
package kd.fi.bcm.common.enums;

/**
 * 写入cube的数据来源：R1 业务规则，X1 拓展同步
 */
public enum OlapSourceEnum {
    R1(1), X1(2);

    private final int type;

    OlapSourceEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
