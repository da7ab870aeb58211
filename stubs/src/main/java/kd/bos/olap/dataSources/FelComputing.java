package kd.bos.olap.dataSources;

import kd.bos.olap.OlapServer;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Stand-in for the OLAP server's formula engine: runs the FEL items of a computing command on a
 * cube. Terms: numbers, + - * / and parentheses, member references Dim@Member or Dim.Member
 * (dimension number or short number; several joined by commas), a bare member of the main
 * dimension, v('D@M,D@M') and round(x, n). A term naming a cell with no data is 0; when every
 * term is empty, or a divisor is 0, nothing is written.
 */
final class FelComputing {

    private interface Node {
        BigDecimal eval(Map<String, String> at);
    }

    private final String cube;
    private final Map<String, String> dims;
    private final String mainDim;
    private final List<Map<String, String>> terms = new ArrayList<>();
    private boolean hit;
    private String text;
    private int pos;

    private FelComputing(String cube, String mainDim) {
        this.cube = cube;
        this.dims = OlapServer.dimensions(cube);
        this.mainDim = mainDim == null || mainDim.isEmpty() ? null : dims.getOrDefault(mainDim, mainDim);
    }

    static void run(String cube, ComputingCommandInfo command) {
        FelComputing fel = new FelComputing(cube, command.getMainDimName());
        Map<String, Set<String>> filters = new HashMap<>();
        for (DimensionFilterItem f : command.getFilter()) {
            if (!f.getValues().isEmpty()) {
                filters.put(fel.dims.getOrDefault(f.getName(), f.getName()), new HashSet<>(f.getValues()));
            }
        }
        for (AbstractLambdaExpressionItem item : command.getExpressionItems()) {
            fel.compute(filters, item.getExpressLeft(), item.getExpression());
        }
    }

    /**
     * The target cells are those of the filtered region that hold data, moved to the left side's
     * members, those whose right side terms hold data, and the left side's own cell when it and the
     * single-member filters name every dimension. Every target is computed before any is written.
     */
    private void compute(Map<String, Set<String>> filters, String left, String right) {
        terms.clear();
        parse(left);
        if (terms.size() != 1) {
            throw error("left side must name one cell");
        }
        Map<String, String> target = terms.get(0);
        terms.clear();
        Node node = parse(right);
        Map<Map<String, String>, Set<String>> termSkips = new LinkedHashMap<>();
        for (Map<String, String> term : terms) {
            Set<String> skip = new HashSet<>(term.keySet());
            skip.addAll(target.keySet());
            termSkips.put(term, skip);
        }
        Set<Map<String, String>> targets = new LinkedHashSet<>();
        Map<String, String> own = new HashMap<>(target);
        filters.forEach((dim, members) -> {
            if (members.size() == 1) {
                own.putIfAbsent(dim, members.iterator().next());
            }
        });
        if (own.keySet().containsAll(dims.values())) {
            targets.add(own);
        }
        for (Map<String, String> cell : OlapServer.cells(cube).keySet()) {
            if (inRegion(cell, filters, target.keySet())) {
                targets.add(moved(cell, target));
            }
            termSkips.forEach((term, skip) -> {
                if (cell.entrySet().containsAll(term.entrySet()) && inRegion(cell, filters, skip)) {
                    targets.addAll(expand(moved(cell, target), term, target, filters));
                }
            });
        }
        Map<Map<String, String>, BigDecimal> writes = new LinkedHashMap<>();
        for (Map<String, String> t : targets) {
            hit = false;
            BigDecimal value = node.eval(t);
            if (value != null && (hit || terms.isEmpty())) {
                writes.put(t, value);
            }
        }
        writes.forEach((t, value) -> OlapServer.put(cube, t, value));
    }

