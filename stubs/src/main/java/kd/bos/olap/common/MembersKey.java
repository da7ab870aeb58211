package kd.bos.olap.common;

import java.util.Arrays;

/**
 * Stand-in for the OLAP client's row key: the member numbers of a cell set row, in the order of
 * the selected dimensions.
 */
public class MembersKey {
    private final String[] members;

    public MembersKey(String[] members) {
        this.members = members.clone();
    }

    public int getCount() {
        return members.length;
    }

    public Object get(int index) {
        return members[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        return String.join(",", members);
    }
}
