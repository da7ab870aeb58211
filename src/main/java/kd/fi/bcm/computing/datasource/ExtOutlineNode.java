package kd.fi.bcm.computing.datasource;

/**
 * 大纲中的拓展节点（拓展数据模型）
 */
public class ExtOutlineNode {

    private final long id;
    private final String number;

    public ExtOutlineNode(long id, String number) {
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
