/*
 * Manages an investment plan claim bill. The header holds the claim organization, currency,
 * investment cycle and period. A card entry of project rows each carries nested investment-detail
 * rows and attachment rows. Panel fields mirror the selected project row: the row index is cached
 * in the page cache under "curModelRow", and propertyChanged uses it to write panel edits back to
 * that row. The new, adjust and continue operations open list pickers limited to permitted
 * projects, and the close callbacks add project rows whose details come from fund source bills or
 * earlier claim records. Detail amounts roll up into panel totals, and panel totals roll up into
 * header totals.
 */
package kd.pmgt.pmim.formplugin.claim;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmim.common.enums.ClaimTypeEnum;
import kd.pmgt.pmim.common.enums.InvestConclusionEnum;
import kd.pmgt.pmim.common.enums.InvestCycleEnum;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

/**
 * @Description 计划投资申报单插件类
 **/

public class InvestPlanClaimBillPlugin extends AbstractPmimBillPlugin implements RowClickEventListener,HyperLinkClickListener {

    /**
     * Registers this plugin as both the row-click and the hyperlink listener of the project card
     * entry, so entryRowClick and hyperLinkClick below receive its events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry projectEntry = this.getControl("projectentry");
        projectEntry.addRowClickListener(this);
        projectEntry.addHyperClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Runs the interface's default handling before the plugin's own logic.
        RowClickEventListener.super.entryRowClick(evt);
        Control control = (Control) evt.getSource();
        // Only clicks on the project card entry change the panel; row clicks from any other
        // control pass through unchanged.
        if (StringUtils.equals("projectentry", control.getKey())) {
            int index = this.getModel().getEntryCurrentRowIndex("projectentry");
            // The index is cached before the panel fields are written. If those writes raise
            // propertyChanged, its cases copy each value back to the cached row, so a stale index
            // would send the clicked row's values into the previously selected row.
            this.getPageCache().put("curModelRow", String.valueOf(index));
            // 点击行
            BigDecimal entryInvestAmt = (BigDecimal) this.getModel().getValue("entryinvestamt", index);
            BigDecimal entryCurInvestAmt = (BigDecimal) this.getModel().getValue("entrycurinvestamt", index);
            String entryConclusion = (String) this.getModel().getValue("conclusion", index);
            DynamicObject entrySuporg = (DynamicObject) this.getModel().getValue("suporg", index);
            String entryFinalState = (String) this.getModel().getValue("finalstate", index);
            String entryAuditdesc = (String) this.getModel().getValue("entryauditdesc", index);

            // Copies the row's amounts, conclusion and supervising organization into the single
            // set of panel fields that stand for the current row.
            this.getModel().setValue("subinvestamt", entryInvestAmt);
            this.getModel().setValue("subcurinvestamt", entryCurInvestAmt);
            this.getModel().setValue("subconclusion", entryConclusion);
            this.getModel().setValue("subsuporg", entrySuporg);
            // An empty final state is shown as "auditing" in the panel only; the row's own
            // finalstate value is left unchanged here.
            if (StringUtils.isEmpty(entryFinalState)) {
                this.getModel().setValue("subfinalstate", "auditing");
            } else {
                this.getModel().setValue("subfinalstate", entryFinalState);
            }
            // 单据已审核且最终结论为通过或不通过时,显示审核的最终结论
            String billStatus = (String) this.getModel().getValue("billstatus");
            // The row's showfinalstate is written only when the bill is checked and the row
            // already has a pass or no-pass final state; in every other case it keeps its existing
            // value.
            if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())
                    && (InvestConclusionEnum.Pass.getValue().equals(entryFinalState)
                            || InvestConclusionEnum.NoPass.getValue().equals(entryFinalState))) {
                this.getModel().setValue("showfinalstate", entryFinalState, index);
            }
            // The audit description is copied last, so the panel describes the same row as the
            // amounts above.
            this.getModel().setValue("auditdesc", entryAuditdesc);
        }
    }

    /**
     * Sets the required flags and shows only the period field that matches the cycle. When project
     * rows exist, it selects the first row, caches it as the current row and locks the header
     * cycle and period.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //投资期间：投资周期为年度时，为年度选择；当投资周期为月度时，为年月选择
        DateEdit yearDate = this.getControl("yearperiod");
        // Both period fields are marked required. Only one is visible at a time, and the hidden
        // one is cleared below so it cannot hold a stale value.
        yearDate.setMustInput(true);
        DateEdit monthDate = this.getControl("monthperiod");
        monthDate.setMustInput(true);
        FieldEdit subConclusionEdit = this.getControl("subconclusion");
        subConclusionEdit.setMustInput(true);

        // Any cycle value other than the year value is handled as monthly.
        String investCycle = this.getModel().getValue("investcycle").toString();
        if (InvestCycleEnum.Year.getValue().equals(investCycle)) {
            this.getView().setVisible(Boolean.TRUE, "yearperiod");
            this.getView().setVisible(Boolean.FALSE, "monthperiod");
            // Clearing the hidden period keeps one period value. checkInputAndCycle and
            // beforeDoSaveAndSubmit read only the field that matches the cycle.
            this.getModel().setValue("monthperiod", null);
        } else {
            this.getView().setVisible(Boolean.FALSE, "yearperiod");
            this.getView().setVisible(Boolean.TRUE, "monthperiod");
            this.getModel().setValue("yearperiod", null);
        }
        // With no project rows the detail panel is hidden and the cycle and period stay editable.
        // Otherwise row 0 is selected and cached, so panel edits made before any click go to row
        // 0.
        int rowCount = this.getModel().getEntryRowCount("projectentry");
        if (rowCount == 0) {
            this.getView().setVisible(Boolean.FALSE, "investpanel");
            this.setHeadFieldLocked(false);
        } else {
            CardEntry projectEntry = this.getControl("projectentry");
            projectEntry.selectRows(0);
            this.getPageCache().put("curModelRow", String.valueOf(0));
            this.getView().setVisible(Boolean.TRUE, "investpanel");
            this.setHeadFieldLocked(true);
        }
        // A panel conclusion of report-to-superior makes the supervising organization required,
        // matching the check beforeDoSaveAndSubmit applies to such rows.
        String subConclusion = (String) this.getModel().getValue("subconclusion");
        if (InvestConclusionEnum.ReportSup.getValue().equals(subConclusion)) {
            BasedataEdit reportSupCtrl = this.getControl("subsuporg");
            reportSupCtrl.setMustInput(true);
        }
    }

    /**
     * Sums one amount column of the investment detail rows into one panel field. If the
     * organization, the bill currency or the organization's exchange-rate table is missing, it
     * uses the grid's plain column sum. Otherwise it converts each row to the bill currency at
     * today's rate. Rows without a currency, or with a null or zero amount, are skipped. A null or
     * zero rate counts as 1. Example: rows of 100 at rate 7 and 50 with no rate give 100×7 + 50×1
     * = 750.
     */
    protected void setTotalAmout(String entryField, String totalField) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("investentry");
        // Stays zero, and is written as zero, when there are no detail rows.
        BigDecimal sum = new BigDecimal(0);
        if (!entryEntity.isEmpty()) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject exRateTable = null;
            if (org != null) {
                // The exchange-rate table depends only on the claim organization's primary key.
                exRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());
            }
            // 若有一个为空，则直接相加
            if (org == null || currency == null || exRateTable == null) {
                EntryGrid grid = this.getControl("investentry");
                // This fallback adds the amounts as entered, ignoring each row's currency, and
                // returns before updateView is called.
                BigDecimal sumOfNotConsiderCur = grid.getSum(entryField);
                this.getModel().setValue(totalField, sumOfNotConsiderCur);
                return;
            }
            // 按汇率折算为单据币种后汇总
            Long targCurId = (Long) currency.getPkValue();
            Long exRateTableId = (Long) exRateTable.getPkValue();
            for (DynamicObject row : entryEntity) {
                DynamicObject currentCur = row.getDynamicObject("investcurrency");
                BigDecimal currentAmount = row.getBigDecimal(entryField);
                if (currentCur == null || currentAmount == null
                        || currentAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Long srcCurId = (Long) currentCur.getPkValue();
                // The rate is taken for the current date, so the same rows can total differently
                // on different days.
                BigDecimal exchangeRate =
                        CurrencyHelper.getExChangeRate(srcCurId, targCurId, exRateTableId, new Date());
                if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    // A rate of 1 keeps the row's amount unchanged rather than dropping it from
                    // the sum.
                    exchangeRate = BigDecimal.ONE;
                }
                BigDecimal convertedAmount = currentAmount.multiply(exchangeRate);
                sum = sum.add(convertedAmount);
            }
        }
        // The view is refreshed explicitly so the recomputed total shows even when it is set
        // outside a user edit.
        this.getModel().setValue(totalField, sum);
        this.getView().updateView(totalField);
    }
    /**
     * Reacts to field changes by field key. Detail amounts update the panel totals, panel fields
     * are written back to the row index cached in "curModelRow", and row amounts update the header
     * totals. When these writes raise further change events, they cascade through this method: for
     * example, a detail amount changes a panel total, which changes the row amount, which changes
     * the header sum.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read; batch changes to several rows use only the
        // first new value.
        Object propValue = valueSet[0].getNewValue();
        int curModelRow = 0;
        // Without a cached index the target row defaults to 0.
        if (this.getPageCache().get("curModelRow") != null) {
            curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));

        }
        switch (key) {
            // Same visibility rule as in afterBindData: the hidden period field is cleared so only
            // the field matching the new cycle holds a value.
            case "investcycle":
                // 投资期间：投资周期为年度时，为年度选择；当投资周期为月度时，为年月选择
                if (InvestCycleEnum.Year.getValue().equals(propValue.toString())) {
                    this.getView().setVisible(Boolean.TRUE, "yearperiod");
                    this.getView().setVisible(Boolean.FALSE, "monthperiod");
                    this.getModel().setValue("monthperiod", null);
                } else {
                    this.getView().setVisible(Boolean.FALSE, "yearperiod");
                    this.getView().setVisible(Boolean.TRUE, "monthperiod");
                    this.getModel().setValue("yearperiod", null);
                }
                break;
            // A changed detail amount recomputes only the matching panel total.
            case "entryamt":
                setTotalAmout("entryamt", "subinvestamt");
                break;
            case "currententryamt":
                setTotalAmout("currententryamt", "subcurinvestamt");
                break;
            // Converted totals depend on each row's currency, so a currency change recomputes both
            // totals.
            case "investcurrency":
                setTotalAmout("entryamt", "subinvestamt");
                setTotalAmout("currententryamt", "subcurinvestamt");
                break;
            // The panel amount is stored on the cached project row, then only the
            // planned-investment header total is recomputed.
            case "subinvestamt":
                this.getModel().setValue("entryinvestamt", propValue, curModelRow);
                sumHeadAmount(true, false);
                break;
            case "subcurinvestamt":
                this.getModel().setValue("entrycurinvestamt", propValue, curModelRow);
                sumHeadAmount(false, true);
                break;
            // Which rows count toward the header totals depends on their conclusion, so both
            // totals are recomputed after the conclusion is copied to the row.
            case "subconclusion":
                this.getModel().setValue("conclusion", propValue, curModelRow);
                sumHeadAmount(true, true);
                // 审核结果为一级判定，明细结果为二级判定,单据状态已审核才显示
                if (InvestConclusionEnum.Pass.getValue().equals(propValue)) {
                    this.getModel().setValue("subfinalstate", InvestConclusionEnum.Pass.getValue(), curModelRow);
                    this.getModel().setValue("showfinalstate", InvestConclusionEnum.Pass.getValue(), curModelRow);
                    this.getModel().setValue("finalstate", InvestConclusionEnum.Pass.getValue(), curModelRow);
                    this.getModel().setValue("subsuporg", null, curModelRow);
                } else if (InvestConclusionEnum.NoPass.getValue().equals(propValue)) {
                    this.getModel().setValue("subfinalstate", InvestConclusionEnum.NoPass.getValue(), curModelRow);
                    this.getModel().setValue("showfinalstate", InvestConclusionEnum.NoPass.getValue(), curModelRow);
                    this.getModel().setValue("finalstate", InvestConclusionEnum.NoPass.getValue(), curModelRow);
                    this.getModel().setValue("subsuporg", null, curModelRow);
                } else {
                    String entryFinalState = (String) this.getModel().getValue("finalstate", curModelRow);
                    String billStatus = (String) this.getModel().getValue("billstatus");
                    if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())
                            && (InvestConclusionEnum.Pass.getValue().equals(entryFinalState)
                                    || InvestConclusionEnum.NoPass.getValue().equals(entryFinalState))) {
                        this.getModel().setValue("showfinalstate", entryFinalState, curModelRow);
                    } else {
                        // 上报上级：置为审核中并带出专项审批组织
                        this.getModel().setValue("subfinalstate", "auditing", curModelRow);
                        this.getModel().setValue("showfinalstate", null, curModelRow);
                        this.getModel().setValue("finalstate", "auditing", curModelRow);

                        BasedataEdit reportSupCtrl = this.getControl("subsuporg");
                        reportSupCtrl.setMustInput(true);
                        // setReportOrg writes subsuporg, and the subsuporg case below copies that
                        // value to the row's suporg.
                        setReportOrg(curModelRow);
                    }
                }
                break;
            case "subsuporg":
                // 专项审批组织
                this.getModel().setValue("suporg", propValue, curModelRow);
                break;
            case "auditdesc":
                // The panel audit description is stored on the cached row, the same row
                // entryRowClick read it from.
                this.getModel().setValue("entryauditdesc", propValue, curModelRow);
                break;
            default:
                break;
        }
    }

    /**
     * Finds a default supervising organization from the enabled request-organization configuration
     * for this bill code. The configuration rows map a project kind and a list of declaring
     * organizations to a report organization. It tries the project's kind first, then each parent
     * kind in turn; if the chain runs out, it tries rows that have no kind. Example: kind C has
     * parent B; with no match for C but a match for B, B's report organization is used.
     */
    private void setReportOrg(int curModelRow) {
        // 获取通用的申报组织设置
        QFilter billFilter = new QFilter("billcode.number", QCP.equals, "pmim_investplanclaim");
        QFilter enableFilter = new QFilter("enable", QCP.equals, DefaultEnum.YES.getValue());
        // Uses a single enabled configuration for the bill code; with none, or one without rows,
        // the panel field is left unchanged.
        DynamicObject reqOrgConf = BusinessDataServiceHelper.loadSingle("pmbs_reqorgconf",
                "billcode,entryentity,reportorg,declarateorg,enable,projectkind",
                new QFilter[] {billFilter, enableFilter});
        if (reqOrgConf == null) {
            return;
        }
        DynamicObjectCollection entryEntity = reqOrgConf.getDynamicObjectCollection("entryentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        DynamicObject kind = project.getDynamicObject("group");
        if (org == null) {
            return;
        }
        DynamicObject reportOrg;
        // 沿项目分类逐级向上查找匹配的上报组织
        while (kind != null) {
            reportOrg = getReportOrg(org, kind, entryEntity);
            if (reportOrg != null) {
                this.getModel().setValue("subsuporg", reportOrg, curModelRow);
                break;
            }
            // The kind is reloaded from the project-kind base data before its parent reference is
            // read.
            kind = BusinessDataServiceHelper.loadSingle(kind.getPkValue(), "bd_projectkind");
            kind = kind.getDynamicObject("parent");
        }
        // The kind is null only when no kind along the chain matched, or when the project had no
        // kind. Only configuration rows without a kind are then tried, and the result is written
        // even when it is null, clearing the panel field.
        if (kind == null) {
            reportOrg = getReportOrg(org, kind, entryEntity);
            this.getModel().setValue("subsuporg", reportOrg, curModelRow);
        }
    }

    /**
     * Scans the configuration rows in order and returns the report organization of the first row
     * whose kind fits and whose declaring organizations include the claim organization. A row fits
     * when its kind has the same primary key as the given kind, compared as strings; for a null
     * kind, only rows with no kind fit. Returns null when no row fits.
     */
    private DynamicObject getReportOrg(DynamicObject org, DynamicObject kind,
            DynamicObjectCollection entryEntity) {
        for (DynamicObject entryRow : entryEntity) {
            DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
            if (kind != null) {
                if (projectKind == null || !StringUtils.equals(projectKind.getPkValue().toString(),
                        kind.getPkValue().toString())) {
                    continue;
                }
            } else {
                if (projectKind != null) {
                    continue;
                }
            }
            DynamicObjectCollection declarateOrgList =
                    entryRow.getDynamicObjectCollection("declarateorg");
            for (DynamicObject declarateOrg : declarateOrgList) {
                // Each declaring-organization item holds the organization reference under
                // fbasedataid, and its primary key is compared with the claim organization's key.
                if (declarateOrg.getDynamicObject("fbasedataid").getPkValue()
                        .equals(org.getPkValue())) {
                    return entryRow.getDynamicObject("reportorg");
                }
            }

        }
        return null;
    }

    /**
     * Recomputes the header totals from every project row. A row counts only when its conclusion
     * is pass or report-to-superior; other rows add 0. Example: rows of 100 pass, 200 no-pass and
     * 50 report-to-superior give 150. The flags choose which of the two totals to recompute, so a
     * change to one amount does not rewrite the other. The sums are taken in double precision
     * before they are written.
     */
    private void sumHeadAmount(boolean isSumInvest, boolean isSumCurInvest) {
        DynamicObjectCollection projectEntryCol = this.getModel().getEntryEntity("projectentry");
        if (isSumInvest) {
            double investamt = projectEntryCol.stream().mapToDouble(obj -> {
                String conclusion = obj.getString("conclusion");
                BigDecimal entryInvestAmt = obj.getBigDecimal("entryinvestamt");
                if (InvestConclusionEnum.Pass.getValue().equals(conclusion)
                        || InvestConclusionEnum.ReportSup.getValue().equals(conclusion)) {
                    return entryInvestAmt.doubleValue();
                } else {
                    return 0.0;
                }
            }).sum();
            this.getModel().setValue("investamt", investamt);
        }
        if (isSumCurInvest) {
            double currentinvestamt = projectEntryCol.stream().mapToDouble(obj -> {
                String conclusion = obj.getString("conclusion");
                BigDecimal entryCurInvestAmt = obj.getBigDecimal("entrycurinvestamt");
                if (InvestConclusionEnum.Pass.getValue().equals(conclusion)
                        || InvestConclusionEnum.ReportSup.getValue().equals(conclusion)) {
                    return entryCurInvestAmt.doubleValue();
                } else {
                    return 0.0;
                }
            }).sum();
            this.getModel().setValue("currentinvestamt", currentinvestamt);
        }
    }

    /**
     * Runs checks before an operation; any of these helpers can cancel it through the event.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // Save and submit share one routine that stamps header values into each project row
            // and validates it.
            case "save":
            case "submit":
                beforeDoSaveAndSubmit(e);
                break;
            case "deleteinvestentry":
                beforeDeleteInvestEntry(e);
                break;
            case "deleteproentry":
                beforeDeleteProEntry();
                break;
            default:
                break;

        }

    }

    /**
     * Only the first selected project row is examined. If it is an adjustment or a continuation,
     * the earlier claim record it came from is marked latest again and saved right away, so the
     * adjust and continue pickers, which require the latest flag, offer that record again.
     */
    private void beforeDeleteProEntry() {
        CardEntry projectEntry = this.getControl("projectentry");
        int[] proEntrySelRows = projectEntry.getSelectRows();
        if (proEntrySelRows.length > 0) {
            // 调整或续投的分录删除时,将来源申报记录恢复为最新
            int selRow = proEntrySelRows[0];
            String claimType = (String) this.getModel().getValue("claimtype", selRow);
            if (ClaimTypeEnum.AdjustInvest.getValue().equals(claimType)
                    || ClaimTypeEnum.ContinueInvest.getValue().equals(claimType)) {
                // preentryid holds the source record's id as text, as written by addInvestEntry,
                // and is parsed back to a long to load the record.
                String preEntryId = (String) this.getModel().getValue("preentryid", selRow);
                DynamicObject preEntryObj = BusinessDataServiceHelper.loadSingle(
                        Long.parseLong(preEntryId), "pmim_invesclaimtrecord");
                preEntryObj.set("islatest", true);
                SaveServiceHelper.save(new DynamicObject[] {preEntryObj});
            }
        }
    }

    /**
     * Blocks deleting investment detail rows that were carried in with the project, which are
     * flagged isadd by newInvestEntry and addInvestEntry. The project named in the tip comes from
     * the first selected project row. No check runs when no project row is selected. Each carried
     * row in the selection shows the tip again, and any one of them cancels the operation.
     */
    private void beforeDeleteInvestEntry(BeforeDoOperationEventArgs e) {
        CardEntry projectEntry = this.getControl("projectentry");
        int[] proEntrySelRows = projectEntry.getSelectRows();
        EntryGrid investEntry = (EntryGrid) this.getControl("investentry");
        int[] investEntrySelRows = investEntry.getSelectRows();
        // 无论是单条删除还是多条删除
        // 删除分录的同时，如果isadd为true的不允许删除，需加提示
        if (proEntrySelRows.length > 0) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project",
                    proEntrySelRows[0]);
            for (int investEntrySelRow : investEntrySelRows) {
                boolean isadd = (boolean) this.getModel().getValue("isadd", investEntrySelRow);
                if (isadd) {
                    String tipMsg = String.format(ResManager.loadKDString(
                            "携带的投资详情记录%s只能修改，不允许删除。",
                            "InvestPlanClaimBillPlugin_5", "pmgt-pmim-formplugin", new Object[0]),
                            project.getString("name"));
                    this.getView().showTipNotification(tipMsg);
                    e.setCancel(true);
                }
            }
        }

    }

    /**
     * Before save or submit, stamps the header's plan type, cycle, period text, currency,
     * claimant, organization and claim date into every project row and marks each row not valid.
     * It then checks that the row has a project and, for report-to-superior rows, a supervising
     * organization. It stops at the first failing row, and rows before it keep their stamped
     * values. The header period text is written only when every row passes.
     */
    private void beforeDoSaveAndSubmit(BeforeDoOperationEventArgs e) {
        DynamicObject investPlanType = (DynamicObject) getModel().getValue("investplantype");
        DynamicObject claimPerson = (DynamicObject) getModel().getValue("claimperson");
        DynamicObject claimOrg = (DynamicObject) getModel().getValue("org");
        String investCyle = (String) getModel().getValue("investcycle");
        Date claimDate = (Date) getModel().getValue("claimdate");
        String investPeriodStr = null;
        // The period text is a four-digit year for the yearly cycle and year-month otherwise, the
        // same form checkInputAndCycle builds for the picker filters.
        if (InvestCycleEnum.Year.getValue().equals(investCyle)) {
            Date investPeriod = (Date) getModel().getValue("yearperiod");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
            if (investPeriod != null) {
                investPeriodStr = sdf.format(investPeriod);
            }
        } else {
            Date investPeriod = (Date) getModel().getValue("monthperiod");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            if (investPeriod != null) {
                investPeriodStr = sdf.format(investPeriod);
            }
        }
        DynamicObjectCollection entryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("projectentry");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        int rowCount = entryEntity.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            getModel().setValue("entryinvesttype", investPlanType, i);
            getModel().setValue("entryinvestcycle", investCyle, i);
            getModel().setValue("entryinvestperiod", investPeriodStr, i);
            // Every row is marked not valid on each save or submit; the adjust and continue
            // pickers list only records whose isvalid is true.
            getModel().setValue("isvalid", Boolean.FALSE, i);
            getModel().setValue("entrycurrency", currency, i);
            getModel().setValue("specialperson", claimPerson, i);
            getModel().setValue("specialorg", claimOrg, i);
            getModel().setValue("entryclaimdate", claimDate, i);
            DynamicObject project = entryEntity.get(i).getDynamicObject("project");
            if (project == null) {
                getView().showTipNotification(ResManager.loadKDString("请先填写项目。",
                        "InvestPlanClaimBillPlugin_3", "pmgt-pmim-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            String conclusion = entryEntity.get(i).getString("conclusion");
            // A report-to-superior conclusion needs a supervising organization; the tip names the
            // project by its number.
            if (InvestConclusionEnum.ReportSup.getValue().equals(conclusion)) {
                DynamicObject supOrg = entryEntity.get(i).getDynamicObject("suporg");
                if (supOrg == null) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("请选择项目“%1$s”的专项审批组织。",
                                    "InvestPlanClaimBillPlugin_6", "pmgt-pmim-formplugin", new Object[0]),
                            project.getString("number")));
                    e.setCancel(true);
                    return;
                }
            }
            // The project number and name are copied as text onto the row alongside the project
            // reference.
            getModel().setValue("projectnum", project.getString("number"), i);
            getModel().setValue("projectname", project.getString("name"), i);
        }
        this.getModel().setValue("periodstr", investPeriodStr);

    }

    /**
     * Acts after an operation completes. The picker operations open their lists, and the deletions
     * refresh the panel and totals. A successful delete closes the form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "newinvest":
                newInvest();
                break;
            case "adjustinvest":
                adjustInvest();
                break;
            case "continueinvest":
                continueInvest();
                break;
            case "deleteproentry":
                // With no project rows left, the panel is hidden, the header is unlocked and the
                // panel amounts are cleared inside beginInit and endInit. Otherwise entryRowClick
                // is replayed for the current row to refill the panel and reset the cached index.
                int rowCount = this.getModel().getEntryRowCount("projectentry");
                if (rowCount == 0) {
                    this.getView().setVisible(Boolean.FALSE, "investpanel");
                    this.setHeadFieldLocked(false);
                    getModel().beginInit();
                    this.getModel().setValue("subinvestamt", null);
                    this.getModel().setValue("subcurinvestamt", null);
                    getModel().endInit();
                } else {
                    // 余下的当前行回填到面板，并作为 curModelRow 缓存
                    entryRowClick(new RowClickEvent(this.getControl("projectentry"),
                            this.getModel().getEntryCurrentRowIndex("projectentry")));
                }
                // The header totals are recomputed in both cases, because the deleted row may have
                // counted toward them.
                sumHeadAmount(true, true);
                break;
            case "deleteinvestentry":
                // Both panel totals are recomputed from the remaining detail rows.
                setTotalAmout("entryamt", "subinvestamt");
                setTotalAmout("currententryamt", "subcurinvestamt");
                break;
            case "delete":
                // The form closes only when the delete reports success; a failed or missing result
                // keeps it open.
                if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                    this.getView().close();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Opens a picker of claim records to continue into the current period. For each permitted
     * project it queries the latest, valid, passed record with the same cycle and a period text
     * earlier than the current one, sorted by period descending, and keeps only the first result,
     * the most recent earlier period. Because the period text is fixed width (year, or year then
     * month), comparing it as a string follows calendar order. This takes one query per project.
     */
    private void continueInvest() {
        String investPeriodStr = checkInputAndCycle();
        if (investPeriodStr == null) {
            return;
        }
        String investCycle = (String) this.getModel().getValue("investcycle");

        Set<String> proIdSet = getPermedProIdSet(ClaimTypeEnum.ContinueInvest.getValue());
        ListShowParameter param =
                ShowFormHelper.createShowListForm("pmim_invesclaimtrecord", true);
        param.setShowUsed(true);
        param.setShowApproved(true);
        param.setCloseCallBack(new CloseCallBack(this, ClaimTypeEnum.ContinueInvest.getValue()));
        QFilter investCycleFilter = new QFilter("entryinvestcycle", QCP.equals, investCycle);
        QFilter investPeriodFilter = new QFilter("entryinvestperiod", "<", investPeriodStr);
        QFilter finalStateFilter = new QFilter("finalstate", QCP.equals, "pass");
        QFilter validFilter = new QFilter("isvalid", QCP.equals, true);
        QFilter isLatestFilter = new QFilter("islatest", QCP.equals, true);
        List<Long> recordIdList = new ArrayList<>();
        for (String proId : proIdSet) {
            QFilter proIdFilter = new QFilter("project", QCP.equals, Long.parseLong(proId));
            DynamicObject[] claimRecord = BusinessDataServiceHelper.load("pmim_invesclaimtrecord",
                    "id", new QFilter[] {proIdFilter, investCycleFilter, investPeriodFilter,
                            finalStateFilter, validFilter, isLatestFilter},
                    "entryinvestperiod desc");
            if (claimRecord.length > 0) {
                recordIdList.add(claimRecord[0].getLong("id"));
            }
        }
        // The picker is limited to the collected record ids; projects with no earlier record add
        // nothing.
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", recordIdList));
        param.setCloseCallBack(new CloseCallBack(this, ClaimTypeEnum.ContinueInvest.getValue()));
        getView().showForm(param);
    }

    /**
     * Opens a picker of claim records to adjust. It shows records for permitted projects that are
     * valid, passed and latest, with the same cycle and exactly the same period text as this bill.
     */
    private void adjustInvest() {
        String investPeriodStr = checkInputAndCycle();

        if (investPeriodStr == null) {
            return;
        }
        String investCycle = (String) this.getModel().getValue("investcycle");
        Set<String> proIdSet = getPermedProIdSet(ClaimTypeEnum.AdjustInvest.getValue());
        // The permitted project ids are kept as strings and are converted to Long for the "in"
        // filter on the project id.
        Long[] proIdArr = proIdSet.stream().map(Long::parseLong).collect(Collectors.toList())
                .toArray(new Long[0]);
        ListShowParameter param =
                ShowFormHelper.createShowListForm("pmim_invesclaimtrecord", true);
        param.setShowUsed(true);
        param.setShowApproved(true);
        QFilter proFilter = new QFilter("project.id", "in", proIdArr);
        QFilter validFilter = new QFilter("isvalid", "=", true);
        QFilter finalStateFilter =
                new QFilter("finalstate", "=", InvestConclusionEnum.Pass.getValue());
        QFilter investCycleFilter = new QFilter("entryinvestcycle", "=", investCycle);
        QFilter investPeriodFilter = new QFilter("entryinvestperiod", "=", investPeriodStr);
        QFilter isLatestFilter = new QFilter("islatest", QCP.equals, true);
        List<QFilter> filterList = param.getListFilterParameter().getQFilters();
        filterList.add(proFilter);
        filterList.add(validFilter);
        filterList.add(finalStateFilter);
        filterList.add(investCycleFilter);
        filterList.add(investPeriodFilter);
        filterList.add(isLatestFilter);
        param.setCloseCallBack(new CloseCallBack(this, ClaimTypeEnum.AdjustInvest.getValue()));
        getView().showForm(param);
    }

    /**
     * Opens a project picker limited to permitted projects that are in no claim record of another
     * bill. The choice goes to newInvestEntry through the close callback.
     */
    private void newInvest() {
        String investPeriodStr = checkInputAndCycle();

        if (investPeriodStr == null) {
            return;
        }
        Set<String> proIdSet = getPermedProIdSet(ClaimTypeEnum.NewInvest.getValue());
        Long[] proIdArr = proIdSet.stream().map(Long::parseLong).collect(Collectors.toList())
                .toArray(new Long[0]);
        ListShowParameter param = ShowFormHelper.createShowListForm("bd_project", true);
        param.setShowUsed(true);
        param.setShowApproved(true);
        param.setCloseCallBack(new CloseCallBack(this, ClaimTypeEnum.NewInvest.getValue()));
        QFilter filter = new QFilter("id", "in", proIdArr);
        param.getListFilterParameter().getQFilters().add(filter);
        getView().showForm(param);
    }

    /**
     * Checks the inputs every picker needs and returns the period text, or null after showing a
     * tip. The organization must be set, and the period field that matches the cycle must hold a
     * date. It is formatted as a four-digit year, or as year-month when the cycle is not yearly.
     */
    private String checkInputAndCycle() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择申报组织。",
                    "InvestPlanClaimBillPlugin_7", "pmgt-pmim-formplugin", new Object[0]));
            return null;
        }
        String investCycle = (String) this.getModel().getValue("investcycle");

        String investPeriodStr = null;
        if (InvestCycleEnum.Year.getValue().equals(investCycle)) {
            Date investPeriod = (Date) this.getModel().getValue("yearperiod");
            if (investPeriod != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
                investPeriodStr = sdf.format(investPeriod);
            }
        } else {
            Date investPeriod = (Date) this.getModel().getValue("monthperiod");
            if (investPeriod != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
                investPeriodStr = sdf.format(investPeriod);
            }
        }

        if (investPeriodStr == null) {
            getView().showTipNotification(ResManager.loadKDString("投资期间不能为空。",
                    "InvestPlanClaimBillPlugin_2", "pmgt-pmim-formplugin", new Object[0]));
            return null;

        }
        return investPeriodStr;
    }

    /**
     * Builds the ids of projects that may be picked. It starts with the projects the claim
     * organization can view on the approval entity, excluding closed, suspended and quit statuses.
     * It then drops projects already on this bill and projects with a feasibility-study stage
     * status that is not PASS_S. For the new-invest type it also drops projects found in claim
     * records of other bills. Callers run checkInputAndCycle first, so the organization is set
     * here.
     */
    private Set<String> getPermedProIdSet(String type) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        List<String> excludeStatusIds = new ArrayList<>();
        excludeStatusIds.add(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
        excludeStatusIds.add(ProjectStatusEnum.SUSPEND.getId());
        excludeStatusIds.add(ProjectStatusEnum.QUIT.getId());
        DynamicObject[] projects = ProjectPermissionHelper.getPermProjectByStatusAndOrg(
                (Long) org.getPkValue(), true, "pmas_pro_approval", "view",
                excludeStatusIds.toArray(new String[0]));
        Set<String> proIdSet = new HashSet<>(16);
        for (DynamicObject project : projects) {
            proIdSet.add(project.getString("id"));
        }
        // 移除当前单据已选的项目
        int rowCount = this.getModel().getEntryRowCount("projectentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project", i);
            if (project != null) {
                proIdSet.remove(project.getString("id"));
            }
        }

        // 去除可研阶段状态未通过的项目
        List<String> removedIds = new ArrayList<>();
        for (String proId : proIdSet) {
            QFilter proFilter = new QFilter("project.id", QCP.equals, Long.valueOf(proId));
            QFilter stageFilter = new QFilter("projectstage", QCP.equals,
                    Long.valueOf(ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S.getId()));
            QFilter statusFilter = new QFilter("projectstatus.number", QCP.not_equals, "PASS_S");
            // Runs one status query per candidate project; any matching status record removes that
            // project.
            DynamicObject[] proStatusArr = BusinessDataServiceHelper.load("pmas_prostatus",
                    "project,projectstage,projectstatus",
                    new QFilter[] {proFilter, stageFilter, statusFilter});
            if (proStatusArr.length > 0) {
                removedIds.add(proId);
            }
        }
        for (String rmId : removedIds) {
            proIdSet.remove(rmId);
        }

        switch (type) {
            case "newinvest":
                // 过滤已添加的项目
                Object curBillPK = getModel().getDataEntity().getPkValue();
                QFilter excludedbillFilter = new QFilter("billId", QCP.not_equals, curBillPK);
                DynamicObject[] usedEntrys = BusinessDataServiceHelper.load(
                        "pmim_invesclaimtrecord", "project", new QFilter[] {excludedbillFilter});
                for (DynamicObject entry : usedEntrys) {
                    // Once the set is empty, the remaining records are skipped without removals.
                    if (proIdSet.size() > 0) {
                        proIdSet.remove(entry.getDynamicObject("project").getString("id"));
                    }
                }
                break;
            default:
                break;

        }
        return proIdSet;
    }

    /**
     * Routes a picker's selection by action id. Each case label must equal the ClaimTypeEnum value
     * passed to that picker's CloseCallBack, or the default case drops the selection. Null return
     * data, as when a picker closes without a choice, is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "newinvest":
                ListSelectedRowCollection col =
                        (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // New-invest selections are project primary keys; the other two cases return claim
                // record keys.
                newInvestEntry(col);
                break;
            case "adjustinvest":
                col = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                addInvestEntry(col, ClaimTypeEnum.AdjustInvest.getValue());
                break;
            case "continueinvest":
                col = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                addInvestEntry(col, ClaimTypeEnum.ContinueInvest.getValue());
                break;
            default:
                break;

        }

    }

    /**
     * Adds one project row per selected project, with claim type new. For each row it selects the
     * row, caches it as current, ensures one attachment row and fills the investment details from
     * the project's valid fund source bill, if there is one. The panel totals are recomputed per
     * row, since setTotalAmout works on the selected row's details. Finally the panel is shown and
     * the header is locked.
     */
    private void newInvestEntry(ListSelectedRowCollection col) {
        ORM orm = ORM.create();
        DynamicObjectType projectEntryDT = this.getModel().getDataEntity()
                .getDynamicObjectCollection("projectentry").getDynamicObjectType();
        // All row ids are generated in one batch sized to the selection, and the i-th id goes to
        // the i-th selected project.
        long[] rowIds = orm.genLongIds(projectEntryDT, col.size());
        for (int i = 0; i < col.size(); i++) {
            ListSelectedRow row = col.get(i);
            Object projectPkId = row.getPrimaryKeyValue();
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectPkId, "bd_project");
            // 获取收集对象
            DynamicObjectCollection projectEntries = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("projectentry");
            DynamicObject projectEntryObj = projectEntries.addNew();
            projectEntryObj.set("id", rowIds[i]);
            projectEntryObj.set("project", project);
            projectEntryObj.set("claimtype", ClaimTypeEnum.NewInvest.getValue());
            // A new claim's source entry id is its own id; adjust and continue rows copy
            // sourceentryid from their source record, so each row keeps the id of the row that
            // began the claim.
            projectEntryObj.set("sourceentryid", rowIds[i]);
            projectEntryObj.set("projectname", project.getString("name"));
            projectEntryObj.set("projectnum", project.getString("number"));

            //此处是刚加入了一条projectentry分录
            // 更新界面
            int index = projectEntries.size() - 1;
            getView().updateView("projectentry", index);
            this.getModel().updateCache();
            // 选中新增行并更新下标
            CardEntry projectEntryCtl = (CardEntry) this.getControl("projectentry");
            projectEntryCtl.selectRows(index);
            this.getPageCache().put("curModelRow", String.valueOf(index));
            // 重新获取分录对象
            projectEntryObj = getModel().getEntryRowEntity("projectentry", index);

            // 新建时自动添加附件分录
            DynamicObjectCollection subAttachEntryCol =
                    projectEntryObj.getDynamicObjectCollection("attchentry");
            // A project row without attachment rows gets one placeholder attachment row with text
            // "text", the same placeholder addInvestEntry uses.
            if (subAttachEntryCol.size() == 0) {
                DynamicObject subAttachEntryObj =
                        new DynamicObject(subAttachEntryCol.getDynamicObjectType());
                subAttachEntryObj.set("attchtext", "text");
                subAttachEntryCol.add(subAttachEntryObj);
                getView().updateView("attchentry");
            }

            // 获取投资来源单
            QFilter proFilter = new QFilter("project", QCP.equals, projectPkId);
            QFilter validFilter = new QFilter("isvalid", QCP.equals, true);
            // The fund source bill is matched by project and valid flag only, with no year
            // condition, unlike gainLastVersionSourceData.
            DynamicObject fundSourceObj = BusinessDataServiceHelper.loadSingle(
                    "pmas_projfundsource",
                    "id,billno,fundentry.sourcetype,fundentry.formofinvest,fundentry.amount,fundentry.investcurrency,fundentry.scale,fundentry.note",
                    new QFilter[] {proFilter, validFilter});
            if (fundSourceObj != null) {
                // 构建投资明细
                // 获取投资来源单分录集合
                DynamicObjectCollection fsEntryOfFund =
                        fundSourceObj.getDynamicObjectCollection("fundentry");
                DynamicObjectCollection fsEntryOfInvest =
                        projectEntryObj.getDynamicObjectCollection("investentry");
                // 遍历投资来源单分录,构建投资详情分录
                for (DynamicObject fsRowOfFund : fsEntryOfFund) {
                    DynamicObject fsRowOfInv = fsEntryOfInvest.addNew();
                    // 签订资金来源分录->同资金来源分录资金来源类型字段->资金来源类型
                    fsRowOfInv.set("fundsourcetype", fsRowOfFund.get("sourcetype"));
                    // 签订资金来源分录->同资金来源分录投资方式字段->投资方式
                    fsRowOfInv.set("formofinvest", fsRowOfFund.get("formofinvest"));
                    // 签订资金来源分录->同资金来源分录拟投资金额字段->投资金额
                    fsRowOfInv.set("entryamt", fsRowOfFund.get("amount"));
                    // 签订资金来源分录->同资金来源分录投资币种字段->投资币种
                    fsRowOfInv.set("investcurrency", fsRowOfFund.get("investcurrency"));
                    // 签订资金来源分录->同资金来源分录比例字段->比例
                    fsRowOfInv.set("scale", fsRowOfFund.get("scale"));
                    // 签订资金来源分录->同资金来源分录备注字段->备注
                    fsRowOfInv.set("comment", fsRowOfFund.get("note"));
                    // 设置随项目携带的新增分录标识为true
                    fsRowOfInv.set("isadd", true);
                }
                getView().updateView("investentry");
                // 设置汇总字段
                setTotalAmout("entryamt", "subinvestamt");
                setTotalAmout("currententryamt", "subcurinvestamt");
            }
        }
        // The panel is shown and the header is locked only when rows exist, so an empty selection
        // changes nothing.
        if (getModel().getEntryRowCount("projectentry") > 0) {
            this.getView().setVisible(Boolean.TRUE, "investpanel");
            this.setHeadFieldLocked(true);
        }

    }

    /**
     * Adds one project row per selected claim record, with the given claim type. Each record is
     * loaded with the project entry's own dynamic type, so its fields match. The new row takes the
     * record's id as preentryid and keeps its sourceentryid. Attachments are copied into one new
     * attachment row. Investment details come from the year's valid fund source bill when one
     * exists, and otherwise from the record's own detail rows. The panel totals are recomputed
     * after each row.
     */
    private void addInvestEntry(ListSelectedRowCollection col, String type) {
        for (ListSelectedRow row : col) {
            Object projectEntryKey = row.getPrimaryKeyValue();
            DynamicObjectType projectEntryDT = this.getModel().getDataEntity()
                    .getDynamicObjectCollection("projectentry").getDynamicObjectType();
            DynamicObject projectEntryRow =
                    BusinessDataServiceHelper.loadSingle(projectEntryKey, projectEntryDT);
            int index = this.getModel().createNewEntryRow("projectentry");
            DynamicObject project = projectEntryRow.getDynamicObject("project");
            String preEntryId = projectEntryRow.getString("id");
            String sourceEntryId = projectEntryRow.getString("sourceentryid");
            getModel().setValue("preentryid", preEntryId, index);
            getModel().setValue("sourceentryid", sourceEntryId, index);
            // The project is set by its id string, and name and number are copied as text.
            getModel().setValue("project", project.getString("id"), index);
            getModel().setValue("projectname", project.getString("name"), index);
            getModel().setValue("projectnum", project.getString("number"), index);
            getModel().setValue("claimtype", type, index);
            // The model cache is refreshed before the new row is selected and cached as current.
            this.getModel().updateCache();
            this.getPageCache().put("curModelRow", String.valueOf(index));
            // 选中新增行
            CardEntry projectEntryCtl = (CardEntry) this.getControl("projectentry");
            projectEntryCtl.selectRows(index);

            // 携带附件
            DynamicObjectCollection oldAttchEntry =
                    projectEntryRow.getDynamicObjectCollection("attchentry");
            DynamicObjectCollection curAttchEntry = getModel().getEntryEntity("attchentry");
            DynamicObject curAttchEntryObj =
                    new DynamicObject(curAttchEntry.getDynamicObjectType());
            curAttchEntryObj.set("attchtext", "text");
            DynamicObjectCollection curAttchCol =
                    curAttchEntryObj.getDynamicObjectCollection("subattachment");

            // Attachments from the source record are copied with new primary keys and the same
            // file references, all into one attachment row.
            for (DynamicObject attchRow : oldAttchEntry) {
                DynamicObjectCollection oldAttachCol =
                        attchRow.getDynamicObjectCollection("subattachment");
                for (DynamicObject oldAttch : oldAttachCol) {
                    DynamicObject curAttch = new DynamicObject(oldAttch.getDynamicObjectType());
                    long curAttchId = ORM.create().genLongId(oldAttch.getDynamicObjectType());
                    curAttch.set("fpkid", curAttchId);
                    curAttch.set("fbasedataid", oldAttch.getDynamicObject("fbasedataid"));
                    curAttchCol.add(curAttch);
                }
            }
            curAttchEntry.add(curAttchEntryObj);
            getView().updateView("attchentry");

            // 获取年份，当投资周期为月度，取计划投资期间的年份
            DynamicObject projectEntryObj = getModel().getEntryRowEntity("projectentry", index);
            DynamicObjectCollection investEntryCol =
                    projectEntryObj.getDynamicObjectCollection("investentry");
            DynamicObjectCollection investEntryOfLoad =
                    projectEntryRow.getDynamicObjectCollection("investentry");
            // The record's period is a year or a year-month text, depending on its own cycle.
            String period = projectEntryRow.getString("entryinvestperiod");
            String cycle = projectEntryRow.getString("entryinvestcycle");

            // For a monthly record, only the part before the first "-" is kept, so a "YYYY-MM"
            // period gives "YYYY", the year gainLastVersionSourceData parses.
            if (cycle.equals("monthplan")) {
                period = period.split("-")[0];
            }

            DynamicObject source = gainLastVersionSourceData(
                    Long.parseLong(project.getPkValue().toString()), period);
            if (source != null) {
                DynamicObjectCollection fundEntry =
                        source.getDynamicObjectCollection("fundentry");
                // Only this branch clears the detail rows; the fallback below appends to the new
                // row's details without clearing them.
                investEntryCol.clear();
                if (fundEntry != null && fundEntry.size() > 0) {
                    for (DynamicObject entry : fundEntry) {
                        DynamicObject investEntryObj = investEntryCol.addNew();
                        investEntryObj.set("fundsourcetype", entry.get("sourcetype"));
                        // Rows built from the fund source bill carry no current-period amount; the
                        // fallback below copies currententryamt from the earlier record.
                        investEntryObj.set("entryamt", entry.getBigDecimal("amount"));
                        investEntryObj.set("isadd", true);
                        investEntryObj.set("formofinvest", entry.get("formofinvest"));
                        investEntryObj.set("investcurrency", entry.get("investcurrency"));
                        investEntryObj.set("scale", entry.get("scale"));
                        investEntryObj.set("comment", entry.get("note"));
                    }
                }
                getView().updateView("investentry");
            } else {
                // Without a fund source bill for that year, the earlier record's own detail rows
                // are copied, keeping both its planned and current amounts.
                if (investEntryOfLoad != null && investEntryOfLoad.size() > 0) {
                    // 遍历原申报记录的投资详情分录,构建投资详情分录
                    for (DynamicObject investRowOfLoad : investEntryOfLoad) {
                        DynamicObject investEntryObj = investEntryCol.addNew();
                        // 资金来源分录->资金来源类型字段->资金来源类型
                        investEntryObj.set("fundsourcetype", investRowOfLoad.get("fundsourcetype"));
                        // 资金来源分录->资金来源分录拟投资金额字段->投资金额
                        investEntryObj.set("entryamt",
                                investRowOfLoad.getBigDecimal("entryamt"));
                        // 资金来源分录  该分录实际投入(元)字段 currententryamt（当前投资额）
                        investEntryObj.set("currententryamt",
                                investRowOfLoad.getBigDecimal("currententryamt"));
                        // 设置随项目携带的新增标识为true
                        investEntryObj.set("isadd", true);
                        // 资金来源分录  投资方式字段 formofinvest
                        investEntryObj.set("formofinvest", investRowOfLoad.get("formofinvest"));
                        // 资金来源分录 投资币种字段 investcurrency
                        investEntryObj.set("investcurrency",
                                investRowOfLoad.get("investcurrency"));
                        // 资金来源分录  比例字段 scale
                        investEntryObj.set("scale", investRowOfLoad.get("scale"));
                    }
                    getView().updateView("investentry");
                }
            }
            // Totals are recomputed per added row, while that row is still the selected one.
            setTotalAmout("entryamt", "subinvestamt");
            setTotalAmout("currententryamt", "subcurinvestamt");

        }
        if (getModel().getEntryRowCount("projectentry") > 0) {
            this.getView().setVisible(Boolean.TRUE, "investpanel");
            this.setHeadFieldLocked(true);
        }
        // Ensures that at least one attachment row exists after all rows are added.
        int rowCount = this.getModel().getEntryRowCount("attchentry");
        if (rowCount == 0) {
            this.getModel().createNewEntryRow("attchentry");
        }
    }

    /**
     * Looks up a valid fund source bill for a project whose year field falls in the given year. It
     * queries only the id first, then loads the full bill by primary key so its fund rows are
     * available. Returns null when none matches. The year text must parse as an integer.
     */
    private DynamicObject gainLastVersionSourceData(Long projectId, String year) {
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("YEAR(year)", "=", Integer.parseInt(year));
        qFilter.and("isvalid", "=", Boolean.TRUE);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", "id",
                new QFilter[] {qFilter});
        if (bill != null) {
            return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmas_projfundsource");
        }
        return null;
    }

    /**
     * The cycle and both period fields are locked while project rows exist, because the rows'
     * picker filters and stamped period text depend on them; they are unlocked when the entry is
     * empty.
     */
    private void setHeadFieldLocked(boolean isLocked) {
        if (isLocked) {
            //锁定投资周期
            getView().setEnable(Boolean.FALSE, "investcycle");
            //锁定计划投资期间
            getView().setEnable(Boolean.FALSE, "yearperiod");
            getView().setEnable(Boolean.FALSE, "monthperiod");
        } else {
            getView().setEnable(Boolean.TRUE, "investcycle");
            getView().setEnable(Boolean.TRUE, "yearperiod");
            getView().setEnable(Boolean.TRUE, "monthperiod");
        }
    }

    /**
     * Opens the project kanban in a new main tab for the clicked row's project. The project's
     * approval record id goes in as the proAppId custom parameter when an approval record exists;
     * otherwise the kanban opens without it.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject item = getModel().getEntryRowEntity("projectentry", hyperLinkClickEvent.getRowIndex());
        DynamicObject proObj = item.getDynamicObject("project");
        Object proPk = proObj.getPkValue();
        QFilter proFilter = new QFilter("pro", QCP.equals, proPk);
        DynamicObject approveObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id",
                new QFilter[] {proFilter});
        Map<Object, Object> custormMap = new HashMap<>();
        if (null != approveObj) {
            custormMap.put("proAppId", approveObj.getPkValue());
        }
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmba_projectkanban");
        map.put("customParams", custormMap);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
