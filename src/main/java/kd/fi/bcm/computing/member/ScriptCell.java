/*
 * One cube cell shown to scripts: a MembersKey with member numbers by dimension position, the cell
 * value, and a map from dimension name to position. A script reading cell.X lands in
 * __getUndefinedProperty, which looks X up in the map and returns the member at that position;
 * unknown names throw. formatOutput walks the positions in order and prints one name per position
 * with its member, then the value.
 */
package kd.fi.bcm.computing.member;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.olap.common.MembersKey;
import kd.bos.script.ScriptObject;

/**
 * 多维数据集的一个单元格：各维度成员与值。cell.value 取值，cell.Entity 或 cell.E 取该维度的成员编码
 */
public class ScriptCell implements ScriptObject {

    /**
     * Several names can point at one position, for example Entity and E both at 0, so the map can
     * have more entries than the key has members.
     */
    private final HashMap<String, Integer> dimensionIndexMap;
    private final MembersKey membersKey;
    private final Object value;

    public ScriptCell(HashMap<String, Integer> dimensionIndexMap, MembersKey membersKey, Object value) {
        this.dimensionIndexMap = dimensionIndexMap;
        this.membersKey = membersKey;
        this.value = value;
    }

    public MembersKey getMembersKey() {
        return membersKey;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The member of the dimension (number or short number), null for a dimension the cell set did not select.
     */
    public String getMember(String dimension) {
        Integer index = dimensionIndexMap.get(dimension);
        // The cast assumes the key holds member numbers as strings.
        return index == null ? null : (String) membersKey.get(index);
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (dimensionIndexMap.containsKey(propertyName)) {
            return getMember(propertyName);
        }
        // Throwing instead of returning undefined makes a mistyped dimension name stop the script.
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", "Cell", propertyName));
    }

    /**
     * Dim@member pairs by dimension position, then the value: Entity@E1,Account@A1:100.
     */
    public String formatOutput() {
        Map<Integer, String> byIndex = new TreeMap<>();
        // When names share a position the longer one is kept: for {Entity:0, E:0, Account:1} the
        // positions become 0→Entity and 1→Account.
        dimensionIndexMap.forEach((dim, index) -> byIndex.merge(index, dim, (a, b) -> a.length() >= b.length() ? a : b));
        return byIndex.entrySet().stream().map(e -> e.getValue() + "@" + membersKey.get(e.getKey()))
                .collect(Collectors.joining(",")) + ":" + value;
    }

    @Override
    public String toString() {
        return formatOutput();
    }
}
