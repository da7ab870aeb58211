/*
 * Period member that gives scripts lastPeriod; it delegates to the inherited previousOnLevel,
 * which decides what counts as previous.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 期间维度成员
 */
public class ScriptMemberPeriodNode extends ScriptMember {

    public ScriptMemberPeriodNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }

    /**
     * 上一期间：同级的前一个期间，第一个期间时为null
     */
    public ScriptMember lastPeriod() {
        return previousOnLevel();
    }
}
