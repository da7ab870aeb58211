/*
 * Currency translation for rule scripts. checkParamAndSetDefault validates the entity (defaulting
 * to the context one), the target currency and the entity's own currency. It returns an ordered
 * map of the entity, scenario, year, period and source-currency members. translate then multiplies
 * every money cell matching those members by the end rate from AboutFormulaServer.esp, rounds it
 * through the context, and saves it under the target currency with all other members unchanged.
 */
package kd.fi.bcm.computing.bizrule.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.bizabout.AboutFormulaServer;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.OlapQueryHelper;

/**
 * 多币种折算translate：把组织在上下文情景、财年、期间下本位币的数据按模型汇率折算到目标币种。
 * 用上下文期间原币（组织本位币）到目标币的期末汇率（esp）。
 */
public class BizRuleTranslateFormulaHelper {

    /**
     * @return key:维度编码 value:成员；Currency为组织本位币
     */
    public static Map<String, IDNumberTreeNode> checkParamAndSetDefault(IOutline outline, String entCode, String tarCurrency) {
        String modelNum = outline.getModelNum();
        Map<String, IDNumberTreeNode> result = new LinkedHashMap<>(8);
        // A null or empty entCode falls back to the context entity number (p2).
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
        // The entity's currency property must name an existing currency member; a null property
        // and an unknown number give the same "no base currency" error.
        Object currency = entityNode.getProperty("currency.number");
        IDNumberTreeNode currencyNode = currency == null ? IDNumberTreeNode.NotFoundTreeNode
                : MemberReader.findMemberByNumber(modelNum, PresetConstant.CURRENCY_DIM, currency.toString());
        if (currencyNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(String.format(ResManager.loadKDString("translate函数的组织%s未设置本位币。",
                    "BizRuleTranslateFormulaHelper_2", "fi-bcm-computing", new Object[0]), entity));
        }
        result.put(PresetConstant.ENTITY_DIM, entityNode);
        for (String dim : new String[]{PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM}) {
            // Scenario, year and period are always the context members.
            result.put(dim, MemberReader.findMemberByNumber(modelNum, dim, outline.getComputingContext().getScopeItems().get(dim).p2));
        }
        // Currency is put last, so translate filters the source cells on the base currency.
        result.put(PresetConstant.CURRENCY_DIM, currencyNode);
        return result;
    }

    public static void translate(IOutline outline, Map<String, IDNumberTreeNode> dimAndMemMap, String entCode, String tarCurrency) {
        String srcCurrency = dimAndMemMap.get(PresetConstant.CURRENCY_DIM).getNumber();
        // Translating into the base currency does nothing: no query runs and nothing is written.
        if (srcCurrency.equals(tarCurrency)) {
            return;
        }
        // esp is called without a dimension string, so the rate's scenario, year and period come
        // from the computing context.
        BigDecimal rate = new AboutFormulaServer(outline).esp(new Object[]{srcCurrency, tarCurrency});
        if (rate == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("未找到%1$s到%2$s的汇率。",
                    "BizRuleTranslateFormulaHelper_3", "fi-bcm-computing", new Object[0]), srcCurrency, tarCurrency));
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // Every dimension of the model is queried, so each cell's full member list can be rebuilt
        // for saving.
        String[] dims = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values().toArray(new String[0]);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims);
        // Each key from checkParamAndSetDefault (entity, scenario, year, period and currency) is
        // fixed to one member number.
        dimAndMemMap.forEach((dim, node) -> select.addFilter(dim, node.getNumber()));
        select.addMeasures(measure);
        OlapConnection conn = outline.getBuiltin().getOlapConnection();
        Map<List<String>, Object> cells = new LinkedHashMap<>();
        for (Map<String, Object> cell : OlapQueryHelper.queryData(select, conn)) {
            List<String> members = new ArrayList<>(dims.length);
            for (String dim : dims) {
                // Only the currency member is replaced, e.g. a cell (E1, …, C1) worth 100 at rate
                // 0.5 is saved as (E1, …, C2) worth 50 after rounding.
                members.add(PresetConstant.CURRENCY_DIM.equals(dim) ? tarCurrency : (String) cell.get(dim));
            }
            // The measure is converted through its string form so that any numeric type works, and
            // executeRound is applied after the multiplication.
            cells.put(members, outline.getComputingContext().executeRound(new BigDecimal(cell.get(measure).toString()).multiply(rate)));
        }
        // Member lists are in dims order, matching the column list passed to saveData.
        OlapQueryHelper.saveData(conn, Arrays.asList(dims), cells);
    }
}
