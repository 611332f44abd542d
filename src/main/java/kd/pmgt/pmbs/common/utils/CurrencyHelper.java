/*
 * Reads an org's base currency and exchange-rate table from bos_org. Also looks up the rate from
 * one currency to another in a given table, as of a date.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别与汇率帮助类
 */
public class CurrencyHelper {

    /** 组织实体 */
    private static final String ORG_ENTITY = "bos_org";
    /** 汇率实体 */
    private static final String EXRATE_ENTITY = "bd_exrate";

    /**
     * 取组织的本位币（bos_org.basecurrency），无则返回 null
     */
    public static DynamicObject getCurrency(Long orgId) {
        DynamicObject org = loadOrg(orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /**
     * 取组织使用的汇率表（bos_org.exratetable），无则返回 null
     */
    public static DynamicObject getExRateTable(Long orgId) {
        DynamicObject org = loadOrg(orgId);
        return org == null ? null : org.getDynamicObject("exratetable");
    }

    /**
     * 取汇率：原币 × 汇率 = 目标币；同币别为 1；取生效日期不晚于 date 的最新汇率，无则返回 null
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        // Compared as long values because two Long objects holding the same number can be
        // different instances. Equal currencies skip the query.
        if (srcCurId.longValue() == targetCurId.longValue()) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and("orgcur", "=", srcCurId);
        filter.and("cur", "=", targetCurId);
        filter.and("effectdate", "<=", date);
        // Sorted with the newest effective date first, so rates[0] is the latest rate on or before
        // date. Example: rates 7.1 and 7.2, both effective no later than date with 7.2 the later
        // one, give 7.2.
        DynamicObject[] rates = BusinessDataServiceHelper.load(EXRATE_ENTITY, "id,excval,effectdate",
                new QFilter[]{filter}, "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("excval");
    }

    private static DynamicObject loadOrg(Long orgId) {
        // Each getter loads the org on its own, so calling getCurrency and getExRateTable together
        // loads it twice.
        return BusinessDataServiceHelper.loadSingle(orgId, ORG_ENTITY);
    }
}
