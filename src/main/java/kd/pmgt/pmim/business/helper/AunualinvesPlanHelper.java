/*
 * Supports the annual investment plan bills. It reads strategic plan amounts, fills and sums the
 * investment rows of declaration and adjustment bills, gathers an org's plans for a year, and
 * writes adjustment results back. getInvestListByOrgYear picks the latest in-use adjustment, the
 * audited annual declarations and the audited special declarations. packageInvestList copies their
 * rows into a new adjustment and keeps sourceentity, sourcebillid and sourceentryid, so
 * updateProposalAndDeclare can later find each source row. updateEffectiveBill makes one
 * adjustment the only one in use for its org and year.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmas.CapitalTypeEnum;
import kd.pmgt.pmbs.common.enums.pmim.EffectStatusEnum;
import kd.pmgt.pmbs.common.enums.pmim.IssueStatusEnum;

/**
 * 年度投资计划帮助类
 */
public class AunualinvesPlanHelper {

    /** 获取战略规划(投资)金额 */
    public BigDecimal getAnnualStrategicPlanAmt(int year, DynamicObject org) {
        // 取使用中、已下发且含本组织的战略投资规划（年度倒序），按年度差取当年/次年/后年金额，取第一个正数
        if (org == null) {
            // Without an org there is nothing to match, so zero is returned.
            return BigDecimal.ZERO;
        }
        long orgId = Long.parseLong(org.getPkValue().toString());
        QFilter filter = new QFilter("treeentryentity.orgfield", "=", orgId);
        filter.and("effectivestatus", "=", EffectStatusEnum.USING.getValue());
        filter.and("issuestatus", "=", IssueStatusEnum.ISSUED.getValue());
        DynamicObject[] plans = BusinessDataServiceHelper.load("pmim_tacticinvestplan",
                "id,year,treeentryentity,treeentryentity.orgfield,treeentryentity.currentyearamount,treeentryentity.nextyearamount,treeentryentity.afternextyearamount",
                new QFilter[]{filter}, "year desc");
        // Indexed by year offset: 0 is the plan's own year, 1 the next year and 2 the year after.
        String[] amountFields = {"currentyearamount", "nextyearamount", "afternextyearamount"};
        for (DynamicObject plan : plans) {
            if (plan.getDate("year") == null) {
                continue;
            }
            // Example: a plan of year Y queried for Y+1 gives offset 1 and reads nextyearamount. A
            // plan three or more years older, or one newer than the year asked, is skipped.
            int offset = year - yearOf(plan.getDate("year"));
            if (offset < 0 || offset > 2) {
                continue;
            }
            for (DynamicObject row : plan.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject rowOrg = row.getDynamicObject("orgfield");
                BigDecimal amount = row.getBigDecimal(amountFields[offset]);
                // Plans come in descending year order, so the newest covering plan with a positive
                // amount for this org wins. Zero or negative amounts fall through to older plans.
                if (rowOrg != null && Long.parseLong(rowOrg.getPkValue().toString()) == orgId && amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                    return amount;
                }
            }
        }
        // Also returned when no plan covers the year.
        return BigDecimal.ZERO;
    }

