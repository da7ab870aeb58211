/*
 * Wraps the change records of one organization; the list is kept and returned as passed, in the
 * entry order MemberReader reads.
 */
package kd.fi.bcm.common.cache.entity;

import java.util.List;

/**
 * 一个组织的业务变更记录，按记录顺序
 */
public class EntityChangeRecord {
    private final List<EntityBizRecord> bizChangeRecordList;

    public EntityChangeRecord(List<EntityBizRecord> bizChangeRecordList) {
        this.bizChangeRecordList = bizChangeRecordList;
    }

    public List<EntityBizRecord> getBizChangeRecordList() {
        return bizChangeRecordList;
    }
}
