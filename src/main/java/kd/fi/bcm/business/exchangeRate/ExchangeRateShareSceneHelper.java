/*
 * Tells whether a model's scenario is listed in the rate share scene settings, in which case its
 * rates come from rows without a scenario.
 */
package kd.fi.bcm.business.exchangeRate;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率共享情景
 */
public class ExchangeRateShareSceneHelper {

    /** 共享汇率的情景：model, scenario{id,number}；这些情景读取不分情景的汇率 */
    public static final String RATE_SHARE_SCENE = "bcm_ratesharescene";

    /**
     * 情景是否使用共享汇率
     */
    public static Boolean isInRateShare(Long modelId, String rateOrgNumber, String sceneNumber) {
        // Returns true as soon as any setting row exists for the model and scenario number, so the
        // result is never null.
        return QueryServiceHelper.queryOne(RATE_SHARE_SCENE, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario.number", "=", sceneNumber)}) != null;
    }
}
