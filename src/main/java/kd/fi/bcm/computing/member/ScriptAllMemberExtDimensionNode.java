package kd.fi.bcm.computing.member;

import java.util.List;

import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 拓展数据模型的全部拓展维度成员
 */
public class ScriptAllMemberExtDimensionNode {

    private final List<ScriptMember> members;
    private final String extModelNumber;
    private final long extModelId;
    private final IOutline outline;
    private final long groupId;
    private final String groupType;

    public ScriptAllMemberExtDimensionNode(List<ScriptMember> members, String extModelNumber, long extModelId, IOutline outline, long groupId, String groupType) {
        this.members = members;
        this.extModelNumber = extModelNumber;
        this.extModelId = extModelId;
        this.outline = outline;
        this.groupId = groupId;
        this.groupType = groupType;
    }

    public List<ScriptMember> getMembers() {
        return members;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public long getExtModelId() {
        return extModelId;
    }

    public IOutline getOutline() {
        return outline;
    }

    public long getGroupId() {
        return groupId;
    }

    public ExtendDimGroupType getGroupType() {
        return ExtendDimGroupType.getByValue(groupType);
    }
}
