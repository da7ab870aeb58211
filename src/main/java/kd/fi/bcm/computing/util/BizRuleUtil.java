/*
 * Parses comma-separated "dimension@member" (or "dimension.member") strings against a cube's
 * dimension and member cache into maps keyed by full dimension number. It also offers a restricted
 * variant that admits only the scenario, year and period dimensions. parseICDimStr does all its
 * lookups and validation through parseDimStr, then applies the dimension check and drops the
 * member ids. getScriptLine separately reads the current script debug line from the thread cache
 * as zero-padded text.
 */
package kd.fi.bcm.computing.util;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BizRuleUtil {

    /**
     * The only dimension numbers parseICDimStr accepts; the set is wrapped as unmodifiable, so
     * callers cannot widen it.
     */
    public static final Set<String> DIMS = Collections.unmodifiableSet(Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()));

    /**
     * 解析往来组织版本化的维度成员串，只允许情景、财年、期间维度
     * @param cube  模型编码
     * @param dimStr    以逗号分隔的“维度@成员”字符串
     * @return  key:维度编码 value:成员编码
     */
    public static Map<String, String> parseICDimStr(String cube, String dimStr) {
        // 值为成员编码与成员id
        Map<String, Pair<String, Long>> dims = parseDimStr(cube,dimStr);
        // This check runs after parsing, so an unknown dimension or member raises parseDimStr's
        // error first. Only fully resolved entries whose dimension is not in DIMS reach this
        // error.
        if (dims.keySet().stream().anyMatch(f-> !DIMS.contains(f))) {
            throw new BizRuleException(ResManager.loadKDString("往来组织版本化只支持指定情景、财年、期间维度。", "BizRuleUtil_2",
                    "fi-bcm-computing", new Object[0]));
        }
        Map<String, String> results = new HashMap<>(4);
        for (Map.Entry<String, Pair<String, Long>> entry : dims.entrySet()) {
            // Keeps only the member number and discards the resolved member id.
            results.put(entry.getKey(), entry.getValue().getLeft());
        }
        return results;
    }

    /**
     * 解析以逗号分隔的“维度@成员”（或“维度.成员”）字符串，维度可以是短码或编码
     * @param cube      模型编码
     * @param dimStr    维度成员串
     * @return  key:维度编码 value:成员编码与成员id
     */
    public static Map<String, Pair<String, Long>> parseDimStr(String cube, String dimStr) {
        Map<String, Pair<String, Long>> results = new HashMap<>(4);
        // 维度成员串为空，不进行解析处理
        if (StringUtils.isEmpty(dimStr)) {
            // Null or empty input yields an empty mutable map rather than an error.
            return results;
        }
        Map<String, String> dim2ShortNumberMap = MemberReader.getDimensionShortNumber2NumberMap(cube);
        String[] temps = dimStr.split(",");
        for (String temp : temps) {
            String[] strs = temp.split("[@.]", 2);
            if (strs.length < 2) {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度成员串%s格式错误，格式为“维度@成员”。", "BizRuleUtil_3",
                        "fi-bcm-computing", new Object[0]), temp));
            }
            String d = strs[0].trim();
            String m = strs[1].trim();
            String dimNum;
            // The token is first treated as a short number and mapped to its full number. Failing
            // that, it is accepted as-is when it already equals a full number; otherwise it is an
            // error.
            if (dim2ShortNumberMap.containsKey(d)) {
                dimNum = dim2ShortNumberMap.get(d);
            } else if (dim2ShortNumberMap.containsValue(d)) {
                dimNum = d;
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度编码%s不存在", "BizRuleUtil_0",
                        "fi-bcm-computing", new Object[0]), d));
            }
            IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, m);
            // NotFoundTreeNode is a sentinel compared by identity, not null.
            if (member == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(String.format(ResManager.loadKDString("成员编码%s不存在", "BizRuleUtil_1",
                        "fi-bcm-computing", new Object[0]), m));
            }
            // If a dimension appears twice, the later entry overwrites the earlier one.
            results.put(dimNum, Pair.of(m, member.getId()));
        }
        return results;
    }

    /**
     * A Long in the cache is used directly and a String is converted through LongUtil. Anything
     * else, including an absent key, gives 0. The value is padded to at least four digits, so 7
     * becomes "0007" while 12345 stays "12345".
     */
    public static String getScriptLine() {
        final String key = "bcmDebugLineNumber";
        final Object line = ThreadCache.get(key);
        Long row = 0L;
        if (line instanceof Long) {
            row = (Long) line;
        } else if (line instanceof String) {
            row = LongUtil.toLong(line);
        }
        return String.format("%04d", row);
    }

}
