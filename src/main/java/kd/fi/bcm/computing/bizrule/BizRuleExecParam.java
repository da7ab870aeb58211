/*
 * Parameter holder for running business rules against one model. It keeps the model number, an
 * ordered list of rule id/number pairs, an execution type, paper template and calculation
 * settings, a lazily created property map, and a nested BizRuleExecCommonParam. The common param
 * maps dimension numbers to member id/number pairs. The entity, year, period, process, currency
 * and scenario getters each look up one PresetConstant dimension there and fall back to 0 or an
 * empty string when it is unset. getModelId resolves the stored number through MemberReader on
 * each call instead of keeping the id.
 */
package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

public class BizRuleExecParam {

    private BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();
    /**
     * 执行的业务规则列表
     */
    private List<Pair<Long/*id*/, String/*number*/>> bizRuleList = new ArrayList <Pair<Long/*id*/, String/*number*/>>();
    /**
     * 当前执行的业务规则的模型
     */
    private String modelNum;
    /**
     * 业务规则执行类型
     */
    private BizRuleExecuteTypeEnum executeType;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    /**
     * Not cached here; each call goes to MemberReader with the current model number.
     */
    public long getModelId() {
        return MemberReader.findModelIdByNum(modelNum);
    }

    public List <Pair <Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List <Pair <Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    public void addBizRuleList(Pair <Long, String> bizRule) {
        this.bizRuleList.add(bizRule);
    }

    public BizRuleExecCommonParam getCommonParam() {
        return commonParam;
    }

    public long getEntityId() {
        return getIdFromCommonParam(PresetConstant.ENTITY_DIM);
    }

    public String getEntityNumber() {
        return getNumberFromCommonParam(PresetConstant.ENTITY_DIM);
    }

    public long getFyId() {
        return getIdFromCommonParam(PresetConstant.FY_DIM);
    }

    public long getProcessId() {
        return getIdFromCommonParam(PresetConstant.PROCESS_DIM);
    }
    public String getProcessNumber() {
        return getNumberFromCommonParam(PresetConstant.PROCESS_DIM);
    }

    public String getFyNumber() {
        return getNumberFromCommonParam(PresetConstant.FY_DIM);
    }

    public long getPeriodId() {
        return getIdFromCommonParam(PresetConstant.PERIOD_DIM);
    }

    public String getPeriodNumber() {
        return getNumberFromCommonParam(PresetConstant.PERIOD_DIM);
    }

    public long getCurrencyId() {
        return getIdFromCommonParam(PresetConstant.CURRENCY_DIM);
    }

    public String getCurrencyNumber() {
        return getNumberFromCommonParam(PresetConstant.CURRENCY_DIM);
    }

    public long getScenarioId() {
        return getIdFromCommonParam(PresetConstant.SCENE_DIM);
    }

    public String getScenarioNumber() {
        return getNumberFromCommonParam(PresetConstant.SCENE_DIM);
    }

    private String paperTemplateNumber = "";
    private Long paperTemplateId;
    private String calcTypeWay;
    /**
     * Package-private and created lazily by getProperty or setProperty, so getProperties returns
     * null until one of those has run.
     */
    Map <String, Object> _properties;

    /**
     * The cast is unchecked: a missing key gives null, and a value of another type fails with
     * ClassCastException where the caller assigns it.
     */
    public <T> T getProperty(String key) {
        if (_properties == null) {
            this._properties = new HashMap<String, Object>(5);
        }
        return (T) _properties.get(key);
    }

    public Map <String, Object> getProperties() {
        return _properties;
    }

    public void setProperty(String key, Object value) {
        if (_properties == null) {
            this._properties = new HashMap<String, Object>(5);
        }
        _properties.put(key, value);
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    public Long getPaperTemplateId() {
        return paperTemplateId;
    }

    public void setPaperTemplateId(Long paperTemplateId) {
        this.paperTemplateId = paperTemplateId;
    }

    public String getCalcTypeWay() {
        return calcTypeWay;
    }

    public void setCalcTypeWay(String calcTypeWay) {
        this.calcTypeWay = calcTypeWay;
    }

    /**
     * Example: with no pair stored for the entity dimension, getEntityId returns 0L and
     * getEntityNumber returns "".
     */
    public long getIdFromCommonParam(String dimNumber) {
        Pair <Long, String> p = this.getCommonParam().getDimMemberPair(dimNumber);
        return p == null ? 0L : p.p1;
    }

    public String getNumberFromCommonParam(String dimNumber) {
        Pair <Long, String> p = this.getCommonParam().getDimMemberPair(dimNumber);
        return p == null ? "" : p.p2;
    }

    /**
     * Delegates to the common param, which rejects a null id or number with NullPointerException;
     * it returns that common param, not this object, so further pairs chain on it.
     */
    public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
        return commonParam.addCommonParamPair(dimNum, id, number);
    }

    public BizRuleExecCommonParam addCommonParamPair(String dimNum, Pair <Long, String> member) {
        return commonParam.addCommonParamPair(dimNum, member);
    }

    /**
     * The members array is stored as given, and a later call for the same dimension replaces the
     * earlier one.
     */
    public void addExternalCommParams(String dim, String... members) {
        commonParam.addExternalCommParams(dim, members);
    }

    /**
     * 业务规则执行的公共环境
     */
    public static class BizRuleExecCommonParam {
        /**
         * One pair per dimension number; adding a pair again for the same dimension replaces the
         * earlier one.
         */
        private Map<String/*dimNum*/, Pair <Long/*id*/, String/*number*/>> params = new HashMap <>();

        /**
         * Member numbers per dimension, kept apart from params and not read by the id/number
         * getters.
         */
        private Map<String, String[]> externalCommParams = new HashMap <>();

        public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
            Objects.requireNonNull(id, "id request non-null");
            Objects.requireNonNull(number, "number request non-null");
            params.put(dimNum, Pair.onePair(id, number));
            return this;
        }

        /**
         * Only the pair's two fields are checked; a null member fails with NullPointerException
         * when its fields are read.
         */
        public BizRuleExecCommonParam addCommonParamPair(String dimNum, Pair <Long, String> member) {
            Objects.requireNonNull(member.p1, "id request non-null");
            Objects.requireNonNull(member.p2, "number request non-null");
            params.put(dimNum ,member);
            return this;
        }

        /**
         * Copies the pairs without the non-null checks that the two add methods perform.
         */
        public void addAllCommonParamPair(Map<String/*dimNum*/, Pair <Long/*id*/, String/*number*/>> param){
            params.putAll(param);
        }

        public Map<String/*dimNum*/, Pair <Long/*id*/, String/*number*/>> getParams() {
            return params;
        }

        public Map <String, String[]> getExternalCommParams() {
            return externalCommParams;
        }

        public void addExternalCommParams(String dim,String... members) {
            externalCommParams.put(dim, members);
        }

        public Pair <Long, String> getDimMemberPair(String dimNum) {
            return params.get(dimNum);
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            // Only the member number is printed, not the id; entries follow HashMap iteration
            // order.
            this.params.forEach((key, value) -> str.append(String.format("%s:%s,", key, value.p2)));
            this.externalCommParams.forEach((key, value) -> str.append(String.format("%s:%s,", key, Arrays.toString(value))));

            // Removes the trailing comma. Example: a pair for "D1" numbered "E1" plus external
            // members "A" and "B" for "D2" gives "Params:D1:E1,D2:[A, B]" (in either order), and
            // empty maps give "Params:".
            if (str.length() > 0) {
                str.deleteCharAt(str.length() - 1);
            }

            return String.format("Params:%s", str);
        }
    }
}
