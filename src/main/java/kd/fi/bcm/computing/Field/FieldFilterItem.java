/*
 * Holds one field filter (a field name, an operator string, a list of values and an except flag)
 * and turns it into a QFilter. buildQFilter first fits the operator to the number of values: one
 * value uses "=" or "!=", several use "in" or "not in". It then passes the operator through
 * negateConditionIfExcept, which swaps it for its opposite when the except flag is set. setExcept
 * returns the item itself, so callers can set the flag and use the item in one expression.
 */
package kd.fi.bcm.computing.Field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FieldFilterItem {
    /**
     * 字段名称
     */
    private String name;

    /**
     * 条件
     */
    private String condition;

    /**
     * When true, buildQFilter inverts the operator instead of dropping the item, so an excluded
     * "in" filter becomes a "not in" filter on the same values.
     */
    private boolean except = false;

    /**
     * 成员
     */
    private List<Object> values = new ArrayList <>(10);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isExcept() {
        return except;
    }

    public FieldFilterItem setExcept(boolean except) {
        this.except = except;
        return this;
    }

    /**
     * Returns null when there are no values or no condition, so callers must handle a null filter.
     * Items from isNull() and isNotNull() carry no values and give their null test on the field.
     */
    public QFilter buildQFilter() {
        // Null tests are checked before the value checks because they carry no values; they are
        // built with a null value and can still be inverted by the except flag.
        if ("is null".equalsIgnoreCase(getCondition()) || "is not null".equalsIgnoreCase(getCondition())) {
            return new QFilter(name, negateConditionIfExcept(getCondition(), isExcept()), null);
        }
        List<Object> values = getValues();
        if (values == null || values.isEmpty()) {
            return null;
        }
        String cp = getCondition();
        if (cp == null) {
            return null;
        }
        // A single value is passed on its own and several values are passed as the list, for
        // example [5] gives 5 while [1, 2] gives the list [1, 2].
        Object filterValue = values.isEmpty() ? null : (values.size() > 1 ? values : values.get(0));
        // Example: a condition of "=" with two values becomes "in", and "in" with one value
        // becomes "=", so the operator always matches the shape of filterValue.
        if (values.size() > 1) {
            if ("=".equalsIgnoreCase(cp)) {
                cp = "in";
            } else if ("!=".equalsIgnoreCase(cp)) {
                cp = "not in";
            }
        } else {
            if ("in".equalsIgnoreCase(cp)) {
                cp = "=";
            } else if ("not in".equalsIgnoreCase(cp)) {
                cp = "!=";
            }
        }
        return new QFilter(name, negateConditionIfExcept(cp, isExcept()), filterValue);
    }

    /**
     * Maps each known operator to its complement, for example "<=" to ">" and "like" to "not
     * like"; a null or unrecognised operator is returned unchanged, so the except flag has no
     * effect on it.
     */
    private String negateConditionIfExcept(String condition, boolean isExcept) {
        if (!isExcept || condition == null) {
            return condition;
        }
        if ("=".equalsIgnoreCase(condition)) {
            return "!=";
        } else if ("in".equalsIgnoreCase(condition)) {
            return "not in";
        } else if ("like".equalsIgnoreCase(condition)) {
            return "not like";
        } else if ("!=".equalsIgnoreCase(condition)) {
            return "=";
        } else if ("not in".equalsIgnoreCase(condition)) {
            return "in";
        } else if ("not like".equalsIgnoreCase(condition)) {
            return "like";
        } else if ("is not null".equalsIgnoreCase(condition)) {
            return "is null";
        } else if ("is null".equalsIgnoreCase(condition)) {
            return "is not null";
        } else if ("<=".equalsIgnoreCase(condition)) {
            return ">";
        } else if (">=".equalsIgnoreCase(condition)) {
            return "<";
        } else if ("<".equalsIgnoreCase(condition)) {
            return ">=";
        } else if (">".equalsIgnoreCase(condition)) {
            return "<=";
        } else {
            return condition;
        }
    }
}
