/*
 * Keeps an extended data model's number and its dimension group type as text, and turns the type
 * into its enum only when asked.
 */
package kd.fi.bcm.computing.member;

import java.util.List;

import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 拓展数据模型的全部拓展维度成员
 */
public class ScriptAllMemberExtDimensionNode {

    private final String extModelNumber;
    private final String groupType;

    public ScriptAllMemberExtDimensionNode(List<ScriptMember> members, String extModelNumber, long extModelId, IOutline outline, long groupId, String groupType) {
        this.extModelNumber = extModelNumber;
        this.groupType = groupType;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    /**
     * The lookup runs on every call, and what getByValue gives for an unknown value is decided by
     * that enum.
     */
    public ExtendDimGroupType getGroupType() {
        return ExtendDimGroupType.getByValue(groupType);
    }
}
