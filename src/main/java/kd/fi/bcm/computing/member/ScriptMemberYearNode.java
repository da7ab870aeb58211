/*
 * Fiscal-year member that gives scripts lastYear; it delegates to the inherited previousOnLevel,
 * which decides what counts as previous.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 财年维度成员
 */
public class ScriptMemberYearNode extends ScriptMember {

    public ScriptMemberYearNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }

    /**
     * 上一财年：同级的前一个财年，第一个财年时为null
     */
    public ScriptMember lastYear() {
        return previousOnLevel();
    }
}
