package kd.fi.bcm.common.enums.rule;

/**
 * 业务规则执行类型
 */
public enum BizRuleExecuteTypeEnum {
    ALL("0"), INVEST_ONLY("1"), EQUITY_ONLY("2");

    private final String value;

    BizRuleExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
