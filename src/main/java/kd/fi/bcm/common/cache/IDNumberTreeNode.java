/*
 * A node of a cached dimension member tree. MemberReader builds each node from one member row,
 * then links parent, children, share copies and the main node, and sets the long number. Lookups
 * by number return main nodes, and getProperty reads the row, falling back to the main node for
 * share copies. NotFoundTreeNode is returned for a missing member, so callers compare against it
 * by identity instead of checking for null.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员树节点（MemberReader 按模型缓存）。共享节点（storagetype "share"）是同一成员挂在另一父节点下的副本，
 * 按编码查找得到的是主节点，主节点的 getShareNodes 给出它的共享节点。
 */
public class IDNumberTreeNode {
    /**
     * 找不到成员时的返回值，id 为 -1。根节点的父节点为 null，NotFoundTreeNode.equals(null) 为 true，
     * 所以用 “!NotFoundTreeNode.equals(node.getParent())” 与用 “node.getParent() != null” 判断有无父节点结果相同。
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, null, null, null);

    private final long id;
    private final String number;
    private final Long dimId;
    private final DynamicObject row;
    /**
     * parent, main and longNumber are set by MemberReader's tree build after construction; main is
     * set only on share nodes and stays null when no main node in the dimension has the same
     * number.
     */
    IDNumberTreeNode parent;
    IDNumberTreeNode main;
    String longNumber;
    /**
     * children keep the dseq order of the rows; shareNodes is filled only on main nodes.
     */
    final List<IDNumberTreeNode> children = new ArrayList<>();
    final List<IDNumberTreeNode> shareNodes = new ArrayList<>();

    IDNumberTreeNode(long id, String number, Long dimId, DynamicObject row) {
        this.id = id;
        this.number = number;
        this.dimId = dimId;
        this.row = row;
    }

    DynamicObject row() {
        return row;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 长编码：从根到本节点的编码以“!”连接，如 Entity!P1!E1
     */
    public String getLongNumber() {
        return longNumber;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * 级次：根为1
     */
    public int getLevel() {
        // Walks up the parent links on each call: a root gives 1, its child 2, and a share copy
        // counts from its own parent.
        return parent == null ? 1 : parent.getLevel() + 1;
    }

    public Long getDimId() {
        return dimId;
    }

    /**
     * 成员行的字段值，可用“.”取引用字段的下级字段（如 ctrlorg.id）。引用字段本身取其编码（如 cslscheme 得方案编码），
     * 整数统一为 Long，未设置的引用 id 为 0。共享节点上没有的字段取主节点的。
     */
    public Object getProperty(String property) {
        // The not-found node and any node without a row return null for every property.
        if (row == null) return null;
        Object value = row;
        for (String part : property.split("\\.")) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(part) : null;
        }
        // The long number fallback comes before the main-node fallback, so a share copy keeps its
        // own long number rather than its main node's.
        if (value == null && property.equals("longnumber")) return longNumber;
        if (value == null && main != null) return main.getProperty(property);
        // Reached only when neither the row nor the main node has a value, e.g. an unset ctrlorg
        // reference gives 0 for "ctrlorg.id".
        if (value == null && property.endsWith(".id")) return 0L;
        // A reference value yields its number, e.g. "currency" holding a currency row gives that
        // row's number; an Integer 3 comes back as 3L.
        if (value instanceof DynamicObject) return ((DynamicObject) value).get("number");
        if (value instanceof Integer || value instanceof Short) return ((Number) value).longValue();
        return value;
    }

    /**
     * 组织的本位币编码
     */
    public Object getCurrency() {
        return getProperty("currency");
    }

    public List<IDNumberTreeNode> getShareNodes() {
        // The live list is returned; it is shared by every reader of the cached tree.
        return shareNodes;
    }

    public Collection<IDNumberTreeNode> getChildren() {
        return children;
    }

    /**
     * 全部下级（不含自身），先序
     *
     * @param range 调用方总是传4（全部下级）
     */
    public Collection<IDNumberTreeNode> getAllChildren(int range) {
        // Builds a new list on each call by adding each child and then its own descendants.
        List<IDNumberTreeNode> all = new ArrayList<>();
        for (IDNumberTreeNode child : children) {
            all.add(child);
            all.addAll(child.getAllChildren(range));
        }
        return all;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, except that the not-found node also equals null.
        return this == o || o == null && id == -1L;
    }
}