    /**
     * A cell is in the region when every filtered dimension outside skip holds a filtered member.
     */
    private static boolean inRegion(Map<String, String> cell, Map<String, Set<String>> filters, Set<String> skip) {
        for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
            if (!skip.contains(f.getKey()) && !f.getValue().contains(cell.get(f.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A dimension that a term names and the left side does not takes, in the target, each of its
     * filtered members (the term's own member when the dimension is not filtered).
     */
    private static List<Map<String, String>> expand(Map<String, String> t, Map<String, String> term, Map<String, String> target,
                                                    Map<String, Set<String>> filters) {
        List<Map<String, String>> found = new ArrayList<>();
        found.add(t);
        for (String dim : term.keySet()) {
            if (!target.containsKey(dim) && filters.containsKey(dim)) {
                List<Map<String, String>> expanded = new ArrayList<>();
                for (Map<String, String> f : found) {
                    for (String member : filters.get(dim)) {
                        Map<String, String> copy = new HashMap<>(f);
                        copy.put(dim, member);
                        expanded.add(copy);
                    }
                }
                found = expanded;
            }
        }
        return found;
    }

    private static Map<String, String> moved(Map<String, String> cell, Map<String, String> members) {
        Map<String, String> moved = new HashMap<>(cell);
        moved.putAll(members);
        return moved;
    }

    private Node parse(String expression) {
        text = expression;
        pos = 0;
        Node node = expr();
        skip();
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        return node;
    }

    private Node expr() {
        return binary("+-", () -> binary("*/", this::factor));
    }

    /**
     * Operands joined left to right by the given operators.
     */
    private Node binary(String ops, Supplier<Node> operand) {
        Node node = operand.get();
        for (skip(); ops.indexOf(peek()) >= 0; skip()) {
            char op = text.charAt(pos++);
            Node l = node;
            Node r = operand.get();
            node = at -> op(l.eval(at), r.eval(at), op);
        }
        return node;
    }

    private static BigDecimal op(BigDecimal a, BigDecimal b, char op) {
        if (a == null || b == null) {
            return null;
        }
        switch (op) {
            case '+':
                return a.add(b);
            case '-':
                return a.subtract(b);
            case '*':
                return a.multiply(b);
            default:
                return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
        }
    }

    private Node factor() {
        skip();
        char c = peek();
        if (c == '(') {
            pos++;
            Node node = expr();
            expect(')');
            return node;
        }
        if (c == '-' || c == '+') {
            pos++;
            Node node = factor();
            return c == '+' ? node : at -> op(BigDecimal.ZERO, node.eval(at), '-');
        }
        String token = token();
        if (token.isEmpty()) {
            throw error(pos < text.length() ? "unexpected '" + c + "'" : "unexpected end");
        }
        skip();
        if (peek() == '(') {
            pos++;
            return function(token);
        }
        if (token.matches("\\d*\\.?\\d+")) {
            BigDecimal number = new BigDecimal(token);
            return at -> number;
        }
        Map<String, String> members = new HashMap<>();
        member(token, members);
        for (int back = pos; ; back = pos) {
            skip();
            if (peek() != ',') {
                break;
            }
            pos++;
            skip();
            String next = token();
            if (!isReference(next)) {
                pos = back;
                break;
            }
            member(next, members);
        }
        return reference(members);
    }

    private Node function(String name) {
        if ("v".equalsIgnoreCase(name)) {
            skip();
            char quote = peek();
            int end = text.indexOf(quote, pos + 1);
            if ((quote != '\'' && quote != '"') || end < 0) {
                throw error("v needs a quoted 'dim@member,...'");
            }
            Map<String, String> members = new HashMap<>();
            for (String part : text.substring(pos + 1, end).split(",")) {
                member(part.trim(), members);
            }
            pos = end + 1;
            expect(')');
            return reference(members);
        }
        if ("round".equalsIgnoreCase(name)) {
            Node value = expr();
            expect(',');
            Node scale = expr();
            expect(')');
            return at -> {
                BigDecimal v = value.eval(at);
                BigDecimal n = scale.eval(at);
                return v == null || n == null ? null : v.setScale(n.intValue(), RoundingMode.HALF_UP);
            };
        }
        throw error("unknown function " + name);
    }

    private Node reference(Map<String, String> members) {
        terms.add(members);
        return at -> {
            Object value = OlapServer.cells(cube).get(moved(at, members));
            if (value == null) {
                return BigDecimal.ZERO;
            }
            hit = true;
            return OlapServer.decimal(value);
        };
    }

    private boolean isReference(String token) {
        int at = token.indexOf('@');
        int dot = token.indexOf('.');
        return at > 0 ? dims.containsKey(token.substring(0, at)) : dot > 0 && dims.containsKey(token.substring(0, dot));
    }

    private void member(String token, Map<String, String> members) {
        int at = token.indexOf('@');
        int split = at >= 0 ? at : token.indexOf('.');
        if (split > 0 && (at >= 0 || dims.containsKey(token.substring(0, split)))) {
            String dim = dims.get(token.substring(0, split));
            if (dim == null) {
                throw error("unknown dimension " + token.substring(0, split));
            }
            members.put(dim, token.substring(split + 1));
        } else if (mainDim != null && !token.isEmpty()) {
            members.put(mainDim, token);
        } else {
            throw error("cannot read member " + token);
        }
    }

    private String token() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.@".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void expect(char c) {
        skip();
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    /**
     * The engine's parse error; the rule runner adds the hint about member codes holding operators.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("#DragonEngineException1000 " + message + " in formula: " + text);
    }
}
