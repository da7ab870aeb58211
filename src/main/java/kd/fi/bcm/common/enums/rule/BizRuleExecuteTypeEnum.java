/*
 * Execution modes for business rules, ALL, INVEST_ONLY and EQUITY_ONLY, with no data attached.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * 业务规则执行类型
 */
public enum BizRuleExecuteTypeEnum {
    ALL, INVEST_ONLY, EQUITY_ONLY;
}
