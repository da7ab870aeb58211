package kd.fi.bcm.computing.bizabout;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.DataStore;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.BizRuleUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 汇率函数，读写模型的汇率资料bcm_exchangerate（model, scenario, year, period, currency原币, tocurrency目标币,
 * avgrate, endrate）。情景、财年、期间取上下文，可用“S@…,FY@…,P@…”串另行指定。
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
        checkArgs(args, 2);
        return rate(str(args, 0), str(args, 1), "endrate", str(args, 2));
    }

    /**
     * getRate(原币, 目标币, 汇率类型avg|end[, 维度成员串])；原币与目标币相同时为1，没有汇率时为null
     */
    public BigDecimal getRate(Object[] args) {
        checkArgs(args, 3);
        return rate(str(args, 0), str(args, 1), rateField(str(args, 2)), str(args, 3));
    }

    /**
     * setRate(原币, 目标币, 汇率类型avg|end, 汇率[, 维度成员串])：写入该情景、财年、期间的汇率
     */
    public void setRate(Object[] args) {
        checkArgs(args, 4);
        String[] spp = scenePeriod(str(args, 4));
        BigDecimal value = new BigDecimal(args[3].toString());
        DynamicObject old = find(str(args, 0), str(args, 1), spp);
        if (old != null) {
            old.set(rateField(str(args, 2)), value);
            return;
        }
        Map<String, Object> row = new HashMap<>(16);
        row.put("model", ref(MemberReader.findModelIdByNum(outline.getModelNum()), outline.getModelNum()));
        row.put("scenario", ref(MemberReader.findScenaMemberByNum(outline.getModelNum(), spp[0]).getId(), spp[0]));
        row.put("year", ref(MemberReader.findFyMemberByNum(outline.getModelNum(), spp[1]).getId(), spp[1]));
        row.put("period", ref(MemberReader.findPeriodMemberByNum(outline.getModelNum(), spp[2]).getId(), spp[2]));
        row.put("currency", currencyRef(str(args, 0)));
        row.put("tocurrency", currencyRef(str(args, 1)));
        row.put(rateField(str(args, 2)), value);
        DataStore.insert(EXCHANGE_RATE, row);
    }

    private BigDecimal rate(String src, String tar, String field, String dimStr) {
        if (src.equals(tar)) {
            return BigDecimal.ONE;
        }
        DynamicObject row = find(src, tar, scenePeriod(dimStr));
        return row == null ? null : row.getBigDecimal(field);
    }

    private DynamicObject find(String src, String tar, String[] spp) {
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        for (DynamicObject row : DataStore.rows(EXCHANGE_RATE)) {
            if (row.getLong("model.id") == modelId && spp[0].equals(row.getString("scenario.number"))
                    && spp[1].equals(row.getString("year.number")) && spp[2].equals(row.getString("period.number"))
                    && src.equals(row.getString("currency.number")) && tar.equals(row.getString("tocurrency.number"))) {
                return row;
            }
        }
        return null;
    }

    /** 情景、财年、期间编码：维度成员串中指定的优先，其余取上下文 */
    private String[] scenePeriod(String dimStr) {
        Map<String, Pair<String, Long>> dims = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
        String[] result = new String[3];
        String[] names = {PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM};
        for (int i = 0; i < 3; i++) {
            result[i] = dims.containsKey(names[i]) ? dims.get(names[i]).getLeft()
                    : outline.getComputingContext().getScopeItems().get(names[i]).p2;
        }
        return result;
    }

    private static String rateField(String type) {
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
        return ref(MemberReader.findMemberByNumber(outline.getModelNum(), PresetConstant.CURRENCY_DIM, number).getId(), number);
    }

    private static Map<String, Object> ref(long id, String number) {
        Map<String, Object> ref = new HashMap<>(2);
        ref.put("id", id);
        ref.put("number", number);
        return ref;
    }

    private static void checkArgs(Object[] args, int min) {
        if (args == null || args.length < min) {
            throw new BizRuleException(ResManager.loadKDString("汇率函数参数不足。", "AboutFormulaServer_0",
                    "fi-bcm-computing", new Object[0]));
        }
    }

    private static String str(Object[] args, int index) {
        return args.length > index && args[index] != null ? args[index].toString() : null;
    }
}