    /** 组装投资明细行 */
    public DynamicObject packInvestItem(DynamicObject investRow, DynamicObject source) {
        // 来源：项目(bd_project)、项目建议书快照(pmim_projectproposal_f7)、储备库建议书(pmim_projectproposal)
        String sourceType = source.getDynamicObjectType().getName();
        // Every amount starts at zero, so a bd_project source sets only the project and leaves all
        // amounts at zero.
        BigDecimal oriAnnual = BigDecimal.ZERO;
        BigDecimal oriFinancial = BigDecimal.ZERO;
        BigDecimal projectAmt = BigDecimal.ZERO;
        BigDecimal declareAmt = BigDecimal.ZERO;
        BigDecimal financialAmt = BigDecimal.ZERO;
        // A project source is stored under its own type. Both proposal sources share the type
        // pmim_proposalbill_f7 and keep their own key in inventry_investlistid.
        if ("bd_project".equals(sourceType)) {
            investRow.set("projecttype", "bd_project");
            investRow.set("projectno", source);
        } else {
            investRow.set("projecttype", "pmim_proposalbill_f7");
            investRow.set("inventry_investlistid", source.getPkValue().toString());
            if ("pmim_projectproposal_f7".equals(sourceType)) {
                // A snapshot points at its proposal through projectproposalid. That proposal is
                // loaded so the row links to the proposal bill and not to the snapshot. Only
                // snapshots carry original annual and financial amounts.
                investRow.set("projectno", BusinessDataServiceHelper.loadSingle(source.getLong("projectproposalid"), "pmim_projectproposal"));
                investRow.set("inventry_approvalcon", source.getString("approvalcon"));
                oriAnnual = zeroIfNull(source.getBigDecimal("oriannualincest"));
                oriFinancial = zeroIfNull(source.getBigDecimal("orifinancialex"));
            } else {
                investRow.set("projectno", source);
            }
            projectAmt = zeroIfNull(source.getBigDecimal("projcetbugamt"));
            declareAmt = zeroIfNull(source.getBigDecimal("yearbugamt"));
            financialAmt = zeroIfNull(source.getBigDecimal("yearfiamt"));
        }
        investRow.set("inventry_projectkind", source.getDynamicObject("projectkind"));
        investRow.set("inventry_oriannualincest", oriAnnual);
        investRow.set("inventry_orifinancialex", oriFinancial);
        investRow.set("projcetbugamt", projectAmt);
        // The approved amounts start equal to the declared ones.
        investRow.set("projcetbugappamt", projectAmt);
        investRow.set("inventry_anlinvesdeclamt", declareAmt);
        investRow.set("inventry_approveamt", declareAmt);
        // The increase is measured from the original amount. Example: 120 declared against an
        // original of 100 gives 20. For any other source the original is zero, so the increase
        // equals the declared amount.
        investRow.set("inventry_investbudincrea", declareAmt.subtract(oriAnnual));
        investRow.set("inventry_finanapproveamt", financialAmt);
        investRow.set("inventry_finaexbudincreas", financialAmt.subtract(oriFinancial));
        return investRow;
    }

    /** 全部项目分类，按主键 */
    public Map<Long, DynamicObject> getProjectKindMap() {
        // No enable condition is applied, so disabled kinds are loaded too.
        DynamicObject[] kinds = BusinessDataServiceHelper.load("bd_projectkind", "number,name,parent", new QFilter[0]);
        Map<Long, DynamicObject> kindMap = new HashMap<>(kinds.length * 2 + 1);
        for (DynamicObject kind : kinds) {
            // Keys are parsed from the key's text, so any numeric key type ends up as a Long.
            kindMap.put(Long.valueOf(kind.getPkValue().toString()), kind);
        }
        return kindMap;
    }

    /** 汇总投资清单（申报） */
    public void packageSumInvestListByDeclare(DynamicObject bill) {
        // For each kind: the number of projects and the sums of declared, approved and financially
        // approved amounts.
        sumInvestListByKind(bill, "inventry", "inventry_projectkind", "inventry_approvalcon", "sum_projectkind", (sumRow, row) -> {
            sumRow.set("sum_projectcount", sumRow.getInt("sum_projectcount") + 1);
            addAmount(sumRow, "sum_anlinvesdeclamt", row.getBigDecimal("inventry_anlinvesdeclamt"));
            addAmount(sumRow, "sum_approveamt", row.getBigDecimal("inventry_approveamt"));
            addAmount(sumRow, "sum_finanapproveamt", row.getBigDecimal("inventry_finanapproveamt"));
        });
    }

    /** 汇总投资清单（调整） */
    public void packageSumInvestListByAdjust(DynamicObject bill) {
        // For each kind: the sums before and after adjustment and of the adjusted project budget.
        // No project count is kept for adjustments.
        sumInvestListByKind(bill, "investentry", "projectkind", "approvalcon", "sumprojectkind", (sumRow, row) -> {
            addAmount(sumRow, "sumbeadjustamt", row.getBigDecimal("yearapproveamt"));
            addAmount(sumRow, "sumafadjustamt", row.getBigDecimal("yearappamtafadjust"));
            addAmount(sumRow, "sumprobudamt", row.getBigDecimal("probudappamtafadjust"));
        });
    }

