/*
 * Calendar helpers for fiscal years, plus a lookup of the period before a given one; that lookup
 * works on the leaf members of the period and fiscal-year dimensions, read through MemberReader.
 */
package kd.fi.bcm.common.util;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PeriodUtils {
    /**
     * 财年中某月所在的自然年。财年自模型的 beginyearofmonth 月开始、以开始的自然年命名，早于该月的月份属于下一自然年。
     */
    public static int getRealYear(int year, int month, DynamicObject model) {
        int beginMonth = model.getInt("beginyearofmonth");
        // With beginMonth 4, month 2 of fiscal year y falls in natural year y+1 and month 4 stays
        // in y; a begin month of 1 never shifts the year.
        return beginMonth > 1 && month < beginMonth ? year + 1 : year;
    }

    /**
     * 超过当月天数的日取当月最后一天（如2月的31日为28或29日）
     */
    public static int getRealDay(int month, int day, int year) {
        // Month 2 with day 31 gives 29 in a leap year and 28 otherwise; days within the month pass
        // unchanged.
        return Math.min(day, YearMonth.of(year, month).lengthOfMonth());
    }

    /**
     * 上一期间：期间维度的明细成员按树的顺序排列，取前一个；第一个期间的上一期间是上一财年（财年维度明细成员的前一个）的最后一个期间。
     *
     * @param crossYear 调用方总是传true（第一个期间回到上一财年）
     * @return [财年编码, 期间编码]，没有上一期间时财年编码为null
     */
    public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String periodNum, boolean crossYear) {
        List<String> periods = leaves(modelNum, PresetConstant.PERIOD_DIM);
        int index = periods.indexOf(periodNum);
        if (index > 0) {
            return new String[]{yearNum, periods.get(index - 1)};
        }
        List<String> years = leaves(modelNum, PresetConstant.FY_DIM);
        int yearIndex = years.indexOf(yearNum);
        // A period that is not a leaf, or a first period whose fiscal year is the first one or is
        // not found, gets no predecessor.
        if (index < 0 || yearIndex < 1) {
            return new String[]{null, null};
        }
        // With periods P1..P12 and years Y1, Y2, period P1 of Y2 gives [Y1, P12]; the same period
        // list serves every year.
        return new String[]{years.get(yearIndex - 1), periods.get(periods.size() - 1)};
    }

    private static List<String> leaves(String modelNum, String dimNumber) {
        List<String> numbers = new ArrayList<>();
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimNumber, modelNum)) {
            if (node.isLeaf()) numbers.add(node.getNumber());
        }
        return numbers;
    }
}
