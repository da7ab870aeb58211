/*
 * The ten system dimensions with number, short number and member tree entity; DimEntityNumEnum
 * uses it to turn a dimension number into the entity from which member trees are read.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 系统维度：编码、短编码、成员树实体
 */
public enum SysDimensionEnum {
    /**
     * Constant names equal the numbers, so valueOf and getEnumByNumber agree on known numbers, but
     * only getEnumByNumber returns null instead of throwing on an unknown one.
     */
    Entity("Entity", "E", "bcm_entitymembertree"),
    Account("Account", "A", "bcm_accountmembertree"),
    Scenario("Scenario", "S", "bcm_scenemembertree"),
    Year("Year", "FY", "bcm_fymembertree"),
    Period("Period", "P", "bcm_periodmembertree"),
    Process("Process", "BP", "bcm_processmembertree"),
    Currency("Currency", "C", "bcm_currencymembertree"),
    InternalCompany("InternalCompany", "I", "bcm_icmembertree"),
    ChangeType("ChangeType", "CT", "bcm_changetypemembertree"),
    AuditTrail("AuditTrail", "AT", "bcm_audittrialmembertree");

    private final String number;
    private final String shortnumber;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String shortnumber, String memberTreemodel) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // Exact, case-sensitive match on number; short numbers such as "E" are not matched.
            if (e.number.equals(number)) return e;
        }
        return null;
    }
}