    /** 判断所选组织在所选年度是否存在已申报数据 */
    public boolean judgeHasInvestDeclare(int year, DynamicObject org) {
        // True as soon as any of the three lists is non-empty, so an in-use adjustment on its own
        // counts as declared data.
        for (List<DynamicObject> investList : getInvestListByOrgYear(year, org).values()) {
            if (investList != null && !investList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** 按组织、年度取投资清单：adjust、annual、special */
    public Map<String, List<DynamicObject>> getInvestListByOrgYear(int year, DynamicObject org) {
        // LinkedHashMap keeps the keys in adjust, annual, special order. All three keys are
        // present even when their lists are empty or org is null.
        Map<String, List<DynamicObject>> investListMap = new LinkedHashMap<>();
        List<DynamicObject> adjustList = new ArrayList<>(1);
        List<DynamicObject> annualList = new ArrayList<>(10);
        List<DynamicObject> specialList = new ArrayList<>(10);
        investListMap.put("adjust", adjustList);
        investListMap.put("annual", annualList);
        investListMap.put("special", specialList);
        if (org == null) {
            return investListMap;
        }
        // 生效中的调整单（只取一张，主键最大者）
        QFilter adjustFilter = orgYearFilter(year, org);
        adjustFilter.and("effectivestatus", "=", EffectStatusEnum.USING.getValue());
        DynamicObject lastAdjust = null;
        for (DynamicObject adjust : BusinessDataServiceHelper.load("pmim_investplanadjustment", "", new QFilter[]{adjustFilter})) {
            // The largest primary key is taken as the latest adjustment; keys are cast to Long for
            // the comparison.
            if (lastAdjust == null || (Long) adjust.getPkValue() > (Long) lastAdjust.getPkValue()) {
                lastAdjust = adjust;
            }
        }
        Set<Long> adjustedEntryIds = new HashSet<>(16);
        if (lastAdjust != null) {
            adjustList.add(lastAdjust);
            for (DynamicObject row : lastAdjust.getDynamicObjectCollection("investentry")) {
                // These source entry ids mark declaration rows already carried into the
                // adjustment.
                adjustedEntryIds.add(row.getLong("sourceentryid"));
            }
        }
        // 已审核的年度申报单
        QFilter annualFilter = orgYearFilter(year, org);
        annualFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        for (DynamicObject annual : BusinessDataServiceHelper.load("pmim_aunualinvestplan", "", new QFilter[]{annualFilter})) {
            annualList.add(annual);
        }
        // 已审核的专项申报单，去掉调整单已包含的行
        QFilter specialFilter = orgYearFilter(year, org);
        specialFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        for (DynamicObject special : BusinessDataServiceHelper.load("pmim_specialdeclarainvest", "", new QFilter[]{specialFilter})) {
            DynamicObjectCollection rows = special.getDynamicObjectCollection("inventry");
            // Rows are removed only from the loaded bill in memory, and a special declaration with
            // no rows left is dropped from the list. Example: a bill with rows 11 and 12, where
            // the adjustment holds sourceentryid 11, keeps only row 12. Annual declarations above
            // are kept whole.
            rows.removeIf(row -> adjustedEntryIds.contains((Long) row.getPkValue()));
            if (!rows.isEmpty()) {
                specialList.add(special);
            }
        }
        return investListMap;
    }

    /** 组装调整单投资明细 */
    public void packageInvestList(DynamicObjectCollection entries, List<DynamicObject> investList, String sourceEntityNumber, int year) {
        // A null list adds nothing.
        if (investList == null) {
            return;
        }
        // The source entity decides which entry holds the rows: investentry on an adjustment,
        // inventry on a declaration.
        boolean fromAdjust = StringUtils.equals("pmim_investplanadjustment", sourceEntityNumber);
        for (DynamicObject sourceBill : investList) {
            DynamicObjectCollection sourceRows = sourceBill.getDynamicObjectCollection(fromAdjust ? "investentry" : "inventry");
            for (DynamicObject sourceRow : sourceRows) {
                DynamicObject row = entries.addNew();
                // seq is the row's 1-based position after addNew.
                row.set("seq", entries.size());
                if (fromAdjust) {
                    copyAdjustRow(sourceRow, row);
                } else {
                    // The source entity, bill key and row key are recorded so an audit can write
                    // back to this declaration row.
                    copyDeclareRow(sourceRow, row, sourceEntityNumber, sourceBill.getPkValue());
                }
                // Runs after the copy because it sums the fund source rows that the copy just
                // added.
                calcOwnAndExternalFunds(row);
            }
        }
    }

    /** 审核、反审核后更新项目建议书与申报数据 */
    public void updateProposalAndDeclare(DynamicObject bill, String operateKey) {
        // 审核：调整后金额回写申报单与项目建议书；反审核：恢复调整前金额
        boolean audit = StringUtils.equals("audit", operateKey);
        Map<String, DynamicObject> sourceBills = new LinkedHashMap<>();
        List<DynamicObject> proposals = new ArrayList<>(10);
        for (DynamicObject row : bill.getDynamicObjectCollection("investentry")) {
            // On audit the after-adjustment amounts are written back. On any other operation the
            // before-adjustment amounts are written, which restores the declaration.
            BigDecimal yearAmt = audit ? row.getBigDecimal("yearappamtafadjust") : row.getBigDecimal("yearapproveamt");
            BigDecimal proAmt = audit ? row.getBigDecimal("probudappamtafadjust") : row.getBigDecimal("probudappamt");
            String sourceEntity = row.getString("sourceentity");
            long sourceBillId = row.getLong("sourcebillid");
            if (StringUtils.isNotBlank(sourceEntity) && sourceBillId != 0L) {
                // Keyed by entity and id, so each source bill is loaded once even when many rows
                // point at it. All changes to that bill land on the same object.
                String key = sourceEntity + "#" + sourceBillId;
                if (!sourceBills.containsKey(key)) {
                    // A null result is cached as well, so a missing bill is not queried again.
                    sourceBills.put(key, BusinessDataServiceHelper.loadSingle(sourceBillId, sourceEntity));
                }
                DynamicObject sourceBill = sourceBills.get(key);
                if (sourceBill != null) {
                    for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection("inventry")) {
                        if (((Long) sourceRow.getPkValue()).longValue() == row.getLong("sourceentryid")) {
                            sourceRow.set("inventry_approveamt", yearAmt);
                            // The increase is recomputed against the row's original annual amount,
                            // with missing values taken as zero.
                            sourceRow.set("inventry_investbudincrea", zeroIfNull(yearAmt).subtract(zeroIfNull(sourceRow.getBigDecimal("inventry_oriannualincest"))));
                            sourceRow.set("projcetbugappamt", proAmt);
                        }
                    }
                }
            }
            String investListId = row.getString("investlistid");
            // Only ids that still exist as proposal snapshots are updated; the snapshot gets the
            // year amount.
            if (StringUtils.isNotBlank(investListId) && QueryServiceHelper.exists("pmim_projectproposal_f7", investListId)) {
                DynamicObject proposal = BusinessDataServiceHelper.loadSingle(investListId, "pmim_projectproposal_f7");
                proposal.set("yearbugappamt", yearAmt);
                proposals.add(proposal);
            }
        }
        List<DynamicObject> toSave = new ArrayList<>(proposals);
        for (DynamicObject sourceBill : sourceBills.values()) {
            if (sourceBill != null) {
                // Header totals are recomputed after all rows have been changed, so they match the
                // written-back rows.
                sumDeclareAmt(sourceBill);
                toSave.add(sourceBill);
            }
        }
        if (!toSave.isEmpty()) {
            // Everything is saved in one call. Nothing is saved when no source or snapshot was
            // found.
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /** 生效后更新单据 */
    public void updateEffectiveBill(DynamicObject bill) {
        // The bill is loaded again by its key, and the loaded object is the one that is changed
        // and saved.
        DynamicObject effectiveBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmim_investplanadjustment");
        if (effectiveBill == null) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>(2);
        DynamicObject org = effectiveBill.getDynamicObject("org");
        Date declareDate = effectiveBill.getDate("year");
        if (org != null && declareDate != null) {
            // 同组织同年度原生效的调整单停用
            QFilter qFilter = orgYearFilter(yearOf(declareDate), org);
            qFilter.and("effectivestatus", "=", EffectStatusEnum.USING.getValue());
            for (DynamicObject using : BusinessDataServiceHelper.load("pmim_investplanadjustment", "", new QFilter[]{qFilter})) {
                // The bill itself is skipped, so it is never marked stopped in this step.
                if (!using.getPkValue().equals(effectiveBill.getPkValue())) {
                    using.set("effectivestatus", EffectStatusEnum.STOPPED.getValue());
                    toSave.add(using);
                }
            }
        }
        // Set after the others are stopped, and saved in the same call as them.
        effectiveBill.set("effectivestatus", EffectStatusEnum.USING.getValue());
        toSave.add(effectiveBill);
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /** 按项目分类在内存中重建汇总分录 suminvestlist（审批结论为不通过的行不计入，与表头合计一致），不保存 */
    private static void sumInvestListByKind(DynamicObject bill, String entryKey, String kindKey, String approvalConKey,
            String sumKindKey, BiConsumer<DynamicObject, DynamicObject> addRow) {
        DynamicObjectCollection sumRows = bill.getDynamicObjectCollection("suminvestlist");
        // Cleared first so the summary is rebuilt and not added to.
        sumRows.clear();
        Map<Object, DynamicObject> kindRows = new LinkedHashMap<>(16);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if ("unpass".equals(row.getString(approvalConKey))) {
                continue;
            }
            DynamicObject kind = row.getDynamicObject(kindKey);
            // Rows without a kind are grouped under the key 0L, and their summary row gets a null
            // kind.
            Object kindPk = kind == null ? 0L : kind.getPkValue();
            DynamicObject sumRow = kindRows.get(kindPk);
            if (sumRow == null) {
                sumRow = sumRows.addNew();
                sumRow.set("seq", sumRows.size());
                sumRow.set(sumKindKey, kind);
                kindRows.put(kindPk, sumRow);
            }
            // Example with the declaration callback: two passing rows of kind K declaring 10 and 5
            // give one summary row with a count of 2 and a declared sum of 15.
            addRow.accept(sumRow, row);
        }
    }

    /** 申报单表头合计：审批结论不为不通过的行的批复额、财务批复额及其增量之和 */
    private static void sumDeclareAmt(DynamicObject declare) {
        // Each pair is a header field and the row field summed into it.
        String[][] sums = {{"investbudamt", "inventry_approveamt"}, {"financialexbudamt", "inventry_finanapproveamt"},
                {"investbudaddamt", "inventry_investbudincrea"}, {"financialexbudaddamt", "inventry_finaexbudincreas"}};
        for (String[] sum : sums) {
            // Each header field is reset to zero before summing, so repeated calls do not add up.
            declare.set(sum[0], BigDecimal.ZERO);
            for (DynamicObject row : declare.getDynamicObjectCollection("inventry")) {
                if (!"unpass".equals(row.getString("inventry_approvalcon"))) {
                    addAmount(declare, sum[0], row.getBigDecimal(sum[1]));
                }
            }
        }
    }

    private static int yearOf(Date date) {
        // Year in the JVM default time zone, so a date near the turn of the year can fall on
        // either side depending on that zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static void addAmount(DynamicObject row, String field, BigDecimal value) {
        // A null on either side counts as zero. Example: a null field plus 7 stores 7.
        row.set(field, zeroIfNull(row.getBigDecimal(field)).add(zeroIfNull(value)));
    }

    private static QFilter orgYearFilter(int year, DynamicObject org) {
        // A new filter is built on each call, because callers add their own conditions to it with
        // and.
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        // Matches the calendar year of the year field through the YEAR function in the filter
        // expression.
        qFilter.and("YEAR(year)", "=", year);
        return qFilter;
    }

    /** 申报单投资明细行 → 调整单投资明细行（调整前后金额均取批复金额） */
    private static void copyDeclareRow(DynamicObject sourceRow, DynamicObject row, String sourceEntityNumber, Object sourceBillId) {
        row.set("projectkind", sourceRow.getDynamicObject("inventry_projectkind"));
        row.set("projectno", sourceRow.getDynamicObject("projectno"));
        row.set("projecttype", sourceRow.getString("projecttype"));
        // Before and after amounts start equal, so a row left untouched shows no adjustment.
        row.set("yearapproveamt", sourceRow.getBigDecimal("inventry_approveamt"));
        row.set("yearappamtafadjust", sourceRow.getBigDecimal("inventry_approveamt"));
        row.set("probudappamt", sourceRow.getBigDecimal("projcetbugappamt"));
        row.set("probudappamtafadjust", sourceRow.getBigDecimal("projcetbugappamt"));
        row.set("approvalcon", sourceRow.getString("inventry_approvalcon"));
        row.set("investlistid", sourceRow.getString("inventry_investlistid"));
        row.set("sourceentity", sourceEntityNumber);
        row.set("sourcebillid", sourceBillId);
        // The row's own key is kept for write-back and for leaving carried-over special rows out
        // next time.
        row.set("sourceentryid", sourceRow.getPkValue());
        copyFundSources(sourceRow.getDynamicObjectCollection("funsourceentry"), row.getDynamicObjectCollection("budgetfundssource"));
    }

    /** 上次调整单投资明细行 → 本次调整单（上次调整后金额作为本次调整前金额） */
    private static void copyAdjustRow(DynamicObject sourceRow, DynamicObject row) {
        String[] sameKeys = {"projectkind", "projectno", "projecttype", "approvalcon", "investlistid", "usebudgetamt",
                "yearusebudgetamt", "sourceentity", "sourcebillid", "sourceentryid"};
        for (String key : sameKeys) {
            // Source tracking fields are copied unchanged, so write-back still reaches the
            // original declaration row.
            row.set(key, sourceRow.get(key));
        }
        // Both the before and after amounts take the previous after-adjustment amount.
        row.set("yearapproveamt", sourceRow.getBigDecimal("yearappamtafadjust"));
        row.set("yearappamtafadjust", sourceRow.getBigDecimal("yearappamtafadjust"));
        row.set("probudappamt", sourceRow.getBigDecimal("probudappamtafadjust"));
        row.set("probudappamtafadjust", sourceRow.getBigDecimal("probudappamtafadjust"));
        copyFundSources(sourceRow.getDynamicObjectCollection("budgetfundssource"), row.getDynamicObjectCollection("budgetfundssource"));
    }

    private static void copyFundSources(DynamicObjectCollection sources, DynamicObjectCollection targets) {
        String[] keys = {"fundsourcetype", "formofinvest", "investcurrency", "entryamt", "currententryamt", "scale", "comment"};
        for (DynamicObject source : sources) {
            DynamicObject target = targets.addNew();
            // seq numbers each target after any rows already present.
            target.set("seq", targets.size());
            for (String key : keys) {
                target.set(key, source.get(key));
            }
        }
    }

    /** 按资金来源类型的资金类型汇总自有资金/外部融资金额 */
    private static void calcOwnAndExternalFunds(DynamicObject row) {
        BigDecimal owned = BigDecimal.ZERO;
        BigDecimal external = BigDecimal.ZERO;
        BigDecimal yearOwned = BigDecimal.ZERO;
        BigDecimal yearExternal = BigDecimal.ZERO;
        for (DynamicObject fundSource : row.getDynamicObjectCollection("budgetfundssource")) {
            DynamicObject fundSourceType = fundSource.getDynamicObject("fundsourcetype");
            // Fund rows without a type are left out of both totals.
            if (fundSourceType == null) {
                continue;
            }
            // Any capital type other than own, including a null one, counts as external.
            if (CapitalTypeEnum.OWN_FUNDS.getValue().equals(fundSourceType.getString("capitaltype"))) {
                // Total and current-year amounts are summed side by side. Example: own rows of 50
                // and 30 and one external row of 20 give owned 80 and external 20.
                owned = owned.add(fundSource.getBigDecimal("entryamt"));
                yearOwned = yearOwned.add(fundSource.getBigDecimal("currententryamt"));
            } else {
                external = external.add(fundSource.getBigDecimal("entryamt"));
                yearExternal = yearExternal.add(fundSource.getBigDecimal("currententryamt"));
            }
        }
        row.set("proownedfunds", owned);
        row.set("proexternalfunds", external);
        row.set("proyearownedfunds", yearOwned);
        row.set("proyearexternalfunds", yearExternal);
    }
}
