/*
 * Exchange-rate functions for rule scripts, reading and writing bcm_exchangerate rows of the
 * outline's model. Every call first resolves scenario, fiscal year and period through scenePeriod:
 * explicit members in the optional dimension string win, and the rest come from the computing
 * context. find then locates the single row for the source and target currency, and it filters on
 * a null scenario when isShared reports that the scenario uses shared rates. esp and getRate read
 * one rate field from that row, while setRate updates the found row or inserts a new one.
 * rateField maps a rate type to the avgrate or endrate field.
 */
package kd.fi.bcm.computing.bizabout;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.BizRuleUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 汇率函数，读写模型的汇率资料bcm_exchangerate（model, scenario, year, period, currency原币, tocurrency目标币,
 * avgrate, endrate；共享汇率行不填scenario）。情景、财年、期间取上下文，可用“S@…,FY@…,P@…”串另行指定。
 */
public class AboutFormulaServer {

    private static final String EXCHANGE_RATE = "bcm_exchangerate";

    private final IOutline outline;

    public AboutFormulaServer(IOutline outline) {
        this.outline = outline;
    }

    /**
     * 期末即期汇率：esp(原币, 目标币[, 维度成员串])
     */
    public BigDecimal esp(Object[] args) {
        // Only two arguments are required; when the dimension string at index 2 is absent, str
        // yields null for it.
        checkArgs(args, 2);
        return rate(str(args, 0), str(args, 1), "endrate", str(args, 2));
    }

    /**
     * getRate(原币, 目标币, 汇率类型avg|end[, 维度成员串])；原币与目标币相同时为1，没有汇率时为null
     */
    public BigDecimal getRate(Object[] args) {
        // Argument 2 is the rate type, matched by lower-cased prefix, so "AVG" or "avgRate" both
        // select avgrate.
        checkArgs(args, 3);
        return rate(str(args, 0), str(args, 1), rateField(str(args, 2)), str(args, 3));
    }

    /**
     * setRate(原币, 目标币, 汇率类型avg|end, 汇率[, 维度成员串])：写入该情景、财年、期间的汇率
     */
    public void setRate(Object[] args) {
        // Four arguments are needed: source, target, type and value. The value is parsed from its
        // text by BigDecimal, so a non-numeric value throws NumberFormatException before any row
        // is looked up or written.
        checkArgs(args, 4);
        Map<String, Pair<String, Long>> spp = scenePeriod(str(args, 4));
        BigDecimal value = new BigDecimal(args[3].toString());
        DynamicObject old = find(str(args, 0), str(args, 1), spp);
        if (old != null) {
            // find returns only id and the two rates, so the row is reloaded by id as a full
            // entity before the field is set.
            BusinessDataServiceHelper.loadSingle(old.get("id"), EXCHANGE_RATE).set(rateField(str(args, 2)), value);
            return;
        }
        // A new row refers to the model, the period members and the currencies as id/number maps
        // built by ConvertParam.idNumber.
        Map<String, Object> row = new HashMap<>(16);
        row.put("model", ConvertParam.idNumber(MemberReader.findModelIdByNum(outline.getModelNum()), outline.getModelNum()));
        // Shared-rate scenarios leave scenario unset, so the row matches the "scenario is null"
        // filter that find uses on later reads.
        if (!isShared(spp)) {
            row.put("scenario", ref(spp.get(PresetConstant.SCENE_DIM)));
        }
        row.put("year", ref(spp.get(PresetConstant.FY_DIM)));
        row.put("period", ref(spp.get(PresetConstant.PERIOD_DIM)));
        // currencyRef throws BizRuleException when either currency number is unknown, so nothing
        // is inserted in that case.
        row.put("currency", currencyRef(str(args, 0)));
        row.put("tocurrency", currencyRef(str(args, 1)));
        row.put(rateField(str(args, 2)), value);
        DataStore.insert(EXCHANGE_RATE, row);
    }

    private BigDecimal rate(String src, String tar, String field, String dimStr) {
        // Equal source and target short-circuit to 1 without any query, e.g. esp("C1", "C1") gives
        // 1. A missing row gives null rather than an error, so callers must check for it.
        if (src.equals(tar)) {
            return BigDecimal.ONE;
        }
        DynamicObject row = find(src, tar, scenePeriod(dimStr));
        return row == null ? null : row.getBigDecimal(field);
    }

