/*
 * Numbers of the preset dimensions, passed as the dimension key when members are looked up through
 * MemberReader and its per-dimension finders.
 */
package kd.fi.bcm.common;

/**
 * 预置维度编码
 */
public class PresetConstant {
    public static final String ENTITY_DIM = "Entity";
    public static final String FY_DIM = "Year";
    public static final String PERIOD_DIM = "Period";
    public static final String SCENE_DIM = "Scenario";
    public static final String PROCESS_DIM = "Process";
    public static final String CURRENCY_DIM = "Currency";
    public static final String ACCOUNT_DIM = "Account";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
}
