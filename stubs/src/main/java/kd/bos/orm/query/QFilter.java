/*
 * Evaluates filters against in-memory rows: test first checks the filter's own condition, then
 * folds in each joined filter in the order it was added, with no and-before-or precedence, so
 * a.and(b).or(c) means (a and b) or c. Comparisons go through compare, which reads a reference's
 * id on either side, treats a null right side as smaller, and compares numerically only when both
 * sides parse as numbers and one is a Number.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: a condition on a field (=, !=, in, not in, like, not like, >, <, >=, <=,
 * is null, is not null) joined with further filters by and/or, tested on in-memory rows. Dotted fields read
 * through references; a reference compared with a value compares its id; numbers compare numerically.
 */
public class QFilter {
    private final String property;
    private final String compareType;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    /** Joins other to this filter (this filter changes and is returned). */
    public QFilter and(QFilter other) {
        nests.add(new Object[] {true, other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {false, other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row matches this filter and the filters joined to it, taken left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    /** Whether the row matches every filter. */
    public static boolean testAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject row) {
        Object left = row.get(property);
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).get("id");
        }
        switch (compareType) {
            case "=":
                return left != null && compare(left, value) == 0;
            case "!=":
                return left == null || compare(left, value) != 0;
            case "in":
                return left != null && in(left);
            case "not in":
                return left == null || !in(left);
            case "like":
                return left != null && Pattern.matches(
                        Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), left.toString());
            case "not like":
                return !new QFilter(property, "like", value).testOwn(row);
            case ">":
                return left != null && compare(left, value) > 0;
            case "<":
                return left != null && compare(left, value) < 0;
            case ">=":
                return left != null && compare(left, value) >= 0;
            case "<=":
                return left != null && compare(left, value) <= 0;
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + compareType);
        }
    }

    private boolean in(Object left) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            values = list;
        } else {
            values = Collections.singletonList(value);
        }
        for (Object v : values) {
            if (v != null && compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Numbers (or number texts against numbers) numerically, dates and texts as text. */
    private static int compare(Object left, Object right) {
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).get("id");
        }
        if (right == null) {
            return 1;
        }
        BigDecimal l = number(left), r = number(right);
        if (l != null && r != null && (left instanceof Number || right instanceof Number)) {
            return l.compareTo(r);
        }
        return text(left).compareTo(text(right));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object v) {
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : v.toString();
    }
}