    private DynamicObject find(String src, String tar, Map<String, Pair<String, Long>> spp) {
        // Runs one query with six filters: model id, scenario (or a null scenario when shared),
        // year, period and the two currency numbers. Each pair's right side is the member id.
        return QueryServiceHelper.queryOne(EXCHANGE_RATE, "id,avgrate,endrate", new QFilter[]{
                new QFilter("model", "=", MemberReader.findModelIdByNum(outline.getModelNum())),
                isShared(spp) ? new QFilter("scenario", "is null", null) : new QFilter("scenario", "=", spp.get(PresetConstant.SCENE_DIM).getRight()),
                new QFilter("year", "=", spp.get(PresetConstant.FY_DIM).getRight()),
                new QFilter("period", "=", spp.get(PresetConstant.PERIOD_DIM).getRight()),
                new QFilter("currency.number", "=", src), new QFilter("tocurrency.number", "=", tar)});
    }

    /** 使用共享汇率的情景读写不分情景的汇率行 */
    private boolean isShared(Map<String, Pair<String, Long>> spp) {
        // The share helper is called reflectively by class name, with the model id, null, and the
        // scenario number taken from the pair's left side.
        return (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper", "isInRateShare",
                new Object[]{MemberReader.findModelIdByNum(outline.getModelNum()), null, spp.get(PresetConstant.SCENE_DIM).getLeft()});
    }

    /** 情景、财年、期间的成员编码与id：维度成员串中指定的优先，其余取上下文 */
    private Map<String, Pair<String, Long>> scenePeriod(String dimStr) {
        // Members parsed from the string come first; putIfAbsent adds a context member only for a
        // dimension in BizRuleUtil.DIMS that the string did not name.
        Map<String, Pair<String, Long>> dims = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
        for (String dim : BizRuleUtil.DIMS) {
            kd.fi.bcm.common.Pair<Long, String> context = outline.getComputingContext().getScopeItems().get(dim);
            // The context pair holds the id in p1 and the number in p2, so they are swapped into
            // the (number, id) order used here, e.g. context (101, "FY1") becomes ("FY1", 101).
            dims.putIfAbsent(dim, Pair.of(context.p2, context.p1));
        }
        return dims;
    }

    private static String rateField(String type) {
        // The match is a case-insensitive prefix test, so "End" or "endrate" give endrate.
        // Anything else, e.g. "close", throws BizRuleException naming the type, and a null type
        // throws NullPointerException at toLowerCase.
        String t = type.toLowerCase();
        if (t.startsWith("avg")) {
            return "avgrate";
        } else if (t.startsWith("end")) {
            return "endrate";
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("汇率类型%s无效，只支持avg或end。",
                "AboutFormulaServer_1", "fi-bcm-computing", new Object[0]), type));
    }

    private Map<String, Object> currencyRef(String number) {
        long id = MemberReader.findMemberByNumber(outline.getModelNum(), PresetConstant.CURRENCY_DIM, number).getId();
        // An id of -1 is treated as a missing currency and raises BizRuleException naming the
        // number.
        if (id == -1L) {
            throw new BizRuleException(String.format(ResManager.loadKDString("setRate函数的币种%s不存在。",
                    "AboutFormulaServer_2", "fi-bcm-computing", new Object[0]), number));
        }
        return ConvertParam.idNumber(id, number);
    }

    private static Map<String, Object> ref(Pair<String, Long> member) {
        return ConvertParam.idNumber(member.getRight(), member.getLeft());
    }

    private static void checkArgs(Object[] args, int min) {
        // Only the argument count is checked, not the types; null entries are left for str to map
        // to null.
        if (args == null || args.length < min) {
            throw new BizRuleException(ResManager.loadKDString("汇率函数参数不足。", "AboutFormulaServer_0",
                    "fi-bcm-computing", new Object[0]));
        }
    }

    private static String str(Object[] args, int index) {
        // Missing or null arguments become null, so optional trailing arguments may be omitted.
        return args.length > index && args[index] != null ? args[index].toString() : null;
    }
}
