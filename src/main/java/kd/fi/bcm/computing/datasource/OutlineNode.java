/*
 * Immutable id and number of a dimension member or dimension, as returned by the outline lookups.
 */
package kd.fi.bcm.computing.datasource;

/**
 * 大纲中的维度成员节点
 */
public class OutlineNode {

    private final long id;
    private final String number;

    public OutlineNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }
}
