/*
 * Maps a dimension number to its member tree entity by delegating to SysDimensionEnum; the ENTITY
 * constant carries only the dimension number.
 */
package kd.fi.bcm.common.enums;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * 维度编码与其成员树实体
 */
public enum DimEntityNumEnum {
    ENTITY("Entity");

    private final String number;

    DimEntityNumEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 系统维度编码对应的成员树实体，其他维度为null
     */
    public static String getEntieyNumByNumber(String dimNumber) {
        // Matching is exact and case-sensitive, so "entity" gives null.
        SysDimensionEnum dim = SysDimensionEnum.getEnumByNumber(dimNumber);
        return dim == null ? null : dim.getMemberTreemodel();
    }
}
