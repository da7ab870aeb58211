package kd.fi.bcm.common.enums;

/**
 * 维度编码与其成员树实体
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 维度编码对应的成员树实体，未知维度为null
     */
    public static String getEntieyNumByNumber(String dimNumber) {
        for (DimEntityNumEnum e : values()) {
            if (e.number.equals(dimNumber)) return e.entityNum;
        }
        return null;
    }
}
