/*
 * Accumulates QFilter conditions for a query; the constructor always adds one, so and always has a
 * last entry to combine with.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * 查询条件构造：and 并入上一个条件，add 追加一个条件，各条件之间为“且”
 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder(String property, String compareType, Object value) {
        add(property, compareType, value);
    }

    public QFBuilder and(String property, String compareType, Object value) {
        int last = filters.size() - 1;
        // Replaces the last entry with its and-combination, so new QFBuilder(a).and(b).add(c)
        // yields two entries: a and b, then c.
        filters.set(last, filters.get(last).and(new QFilter(property, compareType, value)));
        return this;
    }

    public QFBuilder add(String property, String compareType, Object value) {
        filters.add(new QFilter(property, compareType, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
