/*
 * Drives the investment plan adjustment bill form, in which each investment row in the
 * "investentry" grid holds its own "budgetfundssource" rows. When the year changes, the rows are
 * reloaded through AunualinvesPlanHelper, and the bill's before-adjustment and after-adjustment
 * totals are recomputed from them. Edits to a row's fund sources roll up into that row's totals,
 * the own and external split, the percentages and the bill total, and updateControlMetadata then
 * recolours the cells and locks or unlocks the amount columns. The per-row calculations all act on
 * the first selected grid row, so the guards in beforeDoOperation and beforeFieldPostBack require
 * exactly one selection. The project-kind tree filters only what the grid shows; the model keeps
 * every row, and the focused node is kept in the page cache.
 */
package kd.pmgt.pmim.formplugin.buget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.AuthProjectKindHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmas.CapitalTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmim.business.helper.AunualinvesPlanHelper;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

/**
 * 投资计划调整单表单插件
 */
public class InvestPlanAdjustBillPlugin extends AbstractPmimBillPlugin implements TreeNodeClickListener, HyperLinkClickListener, TipsListener, TabSelectListener {

    /**
     * Page cache key for the id of the focused tree node. afterCreateNewData, afterLoadData and
     * treeNodeClick write it, and changeYear reads it to filter the reloaded rows by the same
     * node.
     */
    private static final String CURRENTTREENODE = "currentTreeNode";
    /**
     * Operation key of the effective operation, used as a switch label in afterDoOperation.
     */
    private static final String Effective = "effective";
    /**
     * Id of the tree's root node; checkIsShow2Panel treats it as "show every row".
     */
    private static final String ROOTNODEID = "001";
    public static final String TREE_PROJECTKIND = "projectkindtree";
    /**
     * Turns the previous year into a string and back, because the page cache stores strings;
     * propertyChanged writes the value and the No branch of confirmCallBack parses it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private static Log logger = LogFactory.getLog(InvestPlanAdjustBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FieldEdit planAmtFieldEdit = this.getView().getControl("annualstrategicplanamt");
        planAmtFieldEdit.addTipsListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("investentry");
        entryGrid.addHyperClickListener(this);
        TreeView treeView = this.getView().getControl("projectkindtree");
        treeView.addTreeNodeClickListener(this);
        // 页签的选中监听器
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * When the bill has no org, the org of the current request context is loaded and used. The
     * currency comes from that org, the project-kind tree is built for it under the "all" root,
     * and the grid filter is reset to the root node. While the grid has no rows,
     * treeDataUpdateView leaves the view as it is.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前组织
        Object billOrg = this.getModel().getValue("org");
        if (billOrg == null) {
            long orgId = RequestContext.get().getOrgId();
            // 获取当前组织
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            this.getModel().setValue("org", orgObject);
        }
        // 当前组织
        if (this.getModel().getValue("org")!=null){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The org's primary key must be a numeric string, because it is parsed into a long
            // here and again when the tree is built.
            DynamicObject currency = CurrencyHelper.getCurrency(Long.parseLong(org.getPkValue().toString()));
            // 设置币别
            this.getModel().setValue("currency",currency);
            AuthProjectKindHelper.buildCloudProjectKindTree(this.getView(), TREE_PROJECTKIND, ResManager.loadKDString("全部", "InvestPlanAdjustBillPlugin_0", "pmgt-pmim-formplugin"), null,
                    Boolean.FALSE, Long.parseLong(org.getPkValue().toString()));
            // The node is cached before filtering, so a later changeYear reapplies the same node
            // to the reloaded rows.
            getPageCache().put(CURRENTTREENODE, ROOTNODEID);
            treeDataUpdateView(ROOTNODEID);
        }
    }

    /**
     * Defaults the declaration year to the current date when it is empty. The picker's minimum and
     * maximum come from the start of the current year, moved back and forward by two years through
     * DateUtil.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 申报年度
        Object year = this.getModel().getValue("year");
        if (year == null) {
            this.getModel().setValue("year", new Date());
        }
        DateEdit yearEdit = this.getView().getControl("year");
        Date initDate = DateUtil.getYearStartTime(new Date());
        yearEdit.setMinDate(DateUtil.getBeforeOrNextYearDate(initDate, Boolean.FALSE, 2));
        yearEdit.setMaxDate(DateUtil.getBeforeOrNextYearDate(initDate, Boolean.TRUE, 2));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org!=null){
            AuthProjectKindHelper.buildCloudProjectKindTree(this.getView(), TREE_PROJECTKIND, ResManager.loadKDString("全部", "InvestPlanAdjustBillPlugin_0", "pmgt-pmim-formplugin"), null,
                    Boolean.FALSE, Long.parseLong(org.getPkValue().toString()));
        }
        getPageCache().put(CURRENTTREENODE, ROOTNODEID);
        treeDataUpdateView(ROOTNODEID);
        updateControlMetadata();
    }

    /**
     * 点击树节点
     * @param evt event
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        getPageCache().put(CURRENTTREENODE, nodeId);
        treeDataUpdateView(nodeId);
    }

    // 更新页面数据
    private void treeDataUpdateView(String nodeId) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("investentry");
        // The copy is taken before getEntriesByProjectKind removes rows from the live collection;
        // it is the list that goes back into the model afterwards.
        DynamicObjectCollection viewEntries = (DynamicObjectCollection) entries.clone();
        getEntriesByProjectKind(nodeId, entries);
        // 更新页面数据
        if (viewEntries != null && !viewEntries.isEmpty()) {
            this.getModel().getDataEntity(true).set("investentry", entries);
            this.getView().updateView("investentry");
            // 恢复视图数据
            this.getModel().getDataEntity(true).set("investentry", viewEntries);
            focusLastRow(0);
        }
    }

    // 选中指定行，传入-1时选中最后一行
    private void focusLastRow(int row) {
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        DynamicObjectCollection invEntries = investPlanAdjust.getDynamicObjectCollection("investentry");
        EntryGrid grid = (EntryGrid)this.getView().getControl("investentry");
        if (row != -1) {
            grid.selectRows(row, true);
        } else {
            grid.selectRows(invEntries.size() - 1, true);
        }
    }

    // 根据项目分类过滤投资列表
    private void getEntriesByProjectKind(String nodeId, DynamicObjectCollection entry) {
        Map<Long, DynamicObject> projectKindMap = new AunualinvesPlanHelper().getProjectKindMap();
        Iterator<DynamicObject> iterator = entry.iterator();

        while (iterator.hasNext()) {
            DynamicObject viewEntry = iterator.next();
            DynamicObject projectKind = viewEntry.getDynamicObject("projectkind");
            if (null == projectKind || this.checkIsShow2Panel(nodeId, projectKind, projectKindMap)) {
                continue;
            }
            iterator.remove();
        }
    }

    // 根据项目分类及其上级判断该条目是否显示到面板
    private boolean checkIsShow2Panel(String nodeId, DynamicObject projectKind, Map<Long, DynamicObject> projectKindMap) {
        if (nodeId == null || ROOTNODEID.equals(nodeId) || nodeId.equals(projectKind.getPkValue().toString())) {
            return true;
        }
        projectKind = projectKindMap.get(projectKind.getPkValue());
        if (null == projectKind.get("parent")) {
            return false;
        }
        DynamicObject parent = projectKind.getDynamicObject("parent");
        return checkIsShow2Panel(nodeId, projectKindMap.get(parent.getPkValue()), projectKindMap);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case "submit":
                DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
                DynamicObject org = investPlanAdjust.getDynamicObject("org");
                Date declareDate = investPlanAdjust.getDate("year");
                if (declareDate != null) {
                    // The calendar year is taken in the server's default time zone, the same way
                    // as in changeYear and beforeShowTips.
                    int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
                    // Compares only the year part of the stored date, so any date within that year
                    // matches.
                    qFilter.and("YEAR(year)", "=", declareYear);
                    qFilter.and("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                    DynamicObject[] investPlanAdjusts = BusinessDataServiceHelper.load("pmim_investplanadjustment", "", new QFilter[]{qFilter});
                    // The match set may include the bill being submitted, if it is already saved
                    // in that status.
                    if (investPlanAdjusts.length > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前组织%1$s年度存在“已提交”状态的投资计划调整单，无法提交。", "InvestPlanAdjustBillPlugin_2", "pmgt-pmim-formplugin", new Object[]{declareYear}));
                        args.setCancel(true);
                    }
                }
                break;
            case "deleteentry":
            case "newentry":
                EntryGrid grid = (EntryGrid)this.getView().getControl("investentry");
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条投资项目清单。", "InvestPlanAdjustBillPlugin_1", "pmgt-pmim-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult;
        boolean success;
        switch(operateKey) {
            case "newentry":
                // A new row only needs the cell colouring and the locking of the amount columns
                // refreshed.
                updateControlMetadata();
                break;
            case "deleteentry":
                // After a fund-source row is deleted, the own and external split is recomputed.
                // Passing null to changeEntryAmt recomputes both row totals, which then refresh
                // the bill total and the colours.
                calculationOwnOrExAmt();
                changeEntryAmt(null);
                updateControlMetadata();
                break;
            case "audit": // 审核
            case "unaudit":// 反审核
                operationResult = args.getOperationResult();
                success = operationResult.isSuccess();
                // The proposal and declaration bills are updated through the helper only when the
                // operation succeeded, and the operation key is passed on so the helper can tell
                // audit from unaudit.
                if (success) {
                    new AunualinvesPlanHelper().updateProposalAndDeclare(investPlanAdjust, operateKey);
                }
                break;
            case Effective: //生效
                operationResult = args.getOperationResult();
                success = operationResult.isSuccess();
                if (success) {
                    new AunualinvesPlanHelper().updateEffectiveBill(investPlanAdjust);
                    this.getView().showSuccessNotification(ResManager.loadKDString("生效成功。", "InvestPlanAdjustBillPlugin_7", "pmgt-pmim-formplugin"));
                    // Reloads the form after the helper has changed related data.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "submit":
                OperationResult result = args.getOperationResult();
                boolean submitSuccess = result.isSuccess();
                // When submit fails, the first row, in full model order, whose used budget is
                // greater than zero and greater than an adjusted amount gets focus. The same rule
                // marks cells red in updateControlMetadata. For example, with usebudgetamt 120 and
                // probudappamtafadjust 100, that row is selected. Each break leaves the whole
                // loop, so only one row is focused.
                if (!submitSuccess){
                    DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
                    if (entries.size()>0){
                        for (int i=0;i<entries.size();i++){
                            DynamicObject entry = entries.get(i);
                            BigDecimal useBudgetAmt = entry.getBigDecimal("usebudgetamt");
                            BigDecimal proBudAppAmtAfAdjust = entry.getBigDecimal("probudappamtafadjust");
                            if (useBudgetAmt.compareTo(BigDecimal.ZERO)>0&&useBudgetAmt.compareTo(proBudAppAmtAfAdjust)>0){
                                focusLastRow(i);
                                break;
                            }
                            BigDecimal yearUseBudgetAmt = entry.getBigDecimal("yearusebudgetamt");
                            BigDecimal yearAppAmtAfAdjust = entry.getBigDecimal("yearappamtafadjust");
                            if (yearUseBudgetAmt.compareTo(BigDecimal.ZERO)>0&&yearUseBudgetAmt.compareTo(yearAppAmtAfAdjust)>0){
                                focusLastRow(i);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        FieldEdit fieldEdit = (FieldEdit)e.getSource();
        String ctrlName = fieldEdit.getProperty().getName();
        switch(ctrlName) {
            case "scale":
            case "comment":
            case "investcurrency":
            case "currententryamt":
            case "formofinvest":
            case "fundsourcetype":
            case "entryamt":
                EntryGrid grid = (EntryGrid)this.getView().getControl("investentry");
                int[] selectRows = grid.getSelectRows();
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条投资项目清单。", "InvestPlanAdjustBillPlugin_1", "pmgt-pmim-formplugin"));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String ctrlName = e.getProperty().getName();
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        // Only the first change in the set is used; it supplies the previous year.
        ChangeData changeData = e.getChangeSet()[0];
        switch(ctrlName) {
            // The new year is already in the model at this point. When rows exist, the user is
            // asked before they are replaced, and the old year is cached as a string, or as an
            // empty string if it was null, so the No answer can restore it. With no rows, the data
            // is reloaded at once.
            case "year":
                DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
                if (entries.size() > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("变更年度，将清空现有数据重新取数。请确认是否变更？", "InvestPlanAdjustBillPlugin_8",
                            "pmgt-pmim-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeYear", this));
                    String oldYear = "";
                    if (changeData.getOldValue() != null) {
                        Date oldValue = (Date)changeData.getOldValue();
                        oldYear = this.sdf.format(oldValue);
                    }
                    this.getPageCache().put("oldYear", oldYear);
                } else {
                    this.changeYear();
                }
                break;
            case "fundsourcetype":
                // This case has no break, so after the own and external split it also runs the
                // next case's bill total and colouring.
                calculationOwnOrExAmt();
            case "yearappamtafadjust":
                summaryInvestBudAmtAfAdjustAmt();
                updateControlMetadata();
                break;
            case "currententryamt":
                // Recomputes the split and the row's current-year adjusted amount, which is the
                // sum of the current-year fund-source amounts.
                calculationOwnOrExAmt();
                changeEntryAmt("currententryamt");
                break;
            case "entryamt":
                // The project total has to be refreshed before autoCalculationScale, because each
                // percentage is divided by that total.
                calculationOwnOrExAmt();
                changeEntryAmt("entryamt");
                autoCalculationScale();
                break;
            case "approvalcon":
                // Rows marked "unpass" are left out of both bill totals, so a change of approval
                // status refreshes both.
                summaryInvestBudAmtAfAdjustAmt();
                summaryInvestBudAmtBeAdjustAmt();
                updateControlMetadata();
                break;
            case "probudappamtafadjust":
                updateControlMetadata();
                break;
            default:
                break;
        }
    }

    // 变更项目总金额
    private void changeEntryAmt(String column) {
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("investentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
        if (entries.size() > 0) {
            // 分录行
            DynamicObject invEntry = entries.get(selectRows[0]);
            //资金来源分录
            DynamicObjectCollection budgetFundsSource = invEntry.getDynamicObjectCollection("budgetfundssource");
            if (StringUtils.equals("currententryamt", column)) {
                //算当年投资调整金额
                BigDecimal investBudAmtAfAdjust = budgetFundsSource.stream().map(o -> o.getBigDecimal("currententryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                invEntry.set("yearappamtafadjust", investBudAmtAfAdjust);
            } else if (StringUtils.equals("entryamt", column)){
                BigDecimal proBudAppAmtAfAdjust = budgetFundsSource.stream().map(o -> o.getBigDecimal("entryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                invEntry.set("probudappamtafadjust", proBudAppAmtAfAdjust);
            }else{
                //算当年投资调整金额
                BigDecimal investBudAmtAfAdjust = budgetFundsSource.stream().map(o -> o.getBigDecimal("currententryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                invEntry.set("yearappamtafadjust", investBudAmtAfAdjust);
                //算项目计划投资金额
                BigDecimal proBudAppAmtAfAdjust = budgetFundsSource.stream().map(o -> o.getBigDecimal("entryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                invEntry.set("probudappamtafadjust", proBudAppAmtAfAdjust);
            }
        }
        this.getView().updateView("investentry", selectRows[0]);
        focusLastRow(selectRows[0]);
        summaryInvestBudAmtAfAdjustAmt();
        updateControlMetadata();
    }

    //计算项目自有资金/外部融资金额
    private void calculationOwnOrExAmt() {
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("investentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
        if (entries.size() > 0) {
            // 分录行
            DynamicObject invEntry = entries.get(selectRows[0]);
            //资金来源分录
            DynamicObjectCollection budgetFundsSource = invEntry.getDynamicObjectCollection("budgetfundssource");
            BigDecimal proOwnedFunds = BigDecimal.ZERO;
            BigDecimal proExternalFunds = BigDecimal.ZERO;
            BigDecimal proYearOwnedFunds = BigDecimal.ZERO;
            BigDecimal proYearExternalFunds = BigDecimal.ZERO;
            DynamicObject fundSourceType;
            String capitalType;
            if (budgetFundsSource.size() > 0) {
                for (DynamicObject fundsSource : budgetFundsSource) {
                    //计划投资金额
                    BigDecimal entryAmt = fundsSource.getBigDecimal("entryamt");
                    //当年投资金额
                    BigDecimal currentEntryAmt = fundsSource.getBigDecimal("currententryamt");
                    //资金来源类型
                    fundSourceType = fundsSource.getDynamicObject("fundsourcetype");
                    if (fundSourceType == null) {
                        continue;
                    }
                    capitalType = fundSourceType.getString("capitaltype");
                    if (CapitalTypeEnum.OWN_FUNDS.getValue().equals(capitalType)) {
                        proOwnedFunds = proOwnedFunds.add(entryAmt);
                        proYearOwnedFunds = proYearOwnedFunds.add(currentEntryAmt);
                    } else {
                        proExternalFunds = proExternalFunds.add(entryAmt);
                        proYearExternalFunds = proYearExternalFunds.add(currentEntryAmt);
                    }
                }
            }
            //自有资金金额
            this.getModel().setValue("proownedfunds", proOwnedFunds, selectRows[0]);
            //外部融资金额
            this.getModel().setValue("proexternalfunds", proExternalFunds, selectRows[0]);
            //外部融资金额(当年)
            this.getModel().setValue("proyearexternalfunds", proYearExternalFunds, selectRows[0]);
            //自有资金金额(当年)
            this.getModel().setValue("proyearownedfunds", proYearOwnedFunds, selectRows[0]);
        }
    }

    // 项目调整后调整金额汇总
    private void summaryInvestBudAmtAfAdjustAmt() {
        DynamicObjectCollection invEntries = this.getModel().getEntryEntity("investentry");
        if (invEntries.size() > 0) {
            BigDecimal investBudAmtAfAdjust = invEntries.stream()
                    .filter(o -> !StringUtils.equals("unpass", o.getString("approvalcon"))).map(o -> o.getBigDecimal("yearappamtafadjust"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            this.getModel().setValue("investbudamtafadjust", investBudAmtAfAdjust);
        }
    }

    // 项目调整前调整金额汇总
    private void summaryInvestBudAmtBeAdjustAmt() {
        DynamicObjectCollection invEntries = this.getModel().getEntryEntity("investentry");
        if (invEntries.size()>0) {
            BigDecimal investBudAmtBeAdjust = invEntries.stream()
                    .filter(o -> !StringUtils.equals("unpass",o.getString("approvalcon"))).map(o -> o.getBigDecimal("yearapproveamt"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            this.getModel().setValue("investbudamtbeadjust", investBudAmtBeAdjust);
        }
    }

    // 自动计算占比
    private void autoCalculationScale() {
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("investentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
        if (entries.size() > 0) {
            // 分录行
            DynamicObject invEntry = entries.get(selectRows[0]);
            //项目计划投资总额
            BigDecimal proInvestSumAmt = invEntry.getBigDecimal("probudappamtafadjust");
            //资金来源分录
            DynamicObjectCollection functionEntry = invEntry.getDynamicObjectCollection("budgetfundssource");
            BigDecimal entryAmt;
            BigDecimal scale;
            for (DynamicObject funSource : functionEntry) {
                if (proInvestSumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    entryAmt = funSource.getBigDecimal("entryamt");
                    // Divides to 4 decimals rounded half up, then scales to a
                    // percentage. An amount of 1 against a total of 3 gives 0.3333 × 100 =
                    // 33.3300.
                    scale = entryAmt.divide(proInvestSumAmt, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                    funSource.set("scale", scale);
                } else {
                    funSource.set("scale", BigDecimal.ZERO);
                }
            }
            this.getView().updateView("budgetfundssource");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("changeYear".equals(key)) {
            if (MessageBoxResult.Yes == evt.getResult()) {
                DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
                DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
                // Emptied first so the reload begins from no rows.
                entries.clear();
                this.getView().updateView("investentry");
                // 战略规划金额
                this.getModel().setValue("annualstrategicplanamt", BigDecimal.ZERO);
                // 项目调整后投资汇总总额
                this.getModel().setValue("investbudamtafadjust", BigDecimal.ZERO);
                // 项目调整前投资汇总总额
                this.getModel().setValue("investbudamtbeadjust", BigDecimal.ZERO);
                changeYear();
            } else {
                String oldYear = this.getPageCache().get("oldYear");
                // The model is in init mode while the old value is restored, so the restore is not
                // treated as a new year change and does not ask again.
                this.getModel().beginInit();
                if (StringUtils.isNotBlank(oldYear)) {
                    try {
                        Date year = this.sdf.parse(oldYear);
                        this.getModel().setValue("year", year);
                        this.getView().updateView("year");
                    } catch (ParseException e) {
                        logger.error(e);
                    }
                } else {
                    this.getModel().setValue("year", null);
                    this.getView().updateView("year");
                }
                this.getModel().endInit();
            }
        }
    }

    // 变更年度
    private void changeYear(){
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        Date declareDate = investPlanAdjust.getDate("year");
        if (declareDate != null) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            //判断所选组织在所选年度是否存在已申报数据
            boolean hasInvestDeclare = new AunualinvesPlanHelper().judgeHasInvestDeclare(declareYear, org);
            if (hasInvestDeclare) {
                // 获取战略规划金额
                BigDecimal annualStrategicPlanAmt = new AunualinvesPlanHelper().getAnnualStrategicPlanAmt(declareYear, org);
                this.getModel().setValue("annualstrategicplanamt", annualStrategicPlanAmt);
                DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
                Map<String, List<DynamicObject>> investListMap = new AunualinvesPlanHelper().getInvestListByOrgYear(declareYear, org);
                List<DynamicObject> investList = investListMap.get("adjust");
                if (investList != null && investList.size() > 0) {
                    new AunualinvesPlanHelper().packageInvestList(entries, investList, "pmim_investplanadjustment", declareYear);
                } else {
                    //没有投资调整单数据时，取年度计划数据
                    investList = investListMap.get("annual");
                    new AunualinvesPlanHelper().packageInvestList(entries, investList, "pmim_aunualinvestplan", declareYear);
                }
                //加上专项投资数据
                investList = investListMap.get("special");
                // Special declaration rows are added in both cases, after the adjustment or annual
                // plan rows.
                new AunualinvesPlanHelper().packageInvestList(entries, investList, "pmim_specialdeclarainvest", declareYear);
                this.getView().updateView("investentry");
                if (entries.size()>0){
                    BigDecimal investBudAmtBeAdjust = entries.stream()
                            .filter(o -> !StringUtils.equals("unpass",o.getString("approvalcon"))).map(o -> o.getBigDecimal("yearapproveamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    this.getModel().setValue("investbudamtbeadjust", investBudAmtBeAdjust);

                    BigDecimal investBudAmtAfAdjust = entries.stream()
                            .filter(o -> !StringUtils.equals("unpass",o.getString("approvalcon"))).map(o -> o.getBigDecimal("yearappamtafadjust"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    this.getModel().setValue("investbudamtafadjust", investBudAmtAfAdjust);
                }
                // The totals are set before the colouring so the red check on the bill total
                // compares the new values.
                updateControlMetadata();
                if (null != this.getPageCache().get(CURRENTTREENODE)){
                    // The updateView above showed every row, so the cached tree node is applied
                    // again.
                    treeDataUpdateView(this.getPageCache().get(CURRENTTREENODE));
                }
                // Focuses the last row of the full model collection, where the most recently added
                // rows are.
                focusLastRow(-1);
            } else {
                String tip = String.format(ResManager.loadKDString("“%1$s”不存在“%2$s”年已申报的数据，无需调整。", "InvestPlanAdjustBillPlugin_9", "pmgt-pmim-formplugin"), org.getString("name"), declareYear);
                this.getView().showTipNotification(tip);
                this.getModel().beginInit();
                this.getModel().setValue("year", null);
                this.getView().updateView("year");
                this.getModel().endInit();
            }
        }
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent evt) {
        // Triggered by the tips on the strategic plan amount field. Without a year it asks for
        // one. Otherwise it refreshes annualstrategicplanamt for the org and year, but only when
        // the helper returns a positive amount.
        DynamicObject bill = this.getModel().getDataEntity(true);
        Date declareDate = bill.getDate("year");
        if (declareDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "InvestPlanAdjustBillPlugin_5", "pmgt-pmim-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObject org = bill.getDynamicObject("org");
        int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        //获取战略规划投资额
        BigDecimal annualStrategicPlanAmt = new AunualinvesPlanHelper().getAnnualStrategicPlanAmt(declareYear, org);
        if (annualStrategicPlanAmt.compareTo(BigDecimal.ZERO) > 0) {
            //设置战略规划投资额
            this.getModel().setValue("annualstrategicplanamt", annualStrategicPlanAmt);
        }
        // The tip itself is always cancelled; the event is used only to refresh the amount.
        evt.setCancel(true);
    }

    // 更新控件元数据
    private void updateControlMetadata() {
        // 战略规划投资额小于项目计划投资总金额，显示红色字体
        BigDecimal annualStrategicPlanAmt = (BigDecimal)this.getModel().getValue("annualstrategicplanamt");
        if (annualStrategicPlanAmt.compareTo(BigDecimal.ZERO)>0) {
            BigDecimal investBudAmtAfAdjust = (BigDecimal) this.getModel().getValue("investbudamtafadjust");
            Map<String, Object> propMap = new HashMap<>();
            String foreColor = "#000000";
            if (annualStrategicPlanAmt.compareTo(BigDecimal.ZERO) > 0 && annualStrategicPlanAmt.compareTo(investBudAmtAfAdjust) < 0) {
                foreColor = "#FF0000";
            }
            propMap.put("fc", foreColor);
            this.getView().updateControlMetadata("investbudamtafadjust", propMap);
        }
        DynamicObject investPlanAdjust = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = investPlanAdjust.getDynamicObjectCollection("investentry");
        if (entries.size() > 0) {
            // The capacity is only a starting size; two styles are added for each row.
            List<CellStyle> cellStyles = new ArrayList<>(10);

            for(int i = 0; i < entries.size(); ++i) {
                DynamicObject investList = entries.get(i);
                DynamicObjectCollection budgetFunSources = investList.getDynamicObjectCollection("budgetfundssource");
                if (budgetFunSources.size()>0){
                    this.getView().setEnable(Boolean.FALSE, i, "probudappamtafadjust");
                    this.getView().setEnable(Boolean.FALSE, i, "yearappamtafadjust");
                }else{
                    this.getView().setEnable(Boolean.TRUE, i, "probudappamtafadjust");
                    this.getView().setEnable(Boolean.TRUE, i, "yearappamtafadjust");
                }
                // 累计已使用预算金额大于调整后项目投资金额，显示红色字体
                BigDecimal proBudAppAmtAfAdjust = investList.getBigDecimal("probudappamtafadjust");
                BigDecimal useBudgetAmt = investList.getBigDecimal("usebudgetamt");
                String foreColor = "#000000";
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setFieldKey("probudappamtafadjust");
                if (useBudgetAmt.compareTo(BigDecimal.ZERO) > 0 && useBudgetAmt.compareTo(proBudAppAmtAfAdjust) > 0) {
                    foreColor = "#FF0000";
                }

                cellStyle.setForeColor(foreColor);
                cellStyles.add(cellStyle);

                //当年调整投资金额
                BigDecimal yearAppAmtAfAdjust = investList.getBigDecimal("yearappamtafadjust");
                //累计已使用预算金额(当年)
                BigDecimal yearUseBudgetAmt = investList.getBigDecimal("yearusebudgetamt");
                foreColor = "#000000";
                cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setFieldKey("yearappamtafadjust");
                if (yearUseBudgetAmt.compareTo(BigDecimal.ZERO) > 0 && yearUseBudgetAmt.compareTo(yearAppAmtAfAdjust) > 0) {
                    foreColor = "#FF0000";
                }
                cellStyle.setForeColor(foreColor);
                cellStyles.add(cellStyle);
            }

            if (cellStyles.size() > 0) {
                EntryGrid entryGrid = (EntryGrid)this.getControl("investentry");
                entryGrid.setCellStyle(cellStyles);
            }

        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        BillShowParameter showParameter = this.getHyperLinkClickShowParameter(event);
        this.getView().showForm(showParameter);
    }

    /**
     * The event's row index counts the filtered rows, so a copy of the full collection is filtered
     * by the focused tree node to find the clicked row. By default it opens the project proposal
     * whose id is taken from the projectno value. For a "bd_project" row, it opens the matching
     * pmas_pro_approval record when one exists. If there is none but the project record exists,
     * that record opens in a modal window. If neither exists, the defaults are kept.
     */
    private BillShowParameter getHyperLinkClickShowParameter(HyperLinkClickEvent event) {
        DynamicObject model = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = model.getDynamicObjectCollection("investentry");
        TreeView treeView = (TreeView)this.getView().getControl(TREE_PROJECTKIND);
        String proKindId = treeView.getTreeState().getFocusNodeId();
        DynamicObjectCollection entriesByProKind = (DynamicObjectCollection)entries.clone();
        this.getEntriesByProjectKind(proKindId, entriesByProKind);
        DynamicObject curRow = entriesByProKind.get(event.getRowIndex());
        DynamicObject project = curRow.getDynamicObject("projectno");
        String projectType = curRow.getString("projecttype");
        long billId = project.getLong("id");
        String formId = "pmim_projectproposal";
        BillShowParameter showParameter = new BillShowParameter();
        // Opens in a new main tab unless the project-record fallback below switches to a modal
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject proApp;
        DynamicObject sysProject;
        QFilter qFilter;
        if ("bd_project".equals(projectType)) {

            qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
            proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{qFilter});

            if (proApp == null) {
                sysProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                if (sysProject != null) {
                    billId = Long.parseLong(sysProject.getPkValue().toString());
                    formId = "bd_project";
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                }
            } else {
                billId = Long.parseLong(proApp.getPkValue().toString());
                formId = "pmas_pro_approval";
            }
        }

        // Both the "isView" parameter and the VIEW status are set, so the target opens read-only.
        showParameter.setCustomParam("isView", true);
        showParameter.setFormId(formId);
        showParameter.setBillStatusValue(OperationStatus.VIEW.getValue());
        showParameter.setPkId(billId);
        return showParameter;
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equals(tabKey,"suminvestamt")){
            DynamicObject bill = this.getModel().getDataEntity(true);
            new AunualinvesPlanHelper().packageSumInvestListByAdjust(bill);
            this.getView().updateView("suminvestlist");
        }
    }
}
