/*
 * Mirrors a saved investment budget application into one annual budget audit record, keyed by the
 * application's id in yearbugappno. The first call creates the record in temp-save status, and
 * later calls overwrite it. Header amounts and organisations are copied, the audit entry is
 * rebuilt from the application's inventry rows, and the record is saved at once, so repeated calls
 * keep a single audit per application.
 */
package kd.pmgt.pmim.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 投资预算申请帮助类
 */
public class InvestBudgetPlanHelper {

    private static final String BUDGETAUDIT = "pmim_budgetaudit";

    /**
     * 同步上报数据：生成（或更新）年度投资预算审核单，yearbugappno = 申请单id，表头金额与分录随申请单
     * @param plan 投资预算申请单（须已保存）
     */
    public void syncBudgetAuditBill(DynamicObject plan) {
        Object planId = plan.getPkValue();
        // An unsaved bill has a zero primary key; it is rejected because the audit is linked to,
        // and looked up by, that id.
        if (Long.parseLong(planId.toString()) == 0L) {
            throw new IllegalStateException(ResManager.loadKDString("请先保存投资预算申请单。", "InvestBudgetPlanHelper_0", "pmgt-pmim-formplugin", new Object[0]));
        }
        DynamicObject audit = BusinessDataServiceHelper.loadSingle(BUDGETAUDIT, "id",
                new QFilter[] { new QFilter("yearbugappno", QCP.equals, planId) });
        if (audit == null) {
            audit = new DynamicObject(EntityMetadataCache.getDataEntityType(BUDGETAUDIT));
            // Status is set only on a new audit, so an existing audit keeps whatever status it
            // already has.
            audit.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        }
        DynamicObject reportOrg = plan.getDynamicObject("reportorg");
        audit.set("yearbugappno", plan);
        audit.set("billno", plan.getString("billno"));
        // The reporting org wins; when the plan has none, the plan's own org becomes the audit
        // org.
        audit.set("org", reportOrg != null ? reportOrg : plan.getDynamicObject("org"));
        audit.set("declareorg", plan.getDynamicObject("org"));
        audit.set("year", plan.getDate("year"));
        for (String amt : new String[] { "bugamt", "yearbugamt", "yearfiamt" }) {
            audit.set(amt, plan.getBigDecimal(amt));
        }
        DynamicObjectCollection auditEntries = audit.getDynamicObjectCollection("auditentry");
        // Clearing first makes the audit rows an exact copy of the current plan rows, so rows
        // removed from the plan disappear here too.
        auditEntries.clear();
        for (DynamicObject invEntry : plan.getDynamicObjectCollection("inventry")) {
            DynamicObject row = auditEntries.addNew();
            // addNew has already appended the row, so size gives a 1-based sequence.
            row.set("seq", auditEntries.size());
            row.set("auditentry_projectproposal", invEntry.getDynamicObject("inventry_projectproposal"));
            row.set("auditentry_projectkind", invEntry.getDynamicObject("inventry_projectkind"));
            row.set("auditentry_bugetamt", invEntry.getBigDecimal("inventry_bugetamt"));
            row.set("auditentry_yearbugamt", invEntry.getBigDecimal("inventry_yearbugamt"));
            row.set("auditentry_yearfiamt", invEntry.getBigDecimal("inventry_yearfiamt"));
        }
        SaveServiceHelper.save(new DynamicObject[] { audit });
    }
}
