/*
 * Splits a rule formula into the assigned left side and the expression on the right of its lone
 * equals sign.
 */
package kd.fi.bcm.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.exception.BizRuleException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 公式解析：把“左边 = 右边”拆成左右两部分
 */
public class LambdaParser {

    /**
     * Splits at the first '=' that is not part of ==, !=, >= or <=. Both sides are trimmed and must not be empty.
     */
    public static Pair<String, String> parseExpression(String expression) {
        if (expression != null) {
            for (int i = 0; i < expression.length(); i++) {
                if (expression.charAt(i) != '=') {
                    continue;
                }
                char before = i > 0 ? expression.charAt(i - 1) : ' ';
                char after = i + 1 < expression.length() ? expression.charAt(i + 1) : ' ';
                // The i++ skips the partner of a two-character operator, so in "a >= b == c = d"
                // the scan passes >= and == and splits at the lone =, giving "a >= b == c" and
                // "d".
                if (after == '=' || before == '=' || before == '!' || before == '>' || before == '<') {
                    i++;
                    continue;
                }
                String left = expression.substring(0, i).trim();
                String right = expression.substring(i + 1).trim();
                if (!left.isEmpty() && !right.isEmpty()) {
                    return Pair.of(left, right);
                }
                // Only the first lone '=' is tried: if either side of it is blank, as in " = x",
                // the loop stops and the formula is rejected.
                break;
            }
        }
        // A null formula also reaches this throw.
        throw new BizRuleException(String.format(ResManager.loadKDString("公式“%s”格式不对，须为“左边 = 右边”。", "LambdaParser_0", "fi-bcm-computing", new Object[0]), expression));
    }
}
