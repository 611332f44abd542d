/*
 * Lists the money fields of a strategic investment plan, the header total plus seven entry
 * amounts, and rescales them by a unit. Each non-null value is multiplied or divided in place, on
 * the header or on every tree entry row.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 战略投资规划金额帮助类
 */
public class TacticInvestPlanAmountHelper {

    private static final String ENTRY = "treeentryentity";

    private static final String HEAD_TOTAL = "totalinvestamount";

    private static final List<String> ENTRY_AMOUNTS = Arrays.asList("totalamount", "registeramount",
            "beforelastyearamount", "lastyearamount", "currentyearamount", "nextyearamount", "afternextyearamount");

    /**
     * 表头投资总额及分录全部金额字段
     */
    public static List<String> getAmountName(DynamicObject bill) {
        List<String> names = new ArrayList<>();
        names.add(HEAD_TOTAL);
        names.addAll(getBillEntryAmountName(bill));
        return names;
    }

    /**
     * 分录金额字段（不含收益率）
     */
    public static List<String> getBillEntryAmountName(DynamicObject bill) {
        // Returns a fresh copy on each call, so callers may add or remove names without changing
        // the shared list.
        return new ArrayList<>(ENTRY_AMOUNTS);
    }

    /**
     * 金额单位转换：multiply 为 true 时乘以 unit，否则除以 unit；表头字段直接转换，分录字段逐行转换，空值跳过
     */
    public static void convertMoneyUnit(DynamicObject bill, BigDecimal unit, boolean multiply, List<String> fieldNames) {
        for (String name : fieldNames) {
            // A name found on the header type is converted once on the header; any other name is
            // treated as an entry field and converted on every row of treeentryentity.
            if (bill.getDynamicObjectType().getProperty(name) != null) {
                convert(bill, name, unit, multiply);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                    convert(row, name, unit, multiply);
                }
            }
        }
    }

    private static void convert(DynamicObject obj, String name, BigDecimal unit, boolean multiply) {
        BigDecimal value = obj.getBigDecimal(name);
        if (value == null) {
            return;
        }
        // Division keeps 10 decimals, rounding half up, so 12345 divided by 10000 gives
        // 1.2345000000; a zero unit makes divide throw ArithmeticException.
        obj.set(name, multiply ? value.multiply(unit) : value.divide(unit, 10, RoundingMode.HALF_UP));
    }
}
