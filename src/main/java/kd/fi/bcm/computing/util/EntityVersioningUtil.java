/*
 * Finds which business change type applies to an organization in a given fiscal period. It loads
 * the model and period rows and builds the period's first and last calendar dates from the year
 * number and the period's effective and expiry month and day. It then scans the organization's
 * business change records for one covering the period end. Dates pass through strict
 * SimpleDateFormat helpers that pick a pattern by string length and by the presence of '-'. The
 * result is null whenever a date cannot be built, the organization has no change record, or no
 * record matches.
 */
package kd.fi.bcm.computing.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.cache.entity.EntityChangeRecord;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class EntityVersioningUtil {

    /**
     * 获取组织某期间的业务变更类型
     */
    public static String getOrgBizInfo(long orgId, Object modelId, Object yearId, Object periodId) {
        // Both period bounds are built, but firstDate only takes part in the null check; matching
        // uses lastDate alone.
        DynamicObject modelDo = getModelFilter(modelId);
        String yearNum = MemberReader.findFyMemberById(LongUtil.toLong(modelId), LongUtil.toLong(yearId)).getNumber();
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDate = getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return null;
        }
        // Change records are fetched by model number for just this one organization.
        Map<Long, EntityChangeRecord> entChangeRecs = MemberReader
                .getEntChangeRecs(MemberReader.findModelNumberById(modelId), Collections.singleton(orgId));
        EntityChangeRecord entityChangeRecord = entChangeRecs.get(orgId);
        if (entityChangeRecord == null) {
            return null;
        }
        List<EntityBizRecord> bizChangeRecordList = entityChangeRecord.getBizChangeRecordList();
        for (EntityBizRecord entityBizRecord : bizChangeRecordList) {
            Date bizeffdate = entityBizRecord.getBizEffDate();
            Date bizexpdate = entityBizRecord.getBizExpDate();
            // A record without an effective date ends the scan with null, even if a later record
            // would match.
            if (bizeffdate == null) {
                return null;
            }
            // A record matches when it takes effect on or before the period end and either never
            // expires or expires on or after it. The first match in list order wins.
            if (bizeffdate.compareTo(lastDate) <= 0
                    && (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0)) {
                return entityBizRecord.getChangType();
            }
        }
        return null;
    }

    /**
     * The begin month and begin period fields are loaded because PeriodUtils.getRealYear receives
     * this row. modelId's toString must parse as a long.
     */
    public static DynamicObject getModelFilter(Object modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(modelId.toString()), "bcm_model", "id,beginyearofmonth,beginperiod");
    }

    /**
     * Loads the period member by id with the effective and expiry month/day fields that
     * getFilterDay reads.
     */
    public static DynamicObject getPeriodFilter(Object periodId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                "id, effmonth, effday, expmonth, expday",
                new QFilter[] { new QFilter("id", "=", convertObjToLong(periodId)) });
    }

    public static Date getFilterDay(boolean isFirst, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        try {
            // Skips the first two characters of the year number and parses the rest as an int. A
            // non-numeric remainder throws, which ends in null.
            int year = Integer.parseInt(yearNum.substring(2));
            int month = 0;
            int day = 0;
            if (isFirst) {
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            } else {
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
            // Year and day go through the PeriodUtils adjustments before formatting; the day
            // adjustment uses the already adjusted year.
            year = PeriodUtils.getRealYear(year, month, modelDo);
            day = PeriodUtils.getRealDay(month, day, year);
            // Builds yyyy-MM-dd with zero padding, so month 3 becomes "03" and day 5 becomes "05".
            String dateStr = String.valueOf(year).concat("-")
                    .concat((month < 10) ? ("0" + month) : String.valueOf(month)).concat("-")
                    .concat((day < 10) ? ("0" + day) : String.valueOf(day));
            try {
                return parseDate(dateStr);
            } catch (ParseException e) {
                // Strict parsing rejects impossible days. A day of 29 is lowered to 28 and
                // retried, which covers February outside leap years. Any other day retries the
                // same string and throws again.
                if (day == 29) {
                    day--;
                    dateStr = String.valueOf(year).concat("-")
                            .concat((month < 10) ? ("0" + month) : String.valueOf(month)).concat("-")
                            .concat((day < 10) ? ("0" + day) : String.valueOf(day));
                }
                return parseDate(dateStr);
            }
        } catch (Exception e) {
            // Every failure becomes null, including parse errors, a null period row or a bad year
            // number.
            return null;
        }
    }

    /**
     * Null gives 0 and a String is parsed with Long.valueOf. Any other object must already be a
     * Long for the cast to succeed.
     */
    private static Long convertObjToLong(Object obj) {
        if (obj == null) {
            return 0L;
        }

        if (obj instanceof String) {
            return Long.valueOf((String) obj);
        } else {
            return (Long) obj;
        }

    }

    /**
     * The pattern is chosen by length: 19 characters for date-time, 8 for time-only, 10 for
     * date-only. A '-' after the first character selects year-first order, otherwise MM/dd/yyyy.
     * Other lengths and empty input fall back to the full date-time pattern.
     */
    private static Date parseDate(final String s) throws ParseException {
        if (StringUtils.isNotEmpty(s)) {
            int length = s.length();
            if (19 == length) {
                if (s.indexOf("-") > 0) {
                    return parseDate(s, "yyyy-MM-dd HH:mm:ss");
                } else {
                    return parseDate(s, "MM/dd/yyyy HH:mm:ss");
                }
            } else if (8 == length) {
                return parseDate(s, "HH:mm:ss");
            } else if (10 == length) {
                if (s.indexOf("-") > 0) {
                    return parseDate(s, "yyyy-MM-dd");
                } else {
                    return parseDate(s, "MM/dd/yyyy");
                }
            } else {
                return parseDate(s, "yyyy-MM-dd HH:mm:ss");
            }
        }
        return parseDate(s, "yyyy-MM-dd HH:mm:ss");
    }

    private static Date parseDate(final String s, final String fmt) throws ParseException {
        return parseDate(s, fmt, null);
    }

    public static Date parseDate(final String s, final String fmt, final TimeZone timezone) throws ParseException {
        return parseDate(s, fmt, timezone, null);
    }

    public static Date parseDate(final String s, final String fmt, final TimeZone timezone, final Locale locale)
            throws ParseException {
        // A new formatter is built on every call, so no formatter state is shared between callers.
        SimpleDateFormat df;
        if (locale == null) {
            df = new SimpleDateFormat(fmt);
        } else {
            df = new SimpleDateFormat(fmt, locale);
        }
        if (timezone == null) {
            df.setTimeZone(TimeZone.getDefault());
        } else {
            df.setTimeZone(timezone);
        }
        // Non-lenient parsing makes an out-of-range field, such as day 30 in February, throw
        // ParseException instead of rolling into the next month.
        df.setLenient(false);
        return df.parse(s);
    }

}
