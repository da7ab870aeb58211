/*
 * Marks an outline node as an extended dimension; it adds nothing to OutlineNode's id and number.
 */
package kd.fi.bcm.computing.datasource;

/**
 * 大纲中的拓展节点（拓展维度）
 */
public class ExtOutlineNode extends OutlineNode {

    public ExtOutlineNode(long id, String number) {
        super(id, number);
    }
}
