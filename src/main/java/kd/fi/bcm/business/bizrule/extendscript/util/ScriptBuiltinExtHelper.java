/*
 * Script functions over extended data models, whose rows in bcm_extendsdata carry their model plus
 * dimension members and field values under their codes. loadModel resolves a model within the
 * current model, and fieldNumbers lists its fields in dseq order. rowsInScope filters all stored
 * rows in memory by model, runtime scope and an optional XDM scope. The selected rows are then
 * shown to scripts as XDMSet and XDMRow, recalculated by xRuns through the Calc parser, summed
 * into cube write expressions by xSyn, or copied to another model by xCopy through insertRow.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 拓展数据模型（XDM）的脚本函数：字段、数据集、按行计算、同步到多维数据库、复制行与行条件。
 * 模型 bcm_extendsmodel，字段 bcm_extendsfield（extmodel、extfield、dseq），数据行 bcm_extendsdata
 * （extmodel、各维度编码作字段存成员编码、各拓展字段编码作字段存值）。
 */
public class ScriptBuiltinExtHelper {

    private static final String COMPONENT = "fi-bcm-business";
    /**
     * Stored lowercase; when lowercases its operator before checking, so "IN" or "Is Null" is
     * accepted.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", ">", "<", ">=", "<=", "in", "like", "is null", "is not null");

    /**
     * 拓展数据模型的字段行，按 dseq 排序，可读 extfield.id、extfield.number
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extModel) {
        // Sorting by dseq fixes the field order, and sortXDMRows relies on it for its default
        // field.
        return QueryServiceHelper.query("bcm_extendsfield", "id,extfield.id,extfield.number,dseq",
                        new QFilter("extmodel.id", "=", extModel.getLong("id")).toArray()).stream()
                .sorted(Comparator.comparingInt(d -> d.getInt("dseq"))).collect(Collectors.toList());
    }

    /**
     * getXDMSet(拓展数据模型编码或xdm节点[, 范围、when条件...])：运行时范围内、满足条件的数据行
     */
    public static ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
        DynamicObject model = loadModel(outline, args[0], "getXDMSet");
        // Only args[1] to args[argsNum-1] form the scope; anything from argsNum on is ignored.
        return new XDMSet(fieldNumbers(model),
                rowsInScope(outline, model, scopeOf(outline, Arrays.copyOfRange(args, 1, argsNum))));
    }

    /**
     * 对范围内的每一行依次执行“字段 = 计算式”，计算式由数值、字段、+ - * / 与括号组成，空值按 0 计
     */
    public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScope, String[] expressions) {
        DynamicObject model = loadModel(outline, node, "xRuns");
        List<String> fields = fieldNumbers(model);
        List<DynamicObject> rows = rowsInScope(outline, model, xdmScope);
        // Expressions run in order, each over every row before the next, and rows change in place,
        // so later expressions see earlier results: "a = b * 2" then "c = a + 1" turn b=3 into a=6
        // and c=7.
        for (String expression : expressions) {
            int eq = expression.indexOf('=');
            // Text without '=' gives an empty left side, which fails the field check below.
            String left = eq < 0 ? "" : expression.substring(0, eq).trim();
            if (!fields.contains(left)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("xRuns函数的表达式“%1$s”须为“%2$s的字段 = 计算式”。",
                        "ScriptBuiltinExtHelper_0", COMPONENT, new Object[0]), expression, model.getString("number")));
            }
            for (DynamicObject row : rows) {
                row.set(left, new Calc(expression.substring(eq + 1), name -> numberOf(row, name, fields)).eval());
            }
        }
    }

    /**
     * xSyn(拓展数据模型, 字段[, '维度@成员,...'目标成员][, 范围、when条件...])：范围内各行字段值按行的维度成员汇总，
     * 返回写入这些单元格的表达式；目标成员替换行上同维度的成员
     */
    public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        if (params.length < 2 || !(params[1] instanceof String)) {
            throw new BizRuleException(ResManager.loadKDString("xSyn函数须指定拓展数据模型和字段。", "ScriptBuiltinExtHelper_1", COMPONENT, new Object[0]));
        }
        DynamicObject model = loadModel(outline, params[0], "xSyn");
        String field = (String) params[1];
        List<String> fields = fieldNumbers(model);
        checkField(fields, field, model, "xSyn");
        // Any string third argument is read as target members, so the scope items start after it;
        // otherwise they start at the third argument.
        int from = params.length > 2 && params[2] instanceof String ? 3 : 2;
        Map<String, String> target = from == 3 ? members(outline, (String) params[2]) : new HashMap<>();
        Set<String> dims = cubeDims(outline);
        Collection<DimensionFilterItem> runtime = outline.getComputingContext().getRuntimeScope(null).getFilters();
        // Dimensions pinned to a single member by the runtime scope are dropped from the key
        // unless a target member overrides them.
        dims.removeIf(d -> !target.containsKey(d) && runtime.stream().anyMatch(f -> f.getName().equals(d) && f.getValues().size() == 1));
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : rowsInScope(outline, model, scopeOf(outline, Arrays.copyOfRange(params, from, params.length)))) {
            // Dimensions the row lacks are left out unless the target supplies them, and the order
            // follows cubeDims.
            String cell = dims.stream().filter(d -> target.containsKey(d) || row.get(d) != null)
                    .map(d -> d + "@" + target.getOrDefault(d, row.getString(d))).collect(Collectors.joining(","));
            // Rows with the same key are summed, e.g. two rows for the same members holding 10 and
            // 5 give one expression ending "= 15".
            sums.merge(cell, numberOf(row, field, fields), BigDecimal::add);
        }
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
        return sums.entrySet().stream().map(e -> "v('" + e.getKey() + "') = " + e.getValue().toPlainString()).toArray(String[]::new);
    }

    /**
     * xCopy(源拓展数据模型, 目标拓展数据模型[, '维度或字段@值,...'替换值][, 范围、when条件...])：范围内的源行逐行插入目标模型
     */
    public static void xCopy(IOutline outline, Object[] params) {
        if (params.length < 2) {
            throw new BizRuleException(ResManager.loadKDString("insertRow函数须指定源和目标拓展数据模型。", "ScriptBuiltinExtHelper_2", COMPONENT, new Object[0]));
        }
        DynamicObject source = loadModel(outline, params[0], "insertRow");
        DynamicObject target = loadModel(outline, params[1], "insertRow");
        // As in xSyn, a string third argument holds replacement values, whose names may be
        // dimensions (short codes allowed) or field codes.
        int from = params.length > 2 && params[2] instanceof String ? 3 : 2;
        Map<String, String> values = from == 3 ? members(outline, (String) params[2]) : new HashMap<>();
        List<String> fields = fieldNumbers(source);
        Set<String> dims = cubeDims(outline);
        List<Map<String, Object>> copies = new ArrayList<>();
        for (DynamicObject row : rowsInScope(outline, source, scopeOf(outline, Arrays.copyOfRange(params, from, params.length)))) {
            Map<String, Object> copy = new HashMap<>();
            for (String name : row.getPropertyNames()) {
                // Only dimension and source-field properties are copied, so other properties such
                // as extmodel are not carried over.
                if (dims.contains(name) || fields.contains(name)) {
                    copy.put(name, row.get(name));
                }
            }
            // Replacement values are applied last and override the copied ones.
            copy.putAll(values);
            copies.add(copy);
        }
        insertRow(target, copies, dims);
    }

    /**
     * 插入数据行；先查各行字段都属于目标模型，再插入
     */
    private static void insertRow(DynamicObject model, List<Map<String, Object>> rows, Set<String> dims) {
        List<String> fields = fieldNumbers(model);
        // All rows are checked before the first insert, so one name that is foreign to the target
        // model stops the whole copy with nothing inserted.
        for (String name : rows.stream().flatMap(r -> r.keySet().stream()).collect(Collectors.toList())) {
            if (!fields.contains(name) && !dims.contains(name)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("insertRow函数中%1$s不是拓展数据模型%2$s的字段。",
                        "ScriptBuiltinExtHelper_3", COMPONENT, new Object[0]), name, model.getString("number")));
            }
        }
        // One map with the target model's id and number is attached to every row as its extmodel
        // reference.
        Map<String, Object> extModel = new HashMap<>();
        extModel.put("id", model.getLong("id"));
        extModel.put("number", model.getString("number"));
        for (Map<String, Object> values : rows) {
            values.put("extmodel", extModel);
            DataStore.insert("bcm_extendsdata", values);
        }
    }

    /**
     * when(字段, 运算符, 值...)：拓展数据模型行的条件，用于getXDMSet、xSyn、xCopy、XDMScope
     */
    public static WhenFilterItem when(IOutline outline, Object[] params) {
        // Fewer than two arguments or a null operator gives an empty operator, which fails the
        // check below before params[0] is read.
        String operator = params.length < 2 || params[1] == null ? "" : params[1].toString().trim().toLowerCase();
        if (!OPERATORS.contains(operator) || !(params[0] instanceof String)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("when函数须为when(字段, 运算符, 值...)，运算符为%s之一。",
                    "ScriptBuiltinExtHelper_4", COMPONENT, new Object[0]), OPERATORS));
        }
        // Values become text through text(), so numbers compare in normalized form, e.g. 1.50
        // becomes "1.5".
        List<String> values = Arrays.stream(params, 2, params.length).map(ScriptBuiltinExtHelper::text).collect(Collectors.toList());
        // In the list, only "is null" and "is not null" start with "is", so only they may omit
        // values.
        if (values.isEmpty() && !operator.startsWith("is")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("when函数的运算符%s须指定比较值。",
                    "ScriptBuiltinExtHelper_5", COMPONENT, new Object[0]), operator));
        }
        return new WhenFilterItem((String) params[0], operator, values);
    }

    /**
     * sortXDMRows(数据集[, 字段[, "asc"|"desc"]])：按字段排序数据集的行，缺省按模型第一个字段升序
     */
    public static void sortXDMRows(Object[] params) {
        if (!(params[0] instanceof XDMSet)) {
            throw new BizRuleException(ResManager.loadKDString("sortXDMRows函数的第一个参数须为getXDMSet返回的数据集。",
                    "ScriptBuiltinExtHelper_6", COMPONENT, new Object[0]));
        }
        XDMSet set = (XDMSet) params[0];
        String field = params.length > 1 ? (String) params[1] : set.fields.get(0);
        // Values are normalized to BigDecimal first, so integers and decimals compare as numbers.
        Comparator<DynamicObject> byField = Comparator.comparing(r -> value(r.get(field)), ScriptBuiltinExtHelper::compare);
        // Sorting reorders the set's own row list in place, so later set[i] reads see the new
        // order.
        set.rows.sort(params.length > 2 && "desc".equalsIgnoreCase((String) params[2]) ? byField.reversed() : byField);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort after any value in ascending order and come first when the order is
            // reversed.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        // Mixed types fall back to string comparison, e.g. BigDecimal 10 against text "9" puts 10
        // first.
        return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b)
                : a.toString().compareTo(b.toString());
    }

    private static DynamicObject loadModel(IOutline outline, Object xdm, String function) {
        // A node argument supplies its extended model number; anything else is read through
        // toString.
        String number = xdm instanceof ScriptAllMemberExtDimensionNode ? ((ScriptAllMemberExtDimensionNode) xdm).getExtModelNumber()
                : xdm == null ? null : xdm.toString();
        QFilter filter = new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number",
                filter.and(new QFilter("number", "=", number)).toArray());
        if (model == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s函数中%2$s不是有效的拓展数据模型编码。",
                    "ScriptBuiltinExtHelper_7", COMPONENT, new Object[0]), function, number));
        }
        return model;
    }

    private static List<String> fieldNumbers(DynamicObject model) {
        return getExtNodeListById(model).stream().map(d -> d.getString("extfield.number")).collect(Collectors.toList());
    }

    private static void checkField(List<String> fields, String field, DynamicObject model, String function) {
        if (!fields.contains(field)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s函数中%2$s不是拓展数据模型%3$s的字段。",
                    "ScriptBuiltinExtHelper_8", COMPONENT, new Object[0]), function, field, model.getString("number")));
        }
    }

    /** 模型多维数据库的维度编码 */
    private static Set<String> cubeDims(IOutline outline) {
        // Values of the short-code map, i.e. full dimension numbers, in the map's iteration order.
        return new LinkedHashSet<>(MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values());
    }

    /** 'D@M,D@M'，维度可用简码 */
    private static Map<String, String> members(IOutline outline, String text) {
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        Map<String, String> members = new HashMap<>();
        for (String part : text.split(",")) {
            int at = part.indexOf('@');
            // at <= 0 covers both a missing '@' and an empty name before it.
            if (at <= 0) {
                throw new BizRuleException(String.format(ResManager.loadKDString("“%s”须为“维度或字段@值”。",
                        "ScriptBuiltinExtHelper_9", COMPONENT, new Object[0]), part));
            }
            String name = part.substring(0, at).trim();
            // Short codes become full dimension numbers, while other names such as field codes
            // stay as written; values stay text.
            members.put(shortNums.getOrDefault(name, name), part.substring(at + 1).trim());
        }
        return members;
    }

    private static XDMScopeInfo scopeOf(IOutline outline, Object[] items) {
        XDMScopeInfo scope = XDMScopeInfo.create(items);
        scope.setModelNum(outline.getModelNum());
        return scope;
    }

    /**
     * 模型的数据行中，维度成员在运行时范围内（行上没有的维度不限）、又满足范围的维度过滤与条件的行
     */
    private static List<DynamicObject> rowsInScope(IOutline outline, DynamicObject model, XDMScopeInfo scope) {
        ScopeInfo runtime = outline.getComputingContext().getRuntimeScope(null);
        long id = model.getLong("id");
        List<DynamicObject> rows = new ArrayList<>();
        // Every stored row is read and filtered here rather than in the query.
        for (DynamicObject row : DataStore.rows("bcm_extendsdata")) {
            // Runtime filters skip properties a row lacks, but XDM scope filters do not: a row
            // without a filtered dimension passes the runtime scope yet fails the XDM scope. Every
            // condition must also hold, tested on normalized values.
            if (row.getLong("extmodel.id") == id && matches(row, runtime.getFilters(), true) && (scope == null
                    || matches(row, scope.getFilters(), false) && scope.getXdmConditions().stream()
                    .allMatch(c -> c.test(value(row.get(c.getField())))))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean matches(DynamicObject row, Collection<DimensionFilterItem> filters, boolean skipAbsent) {
        for (DimensionFilterItem f : filters) {
            Object v = row.get(f.getName());
            // Members compare by text, so a stored 1.50 matches the filter value "1.5"; a filter
            // with no values rejects every row that has the property.
            if (v == null ? !skipAbsent : !f.getValues().contains(text(v))) {
                return false;
            }
        }
        return true;
    }

    /** 数值统一为 BigDecimal */
    private static Object value(Object v) {
        // e.g. Integer 5 becomes BigDecimal 5; BigDecimal, text and null pass through unchanged.
        return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
    }

    private static String text(Object v) {
        Object value = value(v);
        // stripTrailingZeros then toPlainString turns 100.00 into "100" and 1.50 into "1.5"; null
        // becomes "null".
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    private static BigDecimal numberOf(DynamicObject row, String name, List<String> fields) {
        Object v = value(row.get(name));
        // A null on a name that is not a field means the name is unknown, so a typo raises an
        // error instead of counting as zero.
        if (v == null && !fields.contains(name)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s不是拓展数据模型的字段。", "ScriptBuiltinExtHelper_10", COMPONENT, new Object[0]), name));
        }
        try {
            // A missing or empty field value counts as zero; any other text must parse as a
            // number.
            return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        } catch (NumberFormatException e) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%1$s的值“%2$s”不是数值。", "ScriptBuiltinExtHelper_11", COMPONENT, new Object[0]), name, v));
        }
    }

    /**
     * 按行计算的算式：数值、字段、+ - * /、括号与负号
     */
    private static final class Calc {
        private final String text;
        private final Function<String, BigDecimal> fields;
        /**
         * Cursor shared by all parse methods; each one advances it past what it consumes.
         */
        private int pos;

        Calc(String text, Function<String, BigDecimal> fields) {
            this.text = text;
            this.fields = fields;
        }

        /**
         * The whole text must be consumed, so "a b" fails after a is read.
         */
        BigDecimal eval() {
            BigDecimal v = sum();
            if (skip() < text.length()) {
                throw error();
            }
            return v;
        }

        /**
         * Lowest precedence and left-associative: "10 - 3 - 2" is (10 - 3) - 2 = 5.
         */
        private BigDecimal sum() {
            BigDecimal v = product();
            while (skip() < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                v = text.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
            }
            return v;
        }

        /**
         * Binds tighter than + and -, so "a - b * (c + 2)" with a=10, b=3, c=1 gives 10 - 9 = 1.
         */
        private BigDecimal product() {
            BigDecimal v = factor();
            while (skip() < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                // Quotients keep 16 significant digits (DECIMAL64), e.g. 1/3 gives
                // 0.3333333333333333; a zero divisor makes BigDecimal throw ArithmeticException.
                v = text.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), MathContext.DECIMAL64);
            }
            return v;
        }

        private BigDecimal factor() {
            if (skip() >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            // Unary minus applies only to the next factor, so "-a*b" is (-a)*b.
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal v = sum();
                // A missing ')' fails here.
                if (skip() >= text.length() || text.charAt(pos++) != ')') {
                    throw error();
                }
                return v;
            }
            int start = pos;
            // A token is made of letters, digits, '_' and '.', so a decimal such as 2.5 or a
            // dotted name reads as one token.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.isEmpty()) {
                throw error();
            }
            // The first character decides: a digit means a number literal, and anything else a
            // field name resolved through numberOf.
            return Character.isDigit(c) ? new BigDecimal(token) : fields.apply(token);
        }

        /**
         * Returns the cursor after any whitespace, so callers can test for the end of the text
         * directly.
         */
        private int skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos;
        }

        /**
         * Built but not thrown, so each caller throws it at its own failure point.
         */
        private BizRuleException error() {
            return new BizRuleException(String.format(ResManager.loadKDString("xRuns函数中计算式“%s”无法解析。",
                    "ScriptBuiltinExtHelper_12", COMPONENT, new Object[0]), text.trim()));
        }
    }

    /**
     * getXDMSet返回的数据集：set.length 为行数，set[i] 为行
     */
    public static class XDMSet implements ScriptObject {
        /**
         * The same list objects passed in; sortXDMRows reorders rows through this field.
         */
        private final List<String> fields;
        private final List<DynamicObject> rows;

        XDMSet(List<String> fields, List<DynamicObject> rows) {
            this.fields = fields;
            this.rows = rows;
        }

        @Override
        public Object __getUndefinedProperty(String name) {
            if ("length".equals(name)) {
                return rows.size();
            }
            return ScriptObject.super.__getUndefinedProperty(name);
        }

        public Object __getUndefinedElement(Object index) {
            // A numeric index wraps the row in a new XDMRow each time and fails for an index out
            // of range; any other index is read as a property name, so set["length"] works too.
            return index instanceof Number ? new XDMRow(rows.get(((Number) index).intValue()), fields)
                    : __getUndefinedProperty(index.toString());
        }
    }

    /**
     * 数据集中的一行：row.字段 取拓展字段的值，row.维度编码 取维度成员
     */
    public static class XDMRow implements ScriptObject {
        private final DynamicObject row;
        private final List<String> fields;

        XDMRow(DynamicObject row, List<String> fields) {
            this.row = row;
            this.fields = fields;
        }

        @Override
        public Object __getUndefinedProperty(String name) {
            // A name missing on the row that is still a model field returns null; only names that
            // are neither present nor fields fall back to the default.
            Object v = row.get(name);
            if (v == null && !fields.contains(name)) {
                return ScriptObject.super.__getUndefinedProperty(name);
            }
            return value(v);
        }
    }
}
