package kd.fi.bcm.computing.bizrule.formula;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 多币种折算translate：把组织在上下文情景、财年、期间下本位币的数据按模型汇率折算到目标币种。
 * 用期末汇率：bcm_exchangerate中原币为组织本位币、目标币为tarCurrency的行的endrate。
 */
public class BizRuleTranslateFormulaHelper {

    /**
     * @return key:维度编码 value:成员；Currency为组织本位币
     */
    public static Map<String, IDNumberTreeNode> checkParamAndSetDefault(IOutline outline, String entCode, String tarCurrency) {
        String modelNum = outline.getModelNum();
        Map<String, IDNumberTreeNode> result = new LinkedHashMap<>(8);
        String entity = entCode == null || entCode.isEmpty()
                ? outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2 : entCode;
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(String.format(ResManager.loadKDString("translate函数的组织%s不存在。",
                    "BizRuleTranslateFormulaHelper_0", "fi-bcm-computing", new Object[0]), entity));
        }
        if (MemberReader.findMemberByNumber(modelNum, PresetConstant.CURRENCY_DIM, tarCurrency) == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(String.format(ResManager.loadKDString("translate函数的目标币种%s不存在。",
                    "BizRuleTranslateFormulaHelper_1", "fi-bcm-computing", new Object[0]), tarCurrency));
        }
        Object currency = entityNode.getProperty("currency.number");
        IDNumberTreeNode currencyNode = currency == null ? IDNumberTreeNode.NotFoundTreeNode
                : MemberReader.findMemberByNumber(modelNum, PresetConstant.CURRENCY_DIM, currency.toString());
        if (currencyNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(String.format(ResManager.loadKDString("translate函数的组织%s未设置本位币。",
                    "BizRuleTranslateFormulaHelper_2", "fi-bcm-computing", new Object[0]), entity));
        }
        result.put(PresetConstant.ENTITY_DIM, entityNode);
        for (String dim : new String[]{PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM}) {
            result.put(dim, MemberReader.findMemberByNumber(modelNum, dim, outline.getComputingContext().getScopeItems().get(dim).p2));
        }
        result.put(PresetConstant.CURRENCY_DIM, currencyNode);
        return result;
    }

    public static void translate(IOutline outline, Map<String, IDNumberTreeNode> dimAndMemMap, String entCode, String tarCurrency) {
        String modelNum = outline.getModelNum();
        String srcCurrency = dimAndMemMap.get(PresetConstant.CURRENCY_DIM).getNumber();
        if (srcCurrency.equals(tarCurrency)) {
            return;
        }
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchangerate", "endrate",
                new QFilter[]{new QFilter("model", "=", MemberReader.findModelIdByNum(modelNum)),
                        new QFilter("scenario", "=", dimAndMemMap.get(PresetConstant.SCENE_DIM).getId()),
                        new QFilter("year", "=", dimAndMemMap.get(PresetConstant.FY_DIM).getId()),
                        new QFilter("period", "=", dimAndMemMap.get(PresetConstant.PERIOD_DIM).getId()),
                        new QFilter("currency.number", "=", srcCurrency), new QFilter("tocurrency.number", "=", tarCurrency)});
        if (rate == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("未找到%1$s到%2$s的汇率。",
                    "BizRuleTranslateFormulaHelper_3", "fi-bcm-computing", new Object[0]), srcCurrency, tarCurrency));
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String[] dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values().toArray(new String[0]);
        int currencyIndex = Arrays.asList(dims).indexOf(PresetConstant.CURRENCY_DIM);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims);
        dimAndMemMap.forEach((dim, node) -> select.addFilter(dim, node.getNumber()));
        select.addMeasures(measure);
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(dims);
        save.setMeasures(new String[]{measure});
        OlapConnection conn = outline.getBuiltin().getOlapConnection();
        CellSet cellSet = new OlapCommand(conn, select).executeCellSet(StringMetadataBuilder.INSTANCE);
        try (OlapDataWriter writer = new OlapCommand(conn, save).CreateWriter()) {
            for (Iterator<kotlin.Pair<MembersKey, Object>> it = cellSet.getMetricEntries(measure); it.hasNext(); ) {
                kotlin.Pair<MembersKey, Object> cell = it.next();
                if (!(cell.getSecond() instanceof Number)) {
                    continue;
                }
                Object[] values = new Object[dims.length + 1];
                for (int i = 0; i < dims.length; i++) {
                    values[i + 1] = cell.getFirst().get(i);
                }
                values[currencyIndex + 1] = tarCurrency;
                values[0] = outline.getComputingContext().executeRound(
                        new BigDecimal(cell.getSecond().toString()).multiply(rate.getBigDecimal("endrate")));
                writer.setValues(values);
            }
            writer.flush();
        }
    }
}
