/*
 * Form plugin for a project proposal bill. It registers F7, quick-add and hyperlink listeners and
 * keeps a per-year grid (pmsgentry) whose row 0 is overwritten from header year and amount fields
 * on save and submit. Adjust, re-import and year-link clicks open a modal pmim_projectproposal_f7
 * form, and its close callback 'pmsgentry' reloads that grid from the database. The cancel
 * operation can open pmim_ppcancelpage, whose callback 'cancel' copies the cancellation fields
 * back into the form. Row deletion spans two events: beforeDoOperation validates the rows and
 * caches their primary keys, and afterDoOperation deletes those rows and rebuilds the derived
 * data. Project kind changes rebuild the index grid from the kind's control setting, and fund
 * source changes recompute totals and shares through getExchangeRate.
 */
package kd.pmgt.pmim.formplugin.buget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProjectKindHelper;
import kd.pmgt.pmbs.business.helper.SerializeHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.AddPmsgEntryTypeEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmim.business.helper.ProjectProposalHelper;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

/**
 * 项目建议书单据表单插件
 */
public class ProjectProposalBillPlugin extends AbstractPmimBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener, BeforeQuickAddNewListener {

    /**
     * Page cache key for the serialized list of primary keys of the year rows that
     * checkDeleteEntryRow approved. afterDeleteEntryRow reads it back in the same delete
     * operation.
     */
    public static final String SELECT_ROWS_PK = "selectRowsPk";
    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation. fundsourcedeleteentry has
     * no check before it runs, but afterwards it triggers recomputation of the fund source
     * figures.
     */
    public static final String CTRL_ADJUST = "adjust";
    public static final String CTRL_IMPORTPROJECTMSG = "importprojectmsg";
    public static final String CTRL_DELETEENTRY = "deleteentry";
    public static final String CTRL_CANCEL = "cancel";
    public static final String CTRL_UNCANCEL = "uncancel";
    public static final String CTRL_DEILTEFUNENTRY = "fundsourcedeleteentry";

