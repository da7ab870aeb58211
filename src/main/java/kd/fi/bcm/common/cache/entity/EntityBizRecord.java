/*
 * Immutable value holding one row of an organization's bizchangerds entry, as
 * MemberReader.getEntChangeRecs builds it.
 */
package kd.fi.bcm.common.cache.entity;

import java.util.Date;

/**
 * 一条业务变更：变更类型与生效、失效日期
 */
public class EntityBizRecord {
    /**
     * Holds the raw changetype code; OrgBizChangeTypeEnum.getEnumByValue4Rule turns it into a
     * type.
     */
    private final String changType;
    private final Date bizEffDate;
    private final Date bizExpDate;

    public EntityBizRecord(String changType, Date bizEffDate, Date bizExpDate) {
        this.changType = changType;
        this.bizEffDate = bizEffDate;
        this.bizExpDate = bizExpDate;
    }

    public Date getBizEffDate() {
        return bizEffDate;
    }

    public Date getBizExpDate() {
        return bizExpDate;
    }

    public String getChangType() {
        return changType;
    }
}
