/*
 * Merge data source codes; getIndex gives the stored code, "1" for SIRpt.
 */
package kd.fi.bcm.common.enums;

/**
 * 合并数据源：SIRpt 单体报表
 */
public enum MergeDataSourceEnum {
    SIRpt("1");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