    /**
     * Both child forms opened by this plugin take this app id, so they open under the same
     * application as the bill form.
     */
    public String getAppId(){
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void registerListener(EventObject e) {
        // Each control gets listeners only if the layout has it, so a layout without one of these
        // fields still loads. projectkind gets both F7 filtering and quick-add handling.
        // projectower, reportorg and indexname get only F7 handling.
        super.registerListener(e);
        BasedataEdit projectKind = this.getView().getControl("projectkind");
        if(projectKind != null){
            projectKind.addBeforeF7SelectListener(this);
            projectKind.addBeforeQuickAddNewListener(this);
        }
        // The grid listens for hyperlink clicks, but hyperLinkClick acts only on the year column.
        EntryGrid pmsgEntry = this.getView().getControl("pmsgentry");
        if(pmsgEntry != null){
            pmsgEntry.addHyperClickListener(this);
        }
        BasedataEdit proLeader = this.getControl("projectower");
        if(proLeader != null){
            proLeader.addBeforeF7SelectListener(this);
        }
        BasedataEdit reportOrg = this.getControl("reportorg");
        if(reportOrg != null){
            reportOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit indexNameEdit = this.getControl("indexname");
        if(indexNameEdit != null){
            indexNameEdit.addBeforeF7SelectListener(this);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new bill takes its currency from the org that is preset on it. propertyChanged repeats
        // this each time org is changed afterwards. With no org, the currency is left as the form
        // default.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if(null != org){
            getModel().setValue("currency", CurrencyHelper.getCurrency((Long) org.getPkValue()));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only the presence of the isView custom parameter is tested, so any value passed for it,
        // false included, sets isView to true.
        if(null != formShowParameter.getCustomParam("isView")){
            getModel().setValue("isView",true);
        }
        // On every load, report org becomes mandatory exactly when the bill's report budget flag
        // is set.
        BasedataEdit reportOrg = this.getControl("reportorg");
        Boolean reportBudget = (Boolean)getModel().getValue("reportbudget");
        reportOrg.setMustInput(reportBudget);
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        // A quick-add from the project kind field opens the new-kind form as a modal dialog and
        // passes quickAddNew=true, so that form receives a marker of how it was opened.
        String key = ((Control) event.getSource()).getKey();
        FormShowParameter formShowParameter = event.getShowParameter();
        switch(key){
        case "projectkind":
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            formShowParameter.setCustomParam("quickAddNew", Boolean.TRUE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Validations are dispatched by operation key. A helper that calls args.setCancel(true)
        // stops the operation before it runs, which also skips its afterDoOperation branch.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
        case CTRL_IMPORTPROJECTMSG :
            // 重新引入
            beforeReSubmit(args);
            break;
        case CTRL_DELETEENTRY :
            // 删除分录
            checkDeleteEntryRow(args);
            break;
        case CTRL_ADJUST :
            beforeAdjust(args);
            break;
        case "save":
        case "submit":
            // Save and submit do not cancel here; they only prepare row 0 of the year grid before
            // the operation runs.
            beforeSaveAndSubmit(operateKey);
            break;
        default:
            break;
        }

    }


    /**
     * Guarantees that the year grid has a row 0 and copies into it the header year, report flag,
     * report org and five amount fields, so the first row mirrors the header when the bill is
     * stored. Row 0 is reset to version 1 every time. On submit of a bill that is not reported for
     * budget, row 0 is also marked as quoted. On save, or on submit of a reported bill, the quote
     * flag keeps its current value.
     */
    private void beforeSaveAndSubmit(String operateKey) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("pmsgentry");
        // Without this row, the setValue calls on row index 0 below would have no row to write to.
        if (entries.size() == 0) {
            this.getModel().createNewEntryRow("pmsgentry");
        }

        this.getModel().setValue("pmsgentry_year", this.getModel().getValue("year"), 0);
        if(!(Boolean)this.getModel().getValue("reportbudget") && "submit".equals(operateKey)){
            this.getModel().setValue("pmsgentry_isquote", true,0);
        }
        this.getModel().setValue("pmsg_reportbudget", this.getModel().getValue("reportbudget"),0);
        this.getModel().setValue("pmsg_reportorg", this.getModel().getValue("reportorg"),0);
        this.getModel().setValue("pmsgentry_yearfiamt", this.getModel().getValue("yearfiamt"),0);
        this.getModel().setValue("pmsgentry_yearbugamt", this.getModel().getValue("yearbugamt"),0);
        this.getModel().setValue("pmsgentry_arrearsamt", this.getModel().getValue("arrearsamt"),0);
        this.getModel().setValue("pmsgentry_lastyearbugamt", this.getModel().getValue("lastyearbugamt"),0);
        this.getModel().setValue("pmsgentry_lastyearfiamt", this.getModel().getValue("lastyearfiamt"),0);
        // Version 1 identifies the original year row, while higher versions come from adjustments
        // (see pmsgEntryYearHyperLink and checkDeleteEntryRow).
        this.getModel().setValue("version", BigDecimal.ONE,0);
    }

    /**
     * Adjustment accepts exactly one selected year row. After the helper's general check passes,
     * that row must be the latest version of its year. A row reported for budget must also be
     * quoted and have a non-empty apply result. Only then does the F7 form open in ADJUST mode as
     * a new record. Each failed check shows its own tip and cancels the operation.
     */
    private void beforeAdjust(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl("pmsgentry");
        int[] selectRows = entryGrid.getSelectRows();
        // No selection and a multi-row selection are refused separately, each with its own
        // message, and neither reaches the helper check.
        if(selectRows.length <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要调整的年度信息。", "ProjectProposalBillPlugin_7", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if(selectRows.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("一次只能调整一行年度信息。", "ProjectProposalBillPlugin_8", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The helper receives the view, the bill and args. A false result simply ends this method
        // without a tip of its own and without opening the F7 form.
        if(!ProjectProposalHelper.checkCanDoOperation(this.getView(), this.getModel().getDataEntity(), args, AddPmsgEntryTypeEnum.ADJUST.getValue())){
            return;
        }

        DynamicObjectCollection pmsgEntries = this.getModel().getEntryEntity("pmsgentry");
        DynamicObject selected = pmsgEntries.get(selectRows[0]);
        // Years are read in the server's default time zone. The selected row must have the highest
        // version of its year. Another row of the same year with a higher version blocks the
        // adjustment, so only the latest version can be adjusted.
        int selectedYear = selected.getDate("pmsgentry_year").toInstant().atZone( ZoneId.systemDefault() ).toLocalDate().getYear();
        BigDecimal selectedVersion = selected.getBigDecimal("version");
        // Example: with rows 2023 v1, 2023 v2 and 2024 v1, selecting 2023 v1 is refused because
        // 2023 v2 shares its year with a higher version, while 2023 v2 or 2024 v1 passes this
        // loop.
        for (int i = 0; i < pmsgEntries.size(); i ++ ){
            if(i != selectRows[0]){
                int entryYear = pmsgEntries.get(i).getDate("pmsgentry_year").toInstant().atZone( ZoneId.systemDefault() ).toLocalDate().getYear();
                BigDecimal entryVersion = pmsgEntries.get(i).getBigDecimal("version");
                if(selectedYear == entryYear && entryVersion.compareTo(selectedVersion) > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("该年度预算已调整，请选择最新版调整。", "ProjectProposalBillPlugin_29", "pmgt-pmim-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // A row whose report flag is off skips both status checks below and can be adjusted
        // whatever its quote flag or apply result.
        boolean reportBudget = selected.getBoolean("pmsg_reportbudget");
        boolean isQuote = selected.getBoolean("pmsgentry_isquote");
        //未申报
        if(reportBudget && !isQuote){
            this.getView().showTipNotification(ResManager.loadKDString("该年度预算未申报，无法调整。", "ProjectProposalBillPlugin_30", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //申报中
        String budgetApplyResult = selected.getString("budgetapplyresult");
        // A reported, quoted row whose apply result is null or empty counts as still being in
        // reporting. Once any result text is present, the adjustment goes ahead.
        if(reportBudget && isQuote && (budgetApplyResult == null || budgetApplyResult.isEmpty())){
            this.getView().showTipNotification(ResManager.loadKDString("该年度预算正在申报中，无法调整。", "ProjectProposalBillPlugin_31", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // With modify false, the F7 form opens in add-new status instead of loading the selected
        // row's record, and the selected index is still passed as selectRow.
        showProjectProposalF7(selectRows[0], AddPmsgEntryTypeEnum.ADJUST.getValue(), false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Follow-up work by operation key, after the operation has run. Branches that reload or
        // sync data check the operation result first, except delete entry, save and fund source
        // delete.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
        // 删除分录
        case CTRL_DELETEENTRY :
        	// Deletes the rows whose keys checkDeleteEntryRow cached. This point is reached only
        	// when that check did not cancel the operation.
        	afterDeleteEntryRow();
            break;
        case CTRL_CANCEL :
            OperationResult operationResult = args.getOperationResult();
            Boolean isSuccess = operationResult.isSuccess();
            // A successful cancel does not change status here. cancelProjectProposal decides
            // whether to open the cancellation dialog, and that dialog's close callback brings the
            // new status into the form.
            if(isSuccess){
                cancelProjectProposal();
            }
            break;
        case CTRL_UNCANCEL :
            // The status is restored only after the uncancel operation itself succeeded.
            if(args.getOperationResult().isSuccess()){
                unCancelProjectProposal();
            }
            break;
        case "unsubmit" :
        case "audit" :
        case "unaudit" :
            OperationResult statusChangeResult = args.getOperationResult();
            Boolean isStatusChanged = statusChangeResult.isSuccess();
            // After a successful status change, the helper updates the bill and its F7 data for
            // this operation key. Both grids are then redrawn and a refresh reloads the form.
            if(isStatusChanged){
                ProjectProposalHelper.updateCurBillAndDataF7(this.getModel().getDataEntity(true), operateKey);
                this.getView().updateView("pmsgentry");
                this.getView().updateView("indexentity");
                this.getView().invokeOperation("refresh");
            }
            break;
        case "submit":
            // Submit only redraws the index grid here. The row 0 values were already written in
            // beforeSaveAndSubmit.
            this.getView().updateView("indexentity");
            break;
        case "save":
            // Sync runs only when a bill with this id exists in the database after saving. It
            // works on a fresh load of the stored bill rather than on the in-form entity, so it
            // sees what was actually persisted.
            QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getPkValue());
            boolean isExists = QueryServiceHelper.exists("pmim_projectproposal", new QFilter[]{idFilter});
            if(isExists){
                // 保存后同步数据F7基础资料
                DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "pmim_projectproposal");
                ProjectProposalHelper.syncProjectProposalF7(projectProposal);
            }
            break;
        case CTRL_DEILTEFUNENTRY:
            // After fund source rows are removed, the shares and the year budget are recomputed
            // from the rows that remain. If no rows remain, both projcetbugamt and yearbugamt
            // become null.
            autoCalculationScale();
            sumToYearBugamt();
            break;
        default:
            break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // These action ids are the ones given to CloseCallBack in showProjectProposalF7
        // ('pmsgentry') and showCancelForm ('cancel'). Any other id is ignored here.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "pmsgentry":
                reFlashProjectMsgData();
                break;
            case "cancel":
                reFlashProjectProjectProposalData();
                break;
        default:
            break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // A bill number that already exists cancels the import of that record with a message that
        // names the number. A record without a number is not checked.
        Object billNo = sourceData.get("billno");
        // The bill number is compared as a string against stored bills. When billno is null, the
        // && short-circuits and no query runs.
        boolean isExists = billNo != null && QueryServiceHelper.exists("pmim_projectproposal", new QFilter[]{new QFilter("billno", "=", billNo.toString())});
        if(isExists){
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("项目建议书%s已存在。", "ProjectProposalBillPlugin_32", "pmgt-pmim-formplugin", new Object[0]), billNo));

        }
    }

    /**
     * Opens the cancel dialog only for a bill that is in normal business status and audited. In
     * addition, none of its reported year rows may be referenced or quoted, and the bill must have
     * no downstream target bills. Each failing condition returns silently with no tip, so a
     * successful cancel operation can end without the dialog appearing.
     */
    protected void cancelProjectProposal(){
        DynamicObject model = this.getModel().getDataEntity();
        if(!BizStatusEnum.NORMAL.getValue().equals(model.getString("bizstatus")) || !StatusEnum.CHECKED.getValue().equals(model.getString("billstatus"))){
            return;
        }

        DynamicObjectCollection pmsgEntry = model.getDynamicObjectCollection("pmsgentry");
        // A row that is not reported for budget never blocks cancellation, even when it is
        // referenced or its quote flag is set. The reference check still runs for every row.
        for(DynamicObject pmsgRow : pmsgEntry){
            boolean isRefenced = ProjectProposalHelper.checkProjectProposalF7IsRefenced(pmsgRow.getPkValue());
            boolean isReport = pmsgRow.getBoolean("pmsg_reportbudget");
            if(isReport && (isRefenced || pmsgRow.getBoolean("pmsgentry_isquote"))){
                return;
            }
        }

        // Downstream bills are looked up by this entity's name and the bill id. A null or empty
        // result lets the dialog open, and any target bill stops it.
        String sourceEntityNumber = model.getDataEntityType().getName();
        Long[] billIds = new Long[]{model.getLong("id")};
        Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(sourceEntityNumber, billIds);
        if(null != targetBillIds && !targetBillIds.isEmpty()){
            return;
        }
        showCancelForm();
    }

    /**
     * Sets business status back to normal and writes the in-form entity directly with
     * SaveServiceHelper.update rather than through a save operation. The whole view is then
     * redrawn.
     */
    private void unCancelProjectProposal() {
        this.getModel().setValue("bizstatus", BizStatusEnum.NORMAL.getValue());
        DynamicObject projectProposal = this.getModel().getDataEntity();
        SaveServiceHelper.update(projectProposal);
        this.getView().updateView();
    }


    /**
     * Validates every selected year row and caches their primary keys for afterDoOperation. The
     * whole operation is cancelled at the first row that fails, so later rows are not checked.
     * Refusal reasons are: no header year, a reported and quoted row, a referenced row, a row
     * without a year, the first row (header year at version 1), or a row with a newer version of
     * its year.
     */
    private void checkDeleteEntryRow(BeforeDoOperationEventArgs args){
        DynamicObject projectProposal = this.getModel().getDataEntity(true);
        Date applyYear = projectProposal.getDate("year");
        // As in beforeAdjust, dates become calendar years in the server's default time zone, and
        // only the year part is compared.
        LocalDate year = null == applyYear ? null : applyYear.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
        if(year == null){
            this.getView().showTipNotification(ResManager.loadKDString("首行数据不可删除。", "ProjectProposalBillPlugin_25", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("pmsgentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = projectProposal.getDynamicObjectCollection("pmsgentry");
        List<Object> selectRowsPk = new ArrayList<>(selectRows.length);
        for (int index : selectRows){
            DynamicObject select = entries.get(index);
            if(!checkIsQuote(select)){
                args.setCancel(true);
                return;
            }
            Date entryApplyYear = select.getDate("pmsgentry_year");
            LocalDate entrySelectedYear = null == entryApplyYear ? null : entryApplyYear.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
            BigDecimal version = select.getBigDecimal("version");
            // Example: with header year 2023, a selected 2023 row at version 1 is taken as the
            // first row and refused. A 2023 row at version 2 or a 2024 row at version 1 goes on to
            // the version check.
            if(entrySelectedYear == null || (entrySelectedYear.getYear() == year.getYear() && version.compareTo(BigDecimal.ONE) == 0)){
                this.getView().showTipNotification(ResManager.loadKDString("首行数据不可删除。", "ProjectProposalBillPlugin_25", "pmgt-pmim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Every other row is scanned, selected ones included. Rows without a year are skipped,
            // and a higher version for the same year refuses deletion, so only the latest version
            // of a year can be deleted.
            for(int i = 0; i < entries.size(); i ++) {
                LocalDate entryYear = entries.get(i).getDate("pmsgentry_year") == null ? null : entries.get(i).getDate("pmsgentry_year").toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
                if(i != index && entryYear != null && entrySelectedYear.getYear() == entryYear.getYear()){
                    if(select.getBigDecimal("version").compareTo(entries.get(i).getBigDecimal("version")) < 0){
                        this.getView().showTipNotification(ResManager.loadKDString("年度项目信息不是最新版本，无法删除。", "ProjectProposalBillPlugin_33", "pmgt-pmim-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            selectRowsPk.add(select.getPkValue());
        }

        // The helper check runs only after all per-row checks pass. When it returns false, no keys
        // are cached.
        if(!ProjectProposalHelper.checkCanDoOperation(this.getView(), this.getModel().getDataEntity(), args, CTRL_DELETEENTRY)){
            return;
        }

        // Keys are cached only after every check has passed. A cancelled attempt therefore never
        // writes this entry, and afterDeleteEntryRow only runs when the operation was not
        // cancelled.
        getPageCache().put(SELECT_ROWS_PK, SerializeHelper.serialize(selectRowsPk));
    }

    /**
     * Returns false with a tip when the row is both reported and quoted, or when its primary key
     * is found in either of two tables queried directly on the cr route. Otherwise it returns
     * true. A reported but unquoted row, or a quoted but unreported one, goes on to the reference
     * queries.
     */
    private boolean checkIsQuote(DynamicObject select) {
        Boolean isQuote = select.getBoolean("pmsgentry_isquote");
        boolean isReport = select.getBoolean("pmsg_reportbudget");
        if(isReport && isQuote){
            this.getView().showTipNotification(ResManager.loadKDString("当前年度项目信息已申报，无法删除。", "ProjectProposalBillPlugin_34", "pmgt-pmim-formplugin", new Object[0]));
            return false;
        }

        String algoKey = "ProjectProposalBillPlugin.checkIsQuote";
        String invEntrySelect = "SELECT fid FROM t_pmim_inventry where fprojectproposalid = ?";
        // Each query only tests whether any row exists. Because || short-circuits, the second
        // dataset is not iterated when the first already has a row, but both datasets are closed.
        DataSet invEntryDataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), invEntrySelect, new Object[]{Long.parseLong(select.getPkValue().toString())});

        String auInvestPlanEntrySelect = "SELECT fid FROM t_pmim_auinvestplanentry where finvestlistid = ?";
        DataSet auInvestPlanEntryDataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), auInvestPlanEntrySelect, new Object[]{select.getPkValue().toString()});

        boolean isRefenced = invEntryDataSet.iterator().hasNext() || auInvestPlanEntryDataSet.iterator().hasNext();
        invEntryDataSet.close();
        auInvestPlanEntryDataSet.close();
        if(isRefenced){
            this.getView().showTipNotification(ResManager.loadKDString("当前年度项目信息已被引用，无法删除。", "ProjectProposalBillPlugin_35", "pmgt-pmim-formplugin", new Object[0]));
            return false;
        }
        return true;

    }

    /**
     * Deletes the cached rows by primary key straight from the entry's entity type, then reloads
     * the bill from the database. On that fresh copy it resyncs F7 data, renumbers the remaining
     * rows and recomputes the estimated total investment before refreshing the form. The in-form
     * entity is used only to get the entry type and the id.
     */
    protected void afterDeleteEntryRow(){
        DynamicObject projectProposal = this.getModel().getDataEntity(true);
        DynamicObjectCollection pMSGEntry = projectProposal.getDynamicObjectCollection("pmsgentry");
        // The list was cached by checkDeleteEntryRow in beforeDoOperation of this same delete
        // operation.
        List<Object> selectRowsPk = (List<Object>) SerializeHelper.unserialize(getPageCache().get(SELECT_ROWS_PK));
        DeleteServiceHelper.delete(pMSGEntry.getDynamicObjectType(), selectRowsPk.toArray(new Object[selectRowsPk.size()]));
        projectProposal = BusinessDataServiceHelper.loadSingle(projectProposal.getPkValue(), "pmim_projectproposal");
        ProjectProposalHelper.syncProjectProposalF7(projectProposal);
        pMSGEntry = projectProposal.getDynamicObjectCollection("pmsgentry");
        ProjectProposalHelper.reSetPMSGEntrySeq(pMSGEntry);
        // 更新预计总投资额
        ProjectProposalHelper.updateSumAppAmt(projectProposal);
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("分录数据已成功删除。", "ProjectProposalBillPlugin_36", "pmgt-pmim-formplugin", new Object[0]));
    }

    /**
     * Close callback of the F7 form. It replaces the in-form year grid with the rows just loaded
     * from the database, so rows added or edited by that form show up. It then recomputes the
     * total investment on the loaded bill and refreshes.
     */
    private void reFlashProjectMsgData(){
        IDataModel model = this.getModel();
        // The id is read from the model and cast to a primitive long to load the stored bill.
        long id = (long) model.getValue("id");
        DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(id, "pmim_projectproposal");
        DynamicObjectCollection pmsgEntries = projectProposal.getDynamicObjectCollection("pmsgentry");
        model.getDataEntity(true).set("pmsgentry",pmsgEntries);
        this.getView().updateView("pmsgentry");
        // 更新预计总投资额
        ProjectProposalHelper.updateSumAppAmt(projectProposal);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Close callback of the cancel dialog. It copies operator, operation date, cancel description
     * and business status from the stored bill into the form, then redraws. The success tip
     * appears only when the stored status is cancel, so closing the dialog without cancelling
     * shows no message.
     */
    private void reFlashProjectProjectProposalData(){
        IDataModel model = this.getModel();
        long id = (long) model.getValue("id");
        DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(id, "pmim_projectproposal");
        model.getDataEntity().set("operationer",projectProposal.get("operationer"));
        model.getDataEntity().set("operationdate",projectProposal.get("operationdate"));
        model.getDataEntity().set("canceldescription",projectProposal.get("canceldescription"));
        model.getDataEntity().set("bizstatus",projectProposal.get("bizstatus"));
        this.getView().updateView();
        if(projectProposal.getString("bizstatus").equals(BizStatusEnum.CANCEL.getValue())){
            this.getView().showSuccessNotification(ResManager.loadKDString("作废成功。", "ProjectProposalBillPlugin_28", "pmgt-pmim-formplugin", new Object[0]));
        }
    }

    /**
     * When the helper check passes, re-import opens the F7 form in RESUBMIT mode as a new record
     * with selectRow -1, so it is not tied to any existing year row.
     */
    private void beforeReSubmit(BeforeDoOperationEventArgs args) {
        if(!ProjectProposalHelper.checkCanDoOperation(this.getView(), this.getModel().getDataEntity(), args, AddPmsgEntryTypeEnum.RESUBMIT.getValue())){
            return;
        }
        showProjectProposalF7(-1, AddPmsgEntryTypeEnum.RESUBMIT.getValue(), false);
    }


    /**
     * Opens the year-information F7 form modally for this bill. With modify true, the row at
     * selectRow is loaded by its primary key; otherwise the form opens in add-new status. The bill
     * id, org id (as createorg), type, modify flag and currency id are passed as custom
     * parameters, and closing the form leads to reFlashProjectMsgData.
     */
    private void showProjectProposalF7(int selectRow, String type, boolean modify){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmim_projectproposal_f7");
        showParameter.setAppId(this.getAppId());
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);

        showParameter.setCustomParam("selectRow",selectRow);
        // Only ADJUST sets a caption. RESUBMIT keeps the form's default caption.
        if(AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)){
            showParameter.setCaption(ResManager.loadKDString("项目年度投资调整", "ProjectProposalBillPlugin_15", "pmgt-pmim-formplugin", new Object[0]));
        }
        if(modify){
            // modify is true only from pmsgEntryYearHyperLink, where selectRow is a clicked row.
            // Re-import passes -1 with modify false, so this branch never gets -1.
            showParameter.setPkId(this.getModel().getEntryRowEntity("pmsgentry", selectRow).getPkValue());
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        showParameter.setCustomParam("pmim_projectproposal", this.getModel().getValue("id").toString());
        showParameter.setCustomParam("type",type);
        showParameter.setCustomParam("modify", modify);
        IDataModel dataModel = this.getModel();
        DynamicObject proposal = dataModel.getDataEntity();
        DynamicObject org = proposal.getDynamicObject("org");
        showParameter.setCustomParam("createorg", org.getPkValue().toString());
        // Currency comes from the bill when set. Otherwise, for an accounting org only, it comes
        // from the org's base currency. A non-accounting org without a bill currency opens the
        // form with no currency parameter.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null) {
            showParameter.setCustomParam("currency", currency.getPkValue().toString());
        } else if (org.getBoolean("fisaccounting")) {
            // 根据核算组织带出本位币
            currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
            if (currency == null) {
                this.getView().showErrorNotification(ResManager.loadKDStringExt("当前组织未设置默认币种，请联系管理员在“基础服务云>基础资料>财务数据>核算组织本位币设置”中进行设置。",
                        "ProjectProposalBillPlugin_24", "pmgt-pmim-formplugin", new Object[0]));
                // For an accounting org without a base currency, an error is shown and the F7 form
                // is not opened.
                return;
            }
            showParameter.setCustomParam("currency", currency.getPkValue().toString());
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "pmsgentry"));
        this.getView().showForm(showParameter);

    }

    /**
     * Opens the cancellation page modally in edit status with the bill id. Its close callback
     * 'cancel' leads to reFlashProjectProjectProposalData.
     */
    private void showCancelForm(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId(this.getAppId());
        showParameter.setFormId("pmim_ppcancelpage");
        showParameter.setStatus(OperationStatus.EDIT);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        showParameter.setCustomParam("pmim_projectproposal",model.getValue("id"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancel"));
        view.showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        QFilter qFilter = null;

        switch (key) {
        case "projectower":
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Project owner list uses F7 style 3. When the current user has org ranges, it shows
            // only people whose entry department is in them. An empty range list leaves the list
            // unfiltered.
            param.setF7Style(3);
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
            if(userOrgRanges.size() > 0){
                qFilterList.add(new QFilter("entryentity.dpt.id", "in",userOrgRanges));
            }
            break;
        case "projectkind":
            // 排除非叶子节点及管控设置未启用的项目类型
            DynamicObject[] projectKinds = BusinessDataServiceHelper.load("bd_projectkind", "id", new QFilter[] {new QFilter("isleaf", "=", "0")});
            List<Object> projectIdList = new ArrayList<>(10);
            for (DynamicObject projectKind : projectKinds) {
                projectIdList.add(projectKind.getPkValue());
            }
            DynamicObject[] projectKindSettingArray =
                BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "projectkind", new QFilter[] {new QFilter("enable", "=", EnableEnum.DISABLE.getValue())});
            if (projectKindSettingArray != null && projectKindSettingArray.length > 0) {
                projectIdList.addAll(Arrays.stream(projectKindSettingArray).map(it -> it.getDynamicObject("projectkind").getPkValue()).collect(Collectors.toSet()));
            }
            qFilter = new QFilter("id", "not in", projectIdList.toArray());
            beforeF7SelectEvent.addCustomQFilter(qFilter);
            // 可维护的项目类型
            QFilter projectKindFilter = ProjectKindHelper.projectKindIdFilter();
            beforeF7SelectEvent.addCustomQFilter(projectKindFilter);

            // The kind tree without its root is serialized to JSON and handed to the F7 form as
            // treeNodes.
            List<TreeNode> treeNodes = ProjectKindHelper.getProjectKindTreeNodeWithoutRoot(this.getView());
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("treeNodes", SerializationUtils.toJsonString(treeNodes));
            break;
        case "indexname":
            // 指定指标名称显示
            int row = beforeF7SelectEvent.getRow();
            DynamicObject indexentity = this.getModel().getEntryRowEntity("indexentity", row);
            if(indexentity != null){
                DynamicObject indexname = indexentity.getDynamicObject("indexname");
                if(indexname == null){
                    break;
                }
                long indexId = Long.parseLong(indexname.getPkValue().toString());
                ListShowParameter indexParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                indexParam.setSelectedRow(indexId);
            }
            break;

        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // After import, a bill that has no year rows gets one built from the header. Each header
        // field that is not null is copied to the matching pmsgentry field, and null fields stay
        // unset on the new row. A bill imported with its own year rows is left unchanged. Unlike
        // beforeSaveAndSubmit, no version, report flag or report org is set here.
        IDataModel dataModel = this.getModel();
        DynamicObject proposal = dataModel.getDataEntity();
        DynamicObjectCollection pmsgEntry = proposal.getDynamicObjectCollection("pmsgentry");
        if(pmsgEntry.size() == 0){
            DynamicObject addNew = pmsgEntry.addNew();
            if (proposal.getDate("year") != null) {
                addNew.set("pmsgentry_year", proposal.getDate("year"));
            }
            if (proposal.getBigDecimal("yearbugamt") != null) {
                addNew.set("pmsgentry_yearbugamt", proposal.getBigDecimal("yearbugamt"));
            }
            if (proposal.getBigDecimal("yearfiamt") != null) {
                addNew.set("pmsgentry_yearfiamt", proposal.getBigDecimal("yearfiamt"));
            }
            if (proposal.getBigDecimal("arrearsamt") != null) {
                addNew.set("pmsgentry_arrearsamt", proposal.getBigDecimal("arrearsamt"));
            }
            if (proposal.getBigDecimal("lastyearbugamt") != null) {
                addNew.set("pmsgentry_lastyearbugamt", proposal.getBigDecimal("lastyearbugamt"));
            }
            if (proposal.getBigDecimal("lastyearfiamt") != null) {
                addNew.set("pmsgentry_lastyearfiamt", proposal.getBigDecimal("lastyearfiamt"));
            }
            // Ownership structure and enterprise level are copied as strings and project status as
            // a referenced object. The remaining copied fields are decimals.
            if (proposal.getString("ownershipstructure") != null) {
                addNew.set("pmsgentry_ownershipstruct", proposal.getString("ownershipstructure"));
            }
            if (proposal.getBigDecimal("registeredcapital") != null) {
                addNew.set("pmsgentry_registeredcapit", proposal.getBigDecimal("registeredcapital"));
            }
            if (proposal.getBigDecimal("shareholding") != null) {
                addNew.set("pmsgentry_shareholding", proposal.getBigDecimal("shareholding"));
            }
            if (proposal.getString("enterpriselevel") != null) {
                addNew.set("pmsgentry_enterpriselevel", proposal.getString("enterpriselevel"));
            }

            if (proposal.getDynamicObject("projectstatus") != null) {
                addNew.set("pmsgentry_projectstatus", proposal.getDynamicObject("projectstatus"));
            }

            if (proposal.getBigDecimal("ohpartsamt") != null) {
                addNew.set("pmsgentry_ohpartsamt", proposal.getBigDecimal("ohpartsamt"));
            }
            if (proposal.getBigDecimal("ohmaterialamt") != null) {
                addNew.set("pmsgentry_ohmaterialamt", proposal.getBigDecimal("ohmaterialamt"));
            }
            if (proposal.getBigDecimal("ohprocessamt") != null) {
                addNew.set("pmsgentry_ohprocessamt", proposal.getBigDecimal("ohprocessamt"));
            }
            if (proposal.getBigDecimal("ohoutsourcamt") != null) {
                addNew.set("pmsgentry_ohoutsourcamt", proposal.getBigDecimal("ohoutsourcamt"));
            }
            if (proposal.getBigDecimal("ohoutpreccamt") != null) {
                addNew.set("pmsgentry_ohoutpreccamt", proposal.getBigDecimal("ohoutpreccamt"));
            }
            if (proposal.getBigDecimal("ohinprojectamt") != null) {
                addNew.set("pmsgentry_ohinprojectamt", proposal.getBigDecimal("ohinprojectamt"));
            }
            if (proposal.getBigDecimal("ohvehicleamt") != null) {
                addNew.set("pmsgentry_ohvehicleamt", proposal.getBigDecimal("ohvehicleamt"));
            }
            if (proposal.getString("ohaddress") != null) {
                addNew.set("pmsgentry_ohaddress", proposal.getString("ohaddress"));
            }
            if (proposal.getBigDecimal("equipweight") != null) {
                addNew.set("pmsgentry_equipweight", proposal.getBigDecimal("equipweight"));
            }
            if (proposal.getBigDecimal("ohperiod") != null) {
                addNew.set("pmsgentry_ohperiod", proposal.getBigDecimal("ohperiod"));
            }

        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the year column reacts. Clicks on any other hyperlink field are ignored.
        String name = event.getFieldName();
        int rowIndex = event.getRowIndex();
        switch (name) {
        case "pmsgentry_year" :
            pmsgEntryYearHyperLink(rowIndex);
            break;
        default:
            break;
        }
    }

    /**
     * A row version above 1 came from an adjustment and reopens in ADJUST mode; version 1 reopens
     * in RESUBMIT mode. Both load the clicked row for editing. Example: version 2 gives ADJUST,
     * version 1 gives RESUBMIT.
     */
    private void pmsgEntryYearHyperLink(int rowIndex) {
        BigDecimal version = (BigDecimal) this.getModel().getValue("version",rowIndex);
        if(version.compareTo(BigDecimal.ONE) > 0){
            showProjectProposalF7(rowIndex, AddPmsgEntryTypeEnum.ADJUST.getValue(),true);
        } else {
            showProjectProposalF7(rowIndex, AddPmsgEntryTypeEnum.RESUBMIT.getValue(),true);
        }
    }

    @Override
    public void propertyChanged
        (PropertyChangedArgs e) {
        // 新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 旧值
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Only the first entry of the change set is read. Its row index matters only for entry
        // fields such as indexname.
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
        case "org":
            // Clearing org leaves the current currency in place.
            if (null != newValue) {
                DynamicObject declareOrg = (DynamicObject)newValue;
                this.getModel().setValue("currency", CurrencyHelper.getCurrency((Long) declareOrg.getPkValue()));
            }
            break;
        case "projectkind": {
            // The index rows always reflect only the chosen kind, and stay empty if it is cleared.
            DynamicObject projectKind = (DynamicObject)newValue;
            if(projectKind != null){
                QFilter proKindFilter = new QFilter("projectkind", "=", projectKind.getPkValue());
                // The control setting of the chosen kind is loaded with a long field list, but
                // only proposalbilltype and indexentry are read in this branch.
                DynamicObject projectKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id,proapplybilltype,proposalctrlapplyamt,applyctrlapprovalamt,budgetauditctrldrawupamt,absolutectrl,projectbugamtctrl,proyearbudgetamtctrl,probudgetctrl,overallctrlyear,projectctrlbudget,investbudgeconamt,outbudgettpl,inbudgettpl,ismajortype,enable,budgetcontrolmode,projectcostcontrol,probilltype,proposalbilltype,entryentity.id,entryentity.fieldname,entryentity.showname,entryentity.fieldtype,entryentity.ismustinput,entryentity.fieldkey,entryentity.assistgroup,spventryentity.id,spventryentity.spvprojectstage,spventryentity.workitem,spventryentity.keyitem,spventryentity.sysbill,spventryentity.keypropconfigid,projectkind,projectstageentry.id,projectstageentry.projectstage,budgetstageentry.id,budgetstageentry.budgetstage,outtreeentryentity.id,outtreeentryentity.outbudgetitem,outtreeentryentity.outbudgetname,intreeentryentity.id,intreeentryentity.inbudgetitem,intreeentryentity.inbudgetname,attachtypeentry.id,attachtypeentry.attachtype,attachtypeentry.necessary,filetypeentry.id,filetypeentry.filetype,filetypeentry.mustrecord,filetypeentry.moreuploads,indexentry.indexname,indexentry.standardindex,indexentry.excellentindex", new QFilter[] {proKindFilter});
                if(projectKindControlSetting == null){
                    // Without a control setting, the kind is reverted to its old value between
                    // beginInit and endInit, so the revert does not re-enter this handler. The
                    // index grid is left as it was.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先对“%s”进行项目分类管控设置，再操作。", "ProjectProposalBillPlugin_37", "pmgt-pmim-formplugin", new Object[0]), projectKind.getLocaleString("name").getLocaleValue()));
                    this.getModel().beginInit();
                    this.getModel().setValue("projectkind", oldValue);
                    this.getModel().endInit();
                    this.getView().updateView("projectkind");
                    return;
                }
                // Existing index rows are removed before the kind's index rows are added, so rows
                // from a previous kind never remain.
                this.getModel().deleteEntryData("indexentity");
                // The bill type follows the kind only for a bill not yet stored; a saved bill
                // keeps its bill type. After the bill type change, projectkind is written again in
                // init mode and redrawn.
                if(!QueryServiceHelper.exists("pmim_projectproposal", this.getModel().getValue("id"))){
                    // 单据类型管控
                    DynamicObject proposalBillType = projectKindControlSetting.getDynamicObject("proposalbilltype");
                    this.getModel().setValue("billtype", proposalBillType);
                    this.getModel().beginInit();
                    this.getModel().setValue("projectkind", projectKind);
                    this.getModel().endInit();
                    this.getView().updateView("projectkind");
                }
                DynamicObjectCollection settingIndexEntries = projectKindControlSetting.getDynamicObjectCollection("indexentry");
                if(settingIndexEntries != null && settingIndexEntries.size() > 0){
                    for(DynamicObject settingIndexEntry : settingIndexEntries){
                        // Each new row is filled in init mode, so setting indexname here does not
                        // run the indexname duplicate check and setting lookup below.
                        int row = this.getModel().createNewEntryRow("indexentity");
                        this.getModel().beginInit();
                        this.getModel().setValue("indexname",settingIndexEntry.get("indexname"),row);
                        this.getModel().setValue("standardindex",settingIndexEntry.getBigDecimal("standardindex"),row);
                        this.getModel().setValue("excellentindex",settingIndexEntry.get("excellentindex"),row);
                        this.getModel().endInit();
                    }
                    this.getView().updateView("indexentity");
                }
            } else {
                // A cleared kind empties the index grid. For an unsaved bill it also clears the
                // bill type.
                this.getModel().deleteEntryData("indexentity");
                if(!QueryServiceHelper.exists("pmim_projectproposal", this.getModel().getValue("id"))){
                    this.getModel().setValue("billtype", null);
                }
            }
            break;
        }
        case "indexname":
            if(null != newValue){
                Object newPK = ((DynamicObject) newValue).getPkValue();
                DynamicObjectCollection indexEntries = this.getModel().getEntryEntity("indexentity");
                for (int index = 0; index < indexEntries.size(); index ++){
                    DynamicObject indexName = indexEntries.get(index).getDynamicObject("indexname");
                    // Each index name may appear only once in the grid. A duplicate is reverted to
                    // the row's previous value in init mode, so this handler does not fire again.
                    if( index != rowIndex && indexName != null && indexName.getPkValue().equals(newPK)){
                        this.getView().showTipNotification(ResManager.loadKDString("存在同名的考量指标，请重新输入。", "ProjectProposalBillPlugin_38", "pmgt-pmim-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("indexname", oldValue,rowIndex);
                        this.getModel().endInit();
                        this.getView().updateView("indexname", rowIndex);
                        return;
                    }
                }
                // 项目种类
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("projectkind");
                if(projectKind != null) {
                    QFilter proKindFilter = new QFilter("projectkind", "=", projectKind.getPkValue());
                    QFilter indexFilter = new QFilter("indexentry.indexname", "=", newPK);
                    DynamicObject projectKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id,proapplybilltype,proposalctrlapplyamt,applyctrlapprovalamt,budgetauditctrldrawupamt,absolutectrl,projectbugamtctrl,proyearbudgetamtctrl,probudgetctrl,overallctrlyear,projectctrlbudget,investbudgeconamt,outbudgettpl,inbudgettpl,ismajortype,enable,budgetcontrolmode,projectcostcontrol,probilltype,proposalbilltype,entryentity.id,entryentity.fieldname,entryentity.showname,entryentity.fieldtype,entryentity.ismustinput,entryentity.fieldkey,entryentity.assistgroup,spventryentity.id,spventryentity.spvprojectstage,spventryentity.workitem,spventryentity.keyitem,spventryentity.sysbill,spventryentity.keypropconfigid,projectkind,projectstageentry.id,projectstageentry.projectstage,budgetstageentry.id,budgetstageentry.budgetstage,outtreeentryentity.id,outtreeentryentity.outbudgetitem,outtreeentryentity.outbudgetname,intreeentryentity.id,intreeentryentity.inbudgetitem,intreeentryentity.inbudgetname,attachtypeentry.id,attachtypeentry.attachtype,attachtypeentry.necessary,filetypeentry.id,filetypeentry.filetype,filetypeentry.mustrecord,filetypeentry.moreuploads,indexentry.indexname,indexentry.standardindex,indexentry.excellentindex", new QFilter[] {proKindFilter, indexFilter});
                    if(projectKindControlSetting != null){
                        DynamicObjectCollection settingIndexEntries = projectKindControlSetting.getDynamicObjectCollection("indexentry");
                        for(DynamicObject settingIndexEntry : settingIndexEntries){
                            if(settingIndexEntry.getDynamicObject("indexname").getPkValue().equals(((DynamicObject) newValue).getPkValue())){
                                this.getModel().setValue("standardindex",settingIndexEntry.get("standardindex"),rowIndex);
                                this.getModel().setValue("excellentindex",settingIndexEntry.get("excellentindex"),rowIndex);
                                this.getModel().setValue("declarevalue",null,rowIndex);
                            }
                        }
                    } else {
                        this.getModel().setValue("standardindex",null,rowIndex);
                        this.getModel().setValue("excellentindex",null,rowIndex);
                        this.getModel().setValue("declarevalue",null,rowIndex);
                    }
                }
            } else {
                // Clearing the index name clears its standard, excellent and declared values.
                this.getModel().setValue("standardindex",null,rowIndex);
                this.getModel().setValue("excellentindex",null,rowIndex);
                this.getModel().setValue("declarevalue",null,rowIndex);
            }
            break;
        // An amount change recomputes only the total and shares, a current-year amount change only
        // the year budget, and a currency change both.
        case "sourceentry_amount":
            autoCalculationScale();
            break;
        case "currententryamt":
            // 所属年度预算值
            sumToYearBugamt();
            break;
        case "sourceentry_currency":
            // 币别
            autoCalculationScale();
            sumToYearBugamt();
            break;
        default:
            break;
        }
    }

    /**
     * Sums the fund source amounts, converted into the bill currency, into projcetbugamt. It then
     * sets each row's share as a percentage of that total, dividing to 10 decimal places with
     * HALF_UP before multiplying by 100. Example: amounts 300 and 100 at rate 1 give a total of
     * 400 and shares of 75 and 25. With no rows, the total becomes null and no shares change.
     */
    private void autoCalculationScale() {
        DynamicObject proposal = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = proposal.getDynamicObjectCollection("sourceentry");
        if(entries.size() > 0){
            BigDecimal sumEntryAmt = BigDecimal.ZERO;
            for (DynamicObject entry : entries){
                BigDecimal amount = entry.getBigDecimal("sourceentry_amount");
                DynamicObject currentCur = entry.getDynamicObject("sourceentry_currency");
                // getExchangeRate returns null when org, bill currency, rate table or row currency
                // is missing, and the amount is then added unconverted.
                BigDecimal exchangeRate = getExchangeRate(currentCur);
                if(exchangeRate != null){
                    amount = amount.multiply(exchangeRate);
                }
                sumEntryAmt = sumEntryAmt.add(amount);
            }
            this.getModel().setValue("projcetbugamt",sumEntryAmt);
            for (DynamicObject entry : entries) {
                BigDecimal entryAmt = entry.getBigDecimal("sourceentry_amount");
                DynamicObject currentCur = entry.getDynamicObject("sourceentry_currency");
                BigDecimal exchangeRate = getExchangeRate(currentCur);
                BigDecimal scale = BigDecimal.ZERO;
                // A zero or negative total gives every row a scale of 0, which avoids dividing by
                // zero. A row with no rate is taken unconverted, as in the total.
                if(sumEntryAmt.compareTo(BigDecimal.ZERO) > 0){
                    BigDecimal conv = exchangeRate == null ? entryAmt : entryAmt.multiply(exchangeRate);
                    scale = (conv.divide(sumEntryAmt,10, RoundingMode.HALF_UP)).multiply(new BigDecimal(100));
                    // Shares are set on the entity directly instead of through the model's
                    // setValue, and the updateView after the loop shows them.
                    entry.set("sourceentry_scale", scale);
                } else {
                    entry.set("sourceentry_scale", scale);
                }
            }
            this.getView().updateView("sourceentry");
        }else{
            this.getModel().setValue("projcetbugamt", null);
        }
    }

    /**
     * Sums each fund source row's current-year amount into yearbugamt, converting it as
     * autoCalculationScale does. With no rows, yearbugamt becomes null. Example: 200 at rate 1
     * plus 50 at rate 2 gives 300.
     */
    protected void sumToYearBugamt(){
        DynamicObject proposal = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = proposal.getDynamicObjectCollection("sourceentry");
        if(entries.size() > 0){
            BigDecimal sumEntryAmt = BigDecimal.ZERO;
            for (DynamicObject entry : entries){
                BigDecimal amount = entry.getBigDecimal("currententryamt");
                DynamicObject currentCur = entry.getDynamicObject("sourceentry_currency");
                BigDecimal exchangeRate = getExchangeRate(currentCur);
                if(exchangeRate != null){
                    amount = amount.multiply(exchangeRate);
                }
                sumEntryAmt = sumEntryAmt.add(amount);
            }
            this.getModel().setValue("yearbugamt",sumEntryAmt);
        } else {
            this.getModel().setValue("yearbugamt", null);
        }
    }


    /**
     * Returns the rate from the row currency into the bill currency, using the org's rate table
     * and the current date. Returns null when org, bill currency, rate table or row currency is
     * missing, in which case callers use the amount unconverted.
     */
    public BigDecimal getExchangeRate(DynamicObject currentCur) {

        DynamicObject billCurrency = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject exRateTable = null;
        if(org != null) {
            // The rate table is looked up per org on every call. With no org, no lookup happens
            // and the method returns null.
            exRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());
        }
        if(org != null && billCurrency != null && exRateTable != null && currentCur != null) {
            Long srcCurId = (Long) currentCur.getPkValue();
            Long exRateTableId = (Long) exRateTable.getPkValue();
            BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId, (Long) billCurrency.getPkValue(), exRateTableId, new Date());
            // A missing or zero rate from the helper becomes 1, so a row is never zeroed out by a
            // rate gap. Only missing inputs lead to a null result.
            if(exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0){
                exchangeRate = BigDecimal.ONE;
            }
            return exchangeRate;
        }

        return null;

    }
}
