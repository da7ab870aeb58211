/*
 * Common base for script-visible nodes that carry a member number. Subclasses supply the outline
 * they resolve against, and toString returns the bare number so scripts can concatenate nodes into
 * text.
 */
package kd.fi.bcm.computing;

import kd.bos.script.ScriptObject;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 脚本节点：维度、成员、字段的公共基类
 */
public abstract class ScriptNode implements ScriptObject {

    protected String number;

    public ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    protected abstract IOutline getOutline();

    /**
     * The number, so that scripts can join a node into text: 'A@' + Account.A1 gives A@A1.
     */
    @Override
    public String toString() {
        return number;
    }
}
