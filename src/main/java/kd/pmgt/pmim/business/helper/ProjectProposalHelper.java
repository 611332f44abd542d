/*
 * Keeps a project proposal bill and its per-year records in pmim_projectproposal_f7 in step in
 * both directions. syncProjectProposalF7 pushes each year entry into a record that shares the
 * entry's primary key, and syncProjectProposalF72BillData writes a saved record back into the
 * bill's pmsgentry. Around this sit operation guards that show a tip and cancel the event, a check
 * for references from budget plans and annual plans, and a recalculation of the estimated total
 * from the latest version of each year. Years are compared as calendar years in the system default
 * time zone.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.AddPmsgEntryTypeEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;

/**
 * 项目建议书帮助类
 */
public class ProjectProposalHelper {

    private static final String PROPOSAL = "pmim_projectproposal";
    private static final String PROPOSAL_F7 = "pmim_projectproposal_f7";
    /**
     * Written to a record's datasource only when that field is blank, marking records created from
     * the bill.
     */
    private static final String PROJECT_PROPOSAL_SOURCE = "projectProposal";

    /**
     * 年度信息操作（调整、重新申报、删除分录）前校验；不通过时提示并取消操作，返回 false。
     * 单据须已保存且未作废/完成；调整与重新申报须已审核；已提交单据不能删除年度信息。
     */
    public static boolean checkCanDoOperation(IFormView view, DynamicObject proposal, BeforeDoOperationEventArgs args, String type) {
        String message = null;
        Object pk = proposal.getPkValue();
        String bizStatus = proposal.getString("bizstatus");
        String billStatus = proposal.getString("billstatus");
        // Checks run in order and the first failure wins; existence is checked in the database, so
        // an in-memory bill not yet stored fails even if it already has a key.
        if (!QueryServiceHelper.exists(PROPOSAL, pk)) {
            message = ResManager.loadKDString("请先保存项目建议书。", "ProjectProposalHelper_0", "pmgt-pmim-formplugin", new Object[0]);
        } else if (BizStatusEnum.CANCEL.getValue().equals(bizStatus)) {
            message = ResManager.loadKDString("项目建议书已作废，无法操作。", "ProjectProposalHelper_1", "pmgt-pmim-formplugin", new Object[0]);
        } else if (BizStatusEnum.COMPLETE.getValue().equals(bizStatus)) {
            message = ResManager.loadKDString("项目建议书已完成，无法操作。", "ProjectProposalHelper_2", "pmgt-pmim-formplugin", new Object[0]);
        } else if ((AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type) || AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type))
                && !StatusEnum.CHECKED.getValue().equals(billStatus)) {
            // Adjust and resubmit need an audited bill; any other status, submitted included, ends
            // here for them.
            message = ResManager.loadKDString("项目建议书未审核，无法调整或重新申报年度信息。", "ProjectProposalHelper_3", "pmgt-pmim-formplugin", new Object[0]);
        } else if (StatusEnum.UNCHECKED.getValue().equals(billStatus)) {
            // Reached only for other operation types such as deleting an entry, because adjust and
            // resubmit on a non-audited bill were already stopped above.
            message = ResManager.loadKDString("项目建议书已提交，无法删除年度信息。", "ProjectProposalHelper_4", "pmgt-pmim-formplugin", new Object[0]);
        }
        if (message == null) {
            return true;
        }
        view.showTipNotification(message);
        // Cancelling the event is what stops the operation; the tip alone would not.
        args.setCancel(true);
        return false;
    }

    /**
     * 提交/审核状态变更后：按已保存的单据同步年度记录，使其状态与单据状态一致
     */
    public static void updateCurBillAndDataF7(DynamicObject proposal, String operateKey) {
        // Reloads the bill so the status written by the submit or audit operation is used instead
        // of the caller's copy; a bill not found leaves everything untouched.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), PROPOSAL);
        if (stored == null) {
            return;
        }
        // The caller's object gets the stored status so both agree before the records are synced
        // from the stored copy.
        proposal.set("billstatus", stored.getString("billstatus"));
        syncProjectProposalF7(stored);
    }

    /**
     * 同步年度记录（pmim_projectproposal_f7）：每个年度分录一条，主键与分录相同；多余的记录删除
     */
    public static void syncProjectProposalF7(DynamicObject proposal) {
        Object billId = proposal.getPkValue();
        DynamicObjectCollection pmsgEntries = proposal.getDynamicObjectCollection("pmsgentry");
        // Ids of the current entries, used after saving to find records whose entries were removed
        // from the bill.
        Set<Object> rowIds = new HashSet<>();
        List<DynamicObject> records = new ArrayList<>(pmsgEntries.size());
        for (DynamicObject row : pmsgEntries) {
            rowIds.add(row.getPkValue());
            // One lookup per entry; a missing record is created with the entry's id, so record and
            // entry share one key, the same link syncProjectProposalF72BillData keeps from the
            // other side.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(row.getPkValue(), PROPOSAL_F7);
            if (record == null) {
                record = new DynamicObject(EntityMetadataCache.getDataEntityType(PROPOSAL_F7));
                record.set("id", row.getPkValue());
            }
            record.set("number", proposal.getString("billno"));
            record.set("name", proposal.getString("billname"));
            record.set("projectproposalid", billId);
            record.set("projectkind", proposal.getDynamicObject("projectkind"));
            record.set("org", proposal.getDynamicObject("org"));
            record.set("sourceorg", proposal.getDynamicObject("org"));
            record.set("currency", proposal.getDynamicObject("currency"));
            record.set("status", proposal.getString("billstatus"));
            record.set("year", row.getDate("pmsgentry_year"));
            record.set("yearbugamt", row.getBigDecimal("pmsgentry_yearbugamt"));
            record.set("yearfiamt", row.getBigDecimal("pmsgentry_yearfiamt"));
            record.set("arrearsamt", row.getBigDecimal("pmsgentry_arrearsamt"));
            record.set("lastyearbugamt", row.getBigDecimal("pmsgentry_lastyearbugamt"));
            record.set("lastyearfiamt", row.getBigDecimal("pmsgentry_lastyearfiamt"));
            record.set("reportbudget", row.getBoolean("pmsg_reportbudget"));
            record.set("reportorg", row.getDynamicObject("pmsg_reportorg"));
            record.set("isquote", row.getBoolean("pmsgentry_isquote"));
            record.set("version", row.getBigDecimal("version"));
            record.set("budgetapplyresult", row.getString("budgetapplyresult"));
            // A non-blank datasource is kept, so a record created elsewhere keeps its origin; only
            // blank ones get the proposal marker.
            if (record.getString("datasource") == null || record.getString("datasource").isEmpty()) {
                record.set("datasource", PROJECT_PROPOSAL_SOURCE);
            }
            record.set("enable", "1");
            DynamicObjectCollection funSources = record.getDynamicObjectCollection("funsourceentry");
            // Every record gets the same fund source rows, rebuilt from the bill's sourceentry
            // after clearing, so rows removed from the bill vanish here as well.
            funSources.clear();
            for (DynamicObject source : proposal.getDynamicObjectCollection("sourceentry")) {
                DynamicObject funSource = funSources.addNew();
                funSource.set("seq", funSources.size());
                funSource.set("fundsourcetype", source.getDynamicObject("sourceentry_fundresource"));
                funSource.set("investcurrency", source.getDynamicObject("sourceentry_currency"));
                funSource.set("entryamt", source.getBigDecimal("sourceentry_amount"));
                funSource.set("formofinvest", source.getString("sourceentry_formofinvest"));
                funSource.set("currententryamt", source.getBigDecimal("currententryamt"));
                funSource.set("scale", source.getBigDecimal("sourceentry_scale"));
                funSource.set("comment", source.getString("sourceentry_remark"));
            }
            records.add(record);
        }
        // With no year entries nothing is saved, but the cleanup below still runs and removes
        // every record of this bill.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        // All records of this bill are loaded after saving, and any id not among the current
        // entries is deleted: entries A and B with stored records A, B and C delete only C.
        DynamicObject[] olds = BusinessDataServiceHelper.load(PROPOSAL_F7, "id",
                new QFilter[]{new QFilter("projectproposalid", "=", billId)});
        List<Object> orphanIds = new ArrayList<>();
        for (DynamicObject old : olds) {
            if (!rowIds.contains(old.getPkValue())) {
                orphanIds.add(old.getPkValue());
            }
        }
        if (!orphanIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PROPOSAL_F7), orphanIds.toArray());
        }
    }

    /**
     * 年度记录是否已被投资预算计划或年度投资计划引用
     */
    public static boolean checkProjectProposalF7IsRefenced(Object pmsgEntryPk) {
        if (pmsgEntryPk == null) {
            return false;
        }
        // Budget plans reference the entry key directly, while annual investment plans hold it as
        // text, hence toString in the second query; a hit in either returns true.
        return QueryServiceHelper.exists("pmim_investbugetplan",
                new QFilter[]{new QFilter("inventry.inventry_projectproposal", "=", pmsgEntryPk)})
                || QueryServiceHelper.exists("pmim_aunualinvestplan",
                new QFilter[]{new QFilter("inventry.inventry_investlistid", "=", pmsgEntryPk.toString())});
    }

    /**
     * 年度分录序号从 1 重排（随后 updateSumAppAmt 保存同一单据）
     */
    public static void reSetPMSGEntrySeq(DynamicObjectCollection pmsgEntries) {
        // Sequence is 1-based and follows the current collection order; only the in-memory rows
        // change, nothing is saved.
        for (int i = 0; i < pmsgEntries.size(); i++) {
            pmsgEntries.get(i).set("seq", i + 1);
        }
    }

    /**
     * 更新预计总投资额：各年度最新版本的预算金额之和，并保存单据
     */
    public static void updateSumAppAmt(DynamicObject proposal) {
        // Keyed by calendar year, holding the row with the highest version seen so far for that
        // year; rows without a year are left out.
        Map<Integer, DynamicObject> latest = new HashMap<>();
        for (DynamicObject row : proposal.getDynamicObjectCollection("pmsgentry")) {
            Date year = row.getDate("pmsgentry_year");
            if (year == null) {
                continue;
            }
            int y = yearOf(year);
            DynamicObject old = latest.get(y);
            // A strictly higher version replaces, so on equal versions the first row in entry
            // order stays. Example: 2023 v1 100, 2023 v2 150 and 2024 v1 80 keep 150 and 80,
            // giving 230.
            if (old == null || old.getBigDecimal("version").compareTo(row.getBigDecimal("version")) < 0) {
                latest.put(y, row);
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : latest.values()) {
            BigDecimal amount = row.getBigDecimal("pmsgentry_yearbugamt");
            sum = sum.add(amount == null ? BigDecimal.ZERO : amount);
        }
        proposal.set("sumappamt", sum);
        // Saving the whole bill also persists any in-memory change made before, such as the
        // renumbering done by reSetPMSGEntrySeq.
        SaveServiceHelper.save(new DynamicObject[]{proposal});
    }

    /**
     * 新的重新申报记录保存前校验：续报年度不能早于项目建议书的申报年度；不通过时提示并取消保存
     */
    public static void checkEnable2Import(DynamicObject f7, IFormView view, BeforeDoOperationEventArgs args) {
        // The linked bill is loaded fresh by projectproposalid; if it, the record's year or the
        // bill's year is missing, the check passes silently.
        DynamicObject proposal = BusinessDataServiceHelper.loadSingle(f7.getLong("projectproposalid"), PROPOSAL);
        Date year = f7.getDate("year");
        if (proposal == null || year == null || proposal.getDate("year") == null) {
            return;
        }
        // Only years are compared, so any date in the same year passes: a bill year of 2024 allows
        // 2024 and later, while 2023 cancels the save.
        if (yearOf(year) < yearOf(proposal.getDate("year"))) {
            view.showTipNotification(ResManager.loadKDString("续报年度不能早于项目建议书的申报年度。", "ProjectProposalHelper_5", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 年度记录保存后写回项目建议书：修改时更新所选年度分录，否则新增一行（主键与记录相同），并保存单据
     */
    public static void syncProjectProposalF72BillData(DynamicObject f7, Boolean modify, String type, int selectRow) {
        // Works on a fresh copy of the bill from the database; if none exists, nothing is written
        // back.
        DynamicObject proposal = BusinessDataServiceHelper.loadSingle(f7.getLong("projectproposalid"), PROPOSAL);
        if (proposal == null) {
            return;
        }
        DynamicObjectCollection pmsgEntries = proposal.getDynamicObjectCollection("pmsgentry");
        DynamicObject row;
        // Only Boolean.TRUE means modify; null or false appends a new row.
        if (Boolean.TRUE.equals(modify)) {
            // selectRow is a 0-based index into the stored entries, so it must follow the order
            // saved in the database.
            row = pmsgEntries.get(selectRow);
        } else {
            row = pmsgEntries.addNew();
            // The new entry takes the record's key, keeping the one-to-one link that
            // syncProjectProposalF7 keeps from the other side.
            row.set("id", f7.getPkValue());
            row.set("seq", pmsgEntries.size());
        }
        row.set("pmsgentry_year", f7.getDate("year"));
        row.set("pmsgentry_yearbugamt", f7.getBigDecimal("yearbugamt"));
        row.set("pmsgentry_yearfiamt", f7.getBigDecimal("yearfiamt"));
        row.set("pmsgentry_arrearsamt", f7.getBigDecimal("arrearsamt"));
        row.set("pmsgentry_lastyearbugamt", f7.getBigDecimal("lastyearbugamt"));
        row.set("pmsgentry_lastyearfiamt", f7.getBigDecimal("lastyearfiamt"));
        row.set("pmsg_reportbudget", f7.getBoolean("reportbudget"));
        row.set("pmsg_reportorg", f7.getDynamicObject("reportorg"));
        row.set("pmsgentry_isquote", f7.getBoolean("isquote"));
        row.set("version", f7.getBigDecimal("version"));
        row.set("budgetapplyresult", f7.getString("budgetapplyresult"));
        // Saving here leaves sumappamt as it was; within this class only updateSumAppAmt
        // recomputes it.
        SaveServiceHelper.save(new DynamicObject[]{proposal});
    }

    /**
     * Takes the year in the JVM default time zone, so a date near midnight on 31 December can fall
     * in different years on servers with different zones.
     */
    private static int yearOf(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }
}
