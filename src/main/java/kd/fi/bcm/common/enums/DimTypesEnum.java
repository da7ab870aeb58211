/*
 * System dimensions with their numbers and short numbers, the same pairs as SysDimensionEnum
 * without the tree entity; MergeControlParam uses the number as the JSON key.
 */
package kd.fi.bcm.common.enums;

/**
 * 系统维度：编码与短编码
 */
public enum DimTypesEnum {
    ENTITY("Entity", "E"),
    ACCOUNT("Account", "A"),
    YEAR("Year", "FY"),
    PERIOD("Period", "P"),
    SCENARIO("Scenario", "S"),
    CURRENCY("Currency", "C"),
    PROCESS("Process", "BP"),
    CHANGETYPE("ChangeType", "CT"),
    INTERCOMPANY("InternalCompany", "I"),
    AUDITTRIAL("AuditTrail", "AT");

    private final String number;
    private final String shortNumber;

    DimTypesEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /**
     * 按维度编码取，非系统维度为null
     */
    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        for (DimTypesEnum e : values()) {
            // Linear scan with exact match on number; a null argument returns null, and a short
            // number such as "FY" finds nothing.
            if (e.number.equals(number)) return e;
        }
        return null;
    }
}
