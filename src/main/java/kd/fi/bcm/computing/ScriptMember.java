/*
 * Represents one dimension member for rule scripts by its number and id, and resolves its tree
 * node through MemberReader on every use instead of holding it. Navigation methods turn tree nodes
 * back into members through create, so entity, period and year members keep their own subtypes
 * wherever they are reached. Lookups by name return either the parent member or a property of the
 * node.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;

/**
 * 脚本中的维度成员：按属性名取成员属性，沿维度树取下级成员
 */
public class ScriptMember extends ScriptNode {

    private final ScriptDimension dimension;

    /**
     * The id used to look up the tree node; the number is kept by the superclass.
     */
    private final long id;

    public ScriptMember(String number, ScriptDimension dimension, long id) {
        super(number);
        this.dimension = dimension;
        this.id = id;
    }

    /**
     * Entity, Period and Year members get their own node types.
     */
    public static ScriptMember create(String number, ScriptDimension dimension, long id) {
        // The subtype is chosen by the dimension number; every other dimension gets a plain
        // ScriptMember unless extCreate is used.
        switch (dimension.getNumber()) {
            case PresetConstant.ENTITY_DIM:
                return new ScriptMemberEntityNode(number, dimension, id);
            case PresetConstant.PERIOD_DIM:
                return new ScriptMemberPeriodNode(number, dimension, id);
            case PresetConstant.FY_DIM:
                return new ScriptMemberYearNode(number, dimension, id);
            default:
                return new ScriptMember(number, dimension, id);
        }
    }

    public static ScriptMember extCreate(String number, ScriptDimension dimension, long id) {
        return new ScriptMemberExtDimensionNode(number, dimension, id);
    }

    public static ScriptMember extCreate(String number, ScriptDimension dimension, long id, String extModelNumber) {
        return extCreate(number, dimension, id);
    }

    public ScriptDimension getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    @Override
    protected IOutline getOutline() {
        return dimension.getOutline();
    }

    protected IDNumberTreeNode getIDNumberTreeNode() {
        String modelNum = getOutline().getModelNum();
        // Maps the dimension to its member entity, then finds the node by id, on every call.
        return getIDNumberTreeNode(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimension.getNumber()), id);
    }

    protected IDNumberTreeNode getIDNumberTreeNode(String modelNum, String entityNumber, long id) {
        return MemberReader.findMemberById(modelNum, entityNumber, id);
    }

    /**
     * parent (a member, null for a root) or a property of the member's node (null when it has none).
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // A null or blank name is rejected with UnsupportedOperationException.
        if (propertyName == null || propertyName.trim().isEmpty()) {
            throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
        }
        // 'parent' is checked first, so a node property of that name cannot be read this way.
        if ("parent".equals(propertyName)) {
            IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
            // A root, whose parent is null or NotFoundTreeNode, yields null.
            return parent == null || parent == IDNumberTreeNode.NotFoundTreeNode ? null : create(parent.getNumber(), dimension, parent.getId());
        }
        return getIDNumberTreeNode().getProperty(propertyName);
    }

    public Object __getUndefinedElement(Object element) {
        // The element's text serves as the name, so index 0 looks up property "0".
        return __getUndefinedProperty(element == null ? null : element.toString());
    }

    /**
     * 末级成员；末级成员自身即为其末级
     */
    public ScriptMember[] base() {
        List<ScriptMember> result = new ArrayList<>();
        collect(getIDNumberTreeNode(), result, true, true);
        return result.toArray(new ScriptMember[0]);
    }

    /**
     * 直接下级
     */
    public ScriptMember[] children() {
        List<ScriptMember> result = new ArrayList<>();
        for (IDNumberTreeNode child : getIDNumberTreeNode().getChildren()) {
            result.add(create(child.getNumber(), dimension, child.getId()));
        }
        return result.toArray(new ScriptMember[0]);
    }

    /**
     * 所有下级，不含自身
     */
    public ScriptMember[] descendant() {
        List<ScriptMember> result = new ArrayList<>();
        // Self is left out only at the top, because collect passes withSelf true for every child.
        collect(getIDNumberTreeNode(), result, false, false);
        return result.toArray(new ScriptMember[0]);
    }

    /**
     * 自身及所有下级
     */
    public ScriptMember[] hierarchy() {
        List<ScriptMember> result = new ArrayList<>();
        collect(getIDNumberTreeNode(), result, true, false);
        return result.toArray(new ScriptMember[0]);
    }

    /**
     * Depth first, parents before their children.
     */
    private void collect(IDNumberTreeNode node, List<ScriptMember> result, boolean withSelf, boolean leavesOnly) {
        // Pre-order: for A with children B (child D) and C, hierarchy gives A,B,D,C, descendant
        // gives B,D,C and base gives D,C.
        if (withSelf && (!leavesOnly || node.isLeaf())) {
            result.add(create(node.getNumber(), dimension, node.getId()));
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            collect(child, result, true, leavesOnly);
        }
    }

    /**
     * The member before this one among the members of the same depth, in depth-first tree order; null for the
     * first.
     */
    protected ScriptMember previousOnLevel() {
        // Counts the member's depth while climbing to the root, stopping at a null or
        // NotFoundTreeNode parent.
        IDNumberTreeNode node = getIDNumberTreeNode();
        IDNumberTreeNode root = node;
        int depth = 0;
        while (root.getParent() != null && root.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
            root = root.getParent();
            depth++;
        }
        List<IDNumberTreeNode> level = new ArrayList<>();
        // The level spans the whole tree, so the previous member may have another parent: in
        // A{B{D},C{E}} the member before E is D.
        collectLevel(root, depth, level);
        for (int i = 1; i < level.size(); i++) {
            // Matching by number starts at the second entry, so the first member of a level
            // returns null.
            if (level.get(i).getNumber().equals(number)) {
                return create(level.get(i - 1).getNumber(), dimension, level.get(i - 1).getId());
            }
        }
        return null;
    }

    private static void collectLevel(IDNumberTreeNode node, int depth, List<IDNumberTreeNode> level) {
        // Descends depth steps and collects nodes in child order; a branch shallower than depth
        // adds nothing.
        if (depth == 0) {
            level.add(node);
            return;
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            collectLevel(child, depth - 1, level);
        }
    }
}
