/*
 * One condition on an extended data model field, where test decides whether a field value passes.
 * The empty checks come first and treat null and empty text alike. Any other operator fails on
 * null, except "!=". The value is then turned into text and compared with each given value as
 * numbers when both parse, otherwise as strings.
 */
package kd.fi.bcm.computing.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 拓展数据模型的字段条件：字段、运算符（= != &gt; &lt; &gt;= &lt;= in like is null is not null）与比较值
 */
public class WhenFilterItem {

    private final String field;
    private final String operator;
    private final List<String> values;

    public WhenFilterItem(String field, String operator, List<String> values) {
        this.field = field;
        this.operator = operator;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    /**
     * Whether a field value meets the condition. Numbers compare by value, other values as text; like takes % as
     * any text.
     */
    public boolean test(Object value) {
        if ("is null".equals(operator) || "is not null".equals(operator)) {
            boolean empty = value == null || value.toString().isEmpty();
            // "is null" passes when empty, "is not null" when not empty.
            return "is null".equals(operator) == empty;
        }
        if (value == null) {
            return "!=".equals(operator);
        }
        // Stripping zeros makes 1.50 read as 1.5, which matters for like, where the text is
        // matched literally.
        String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
        switch (operator) {
            case "=":
            case "in":
                return values.stream().anyMatch(v -> compare(text, v) == 0);
            case "!=":
                return values.stream().noneMatch(v -> compare(text, v) == 0);
            case ">":
                // Ordering operators look only at the first value, and an empty list throws
                // IndexOutOfBoundsException.
                return compare(text, values.get(0)) > 0;
            case "<":
                return compare(text, values.get(0)) < 0;
            case ">=":
                return compare(text, values.get(0)) >= 0;
            case "<=":
                return compare(text, values.get(0)) <= 0;
            case "like":
                // Text is quoted piece by piece so regex characters match literally, and each %
                // becomes .* between the pieces. For example, A%1 matches A1 and AX1 but not A1X.
                return values.stream().anyMatch(v -> Pattern.matches(("\\Q" + v + "\\E").replace("%", "\\E.*\\Q"), text));
            default:
                // An unknown operator shows up only when a non-null value is tested.
                throw new IllegalArgumentException("unknown operator " + operator);
        }
    }

    private static int compare(String a, String b) {
        try {
            // "10" against "9" compares as numbers, so 10 > 9; "10" against "x" falls back to
            // string order.
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
