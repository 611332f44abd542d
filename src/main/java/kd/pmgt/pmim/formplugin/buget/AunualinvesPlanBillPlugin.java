/*
 * Drives the edit form of an annual investment plan bill. A project-kind tree on the left filters
 * the investment grid ("inventry") on the right. Rows can be imported from project proposals,
 * projects or the reserve library through list dialogs, and the close callbacks of those dialogs
 * append the rows and copy in their fund-source sub-rows. The page cache holds the selected tree
 * node and the row index of the last field postback, and those two values let view positions in
 * the filtered grid be mapped back to rows of the full collection. Amount edits are written
 * straight into the model row and their postback is cancelled, after which summaryAunLivesPlanAmt
 * rebuilds the four header totals.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.helper.AuthProjectKindHelper;
import kd.pmgt.pmbs.business.support.LeftTreeRightGridBillSupport;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.DocuimentTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmim.business.helper.AunualinvesPlanHelper;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

public class AunualinvesPlanBillPlugin extends AbstractPmimBillPlugin implements BeforeF7SelectListener, TreeNodeClickListener, HyperLinkClickListener, TipsListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(AunualinvesPlanBillPlugin.class);
    /**
     * Page-cache key for the id of the tree node whose rows the grid is showing; it is written on
     * tree clicks and reset to the root on create and load.
     */
    private static final String CURRENTTREENODE = "currentTreeNode";
    /**
     * Page-cache key for the view row index of the most recent field postback; selectDynamicObject
     * parses it, so a postback must come first.
     */
    private static final String CURRENT_GRID_ROW_NO = "currentgridrowno";
    /**
     * Id of the "all" root node; checkIsShow2Panel shows every row for it, and buildRootNode uses
     * it as the root id.
     */
    private static final String ROOTNODEID = "001";
    /**
     * Action id that closedCallBack matches to treat the returned list row as the report org of
     * the current investment row.
     */
    private static final String CALL_BACK_REPORT_ORG = "callbackreportorg";
    /**
     * Operation keys compared in beforeDoOperation and afterDoOperation; selectpro and secreserve
     * open the project and reserve-library pickers.
     */
    private static final String CTRL_proSelect = "selectpro";
    private static final String CTRL_secReserve = "secreserve";
    private static final String CTRL_addFunSource = "newfunsource";
    private static final String CTRL_deleteFunSource = "deletefunsource";

    /**
     * For a new bill: unlocks the header fields that afterLoadData may lock, shows submit,
     * defaults the org, then derives the currency and the tree from the org.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(Boolean.TRUE, new String[]{"billname"});

        this.getView().setEnable(Boolean.TRUE, new String[]{"billno"});

        this.getView().setEnable(Boolean.TRUE, new String[]{"year"});

        this.getView().setEnable(Boolean.TRUE, new String[]{"description"});

        this.getView().setEnable(Boolean.TRUE, new String[]{"inventry"});

        this.getView().setEnable(Boolean.TRUE, new String[]{"attachmentpanel"});

        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});

        // A bill created without an org takes the org of the current request context.
        Object billOrg = this.getModel().getValue("org");
        if (billOrg == null) {
            long orgId = RequestContext.get().getOrgId();
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            this.getModel().setValue("org", orgObject);
        }

        // Read again because the block above may just have filled it.
        if (this.getModel().getValue("org") != null) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject currency = CurrencyHelper.getCurrency(Long.parseLong(org.getPkValue().toString()));
            this.getModel().setValue("currency", currency);

            AuthProjectKindHelper.buildCloudProjectKindTree(this.getView(), "projectkindtree", ResManager.loadKDString("全部", "AunualinvesPlanBillPlugin_0", "pmgt-pmim-formplugin", new Object[0]), null, false, Long.parseLong(org.getPkValue().toString()));
            // The root is cached before the grid is refreshed, so that later handlers reading
            // CURRENTTREENODE find a value.
            this.getPageCache().put(CURRENTTREENODE, ROOTNODEID);
            this.treeDataUpdateView(ROOTNODEID);
        }
    }

    /**
     * For a saved bill: rebuilds the tree for its org, locks the bill when its status is "D",
     * hides report when opened as a view, and shows all rows.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            AuthProjectKindHelper.buildCloudProjectKindTree(this.getView(), "projectkindtree", ResManager.loadKDString("全部", "AunualinvesPlanBillPlugin_0", "pmgt-pmim-formplugin", new Object[0]), null, false, Long.parseLong(org.getPkValue().toString()));
        }

        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        // billstatus "D" locks the same fields that afterCreateNewData unlocks and hides submit.
        if ("D".equals(annualInvestPlan.getString("billstatus"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"billno"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"billname"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"year"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"description"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"inventry"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only presence is tested, so any value of the isView custom parameter hides the report
        // control.
        Object isView = formShowParameter.getCustomParam("isView");
        if (isView != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"report"});
        }

        this.getPageCache().put(CURRENTTREENODE, ROOTNODEID);
        this.treeDataUpdateView(ROOTNODEID);
        // Reapplies the colour and lock of the strategic-plan amount once the totals are loaded.
        this.updateControlMetadata();
    }

    /**
     * The casts assume these controls exist on the form; the listeners route to beforeShowTips,
     * hyperLinkClick, beforeF7Select, treeNodeClick and tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FieldEdit planAmtFieldEdit = (FieldEdit) this.getView().getControl("annualstrategicplanamt");
        planAmtFieldEdit.addTipsListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("inventry");
        entryGrid.addHyperClickListener(this);
        OrgEdit orgEdit = (OrgEdit) this.getView().getControl("inventry_reportorg");
        orgEdit.addBeforeF7SelectListener(this);
        TreeView treeView = (TreeView) this.getView().getControl("projectkindtree");
        treeView.addTreeNodeClickListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Only the first entry of the change set is read, so the logic handles one changed row at a
     * time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String ctrlName = e.getProperty().getName();
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        ChangeData changeData = e.getChangeSet()[0];
        switch (ctrlName) {
            case "year":
                String documentType = annualInvestPlan.getString("docuimenttype");

                // Only declare-type plans block a second plan for the same org and year; other
                // document types may share a year.
                if (DocuimentTypeEnum.DECLARE.getValue().equals(documentType)) {
                    if (this.isExistDeclareRecord(changeData.getNewValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前组织已存在该年度的年度投资预算申报。", "AunualinvesPlanBillPlugin_14", "pmgt-pmim-formplugin", new Object[0]));

                        // The old year is restored between beginInit and endInit, so the restore
                        // does not run this handler again and clear the rows.
                        this.getModel().beginInit();
                        this.getModel().setValue("year", changeData.getOldValue());
                        this.getModel().endInit();
                        this.getView().updateView("year");
                        return;
                    }
                }

                // A new year clears all investment rows and zeroes the four header totals, because
                // the imported rows and their current-year amounts belong to one year.
                DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
                entries.clear();
                this.getView().updateView("inventry");

                this.getModel().setValue("investbudamt", BigDecimal.ZERO);
                this.getModel().setValue("financialexbudamt", BigDecimal.ZERO);
                this.getModel().setValue("investbudaddamt", BigDecimal.ZERO);
                this.getModel().setValue("financialexbudaddamt", BigDecimal.ZERO);
                // Clearing the year zeroes the strategic-plan amount and leaves it open for manual
                // entry.
                if (changeData.getNewValue() == null) {
                    this.getModel().setValue("annualstrategicplanamt", BigDecimal.ZERO);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"annualstrategicplanamt"});
                } else {
                    Date declareDate = (Date) changeData.getNewValue();
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    // The year is read in the server's default time zone, the same conversion
                    // every other year lookup here uses.
                    int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    BigDecimal annualStrategicPlanAmt = BigDecimal.ZERO;
                    if (org != null) {
                        annualStrategicPlanAmt = new AunualinvesPlanHelper().getAnnualStrategicPlanAmt(declareYear, org);
                    }

                    this.getModel().setValue("annualstrategicplanamt", annualStrategicPlanAmt);
                    // A positive looked-up amount goes through updateControlMetadata, which locks
                    // it; zero or less leaves the field editable for hand entry.
                    if (annualStrategicPlanAmt.compareTo(BigDecimal.ZERO) > 0) {
                        this.updateControlMetadata();
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{"annualstrategicplanamt"});
                    }
                }
                break;
            // Fund-source sub-row edits: currententryamt drives the declared and approved amounts
            // of the parent row, while entryamt drives the project total and the scales.
            case "currententryamt":
                this.changeCurEntryAmt();
                break;
            case "entryamt":
                this.changeEntryAmt();
                this.autoCalculationScale();
                break;
            // Any change to the investment total, including those made by summaryAunLivesPlanAmt,
            // refreshes its colour against the strategic amount.
            case "investbudamt":
                this.updateControlMetadata();
        }
    }

    /**
     * Sets each fund-source row's scale to its share of the selected row's projcetbugamt, as a
     * percent. The division keeps four decimals rounded half up, then multiplies by
     * 100. Examples: 30 of 120 gives 0.2500, then 25.0000; 1 of 3 gives 0.3333, then 33.3300. A
     * zero total sets every scale to zero instead of dividing. projcetbugamt must already be
     * refreshed, which is why sumProInvestSumAmt runs first.
     */
    private void autoCalculationScale() {
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("inventry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        if (entries.size() > 0) {
            DynamicObject invEntry = entries.get(selectRows[0]);
            BigDecimal proInvestSumAmt = invEntry.getBigDecimal("projcetbugamt");
            DynamicObjectCollection functionEntry = invEntry.getDynamicObjectCollection("funsourceentry");
            for (int i = 0; i < functionEntry.size(); i++) {
                DynamicObject funSource = functionEntry.get(i);
                if (proInvestSumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal entryAmt = funSource.getBigDecimal("entryamt");
                    BigDecimal scale = entryAmt.divide(proInvestSumAmt, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                    funSource.set("scale", scale);
                } else {
                    funSource.set("scale", BigDecimal.ZERO);
                }
            }

            this.getView().updateView("funsourceentry");
        }
    }

    /**
     * Expects at least one selected investment row, which beforeFieldPostBack enforces for sub-row
     * fields; selectRows[0] is read even when the collection is empty.
     */
    private void changeEntryAmt() {
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("inventry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        if (entries.size() > 0) {
            DynamicObject invEntry = entries.get(selectRows[0]);
            this.sumProInvestSumAmt(invEntry);
            // Re-filtering the grid rebuilds the row view so the new projcetbugamt shows.
            this.treeDataUpdateView(this.getPageCache().get(CURRENTTREENODE));
        }

        this.getView().updateView("inventry", selectRows[0]);
        this.focusLastRow(selectRows[0]);
    }

    /**
     * Same row lookup as changeEntryAmt, but it refreshes the declared amount and the header
     * totals instead of the project total.
     */
    private void changeCurEntryAmt() {
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("inventry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        if (entries.size() > 0) {
            DynamicObject invEntry = entries.get(selectRows[0]);
            this.sumDeclareAmt(invEntry);
        }

        this.summaryAunLivesPlanAmt();
        this.getView().updateView("inventry", selectRows[0]);
        this.focusLastRow(selectRows[0]);
    }

    /**
     * Returns true when a declare-type plan other than this bill already exists for the bill's org
     * and the calendar year of newValue. A null year or org gives false.
     */
    private Boolean isExistDeclareRecord(Object newValue) {
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        DynamicObject org = annualInvestPlan.getDynamicObject("org");

        boolean isExist = false;
        if (newValue != null && org != null) {
            Date declareDate = (Date) newValue;
            int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("YEAR(year)", "=", declareYear);
            qFilter.and("docuimenttype", "=", DocuimentTypeEnum.DECLARE.getValue());
            qFilter.and("id", "!=", annualInvestPlan.getPkValue());
            DynamicObject[] declareBills = BusinessDataServiceHelper.load("pmim_aunualinvestplan", "id", new QFilter[]{qFilter});
            if (declareBills.length > 0) {
                isExist = true;
            }
        }

        return isExist;
    }

    /**
     * Sets the declared and approved amounts to the sum of the sub-rows' currententryamt, and the
     * increment to that sum minus the original annual amount. Example: sub-rows 40 and 60 with an
     * original of 70 give declared 100, approved 100 and increment 30. With no sub-rows all three
     * derive from zero.
     */
    private void sumDeclareAmt(DynamicObject invEntry) {
        DynamicObjectCollection funSources = invEntry.getDynamicObjectCollection("funsourceentry");
        BigDecimal declareAmt = BigDecimal.ZERO;
        if (funSources.size() > 0) {
            declareAmt = funSources.stream().map(o -> o.getBigDecimal("currententryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }

        invEntry.set("inventry_anlinvesdeclamt", declareAmt);
        invEntry.set("inventry_approveamt", declareAmt);
        BigDecimal oriAnnualInvestAmt = invEntry.getBigDecimal("inventry_oriannualincest");
        invEntry.set("inventry_investbudincrea", declareAmt.subtract(oriAnnualInvestAmt));
    }

    /**
     * Sets both projcetbugamt and projcetbugappamt to the sum of sub-row entryamt, e.g. 30 + 90
     * gives 120; with no sub-rows both become zero.
     */
    private void sumProInvestSumAmt(DynamicObject invEntry) {
        DynamicObjectCollection funSources = invEntry.getDynamicObjectCollection("funsourceentry");
        BigDecimal proInvestSumAmt = BigDecimal.ZERO;
        if (funSources.size() > 0) {
            proInvestSumAmt = funSources.stream().map(o -> o.getBigDecimal("entryamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }

        invEntry.set("projcetbugamt", proInvestSumAmt);
        invEntry.set("projcetbugappamt", proInvestSumAmt);
    }

    /**
     * The row index is cached first so that selectDynamicObject, called below and from
     * closedCallBack, can find the edited row.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        this.getPageCache().put(CURRENT_GRID_ROW_NO, String.valueOf(e.getRowIndex()));
        FieldEdit fieldEdit = (FieldEdit) e.getSource();
        String ctrlName = fieldEdit.getProperty().getName();
        switch (ctrlName) {
            // Fund-source sub-row fields belong to one parent row, so they are refused unless
            // exactly one investment row is selected.
            case "entryamt":
            case "fundsourcetype":
            case "formofinvest":
            case "currententryamt":
            case "investcurrency":
            case "comment":
            case "scale":
                EntryGrid grid = (EntryGrid) this.getView().getControl("inventry");
                int[] selectRows = grid.getSelectRows();
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条投资清单记录。", "AunualinvesPlanBillPlugin_4", "pmgt-pmim-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            // Investment-row fields are written into the model row found through the cached index
            // and the postback is cancelled, because the posted index is a position in the
            // filtered view, not in the full collection.
            case "inventry_approvalcon":
                DynamicObject selectDyObject = this.selectDynamicObject();
                String curValue = e.getValue().toString();
                // "report" needs a report org configured for the row's project kind and the bill's
                // org. If none is found, a tip is shown, the org is cleared and approvalcon keeps
                // its old value. A row with no project kind gets no change at all.
                if ("report".equals(curValue)) {
                    DynamicObject projectKind = selectDyObject.getDynamicObject("inventry_projectkind");
                    if (null != projectKind) {
                        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
                        DynamicObject org = annualInvestPlan.getDynamicObject("org");
                        DynamicObject reportOrg = ReportConfigUtils.gainReportorg(projectKind.getPkValue().toString(), org.getPkValue().toString(), this.getView().getEntityId());
                        if (reportOrg != null) {
                            selectDyObject.set("inventry_reportorg", reportOrg);
                            selectDyObject.set("inventry_approvalcon", curValue);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请先在“项目云>基础资料>上报组织层级设置”中维护上报组织，当前“上报组织设置”为空。", "AunualinvesPlanBillPlugin_15", "pmgt-pmim-formplugin", new Object[0]));
                            selectDyObject.set("inventry_reportorg", null);
                        }
                    }
                } else {
                    // Any other conclusion clears the report org, since only "report" rows use it.
                    selectDyObject.set("inventry_reportorg", null);
                    selectDyObject.set("inventry_approvalcon", curValue);
                }

                // The tree refresh shows the edited row, and summaryAunLivesPlanAmt re-adds the
                // totals, because the conclusion decides whether a row counts.
                String currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
                this.treeDataUpdateView(currentTreeNodeId);
                this.summaryAunLivesPlanAmt();
                e.setCancel(true);
                break;
            // Increment = approved − original annual amount, e.g. approved 150 against an original
            // 100 gives 50.
            case "inventry_approveamt":
                selectDyObject = this.selectDynamicObject();
                BigDecimal approveAmt = NumberHelper.toBigDecimal(e.getValue());
                BigDecimal oriAnnualInvestAmt = selectDyObject.getBigDecimal("inventry_oriannualincest");
                selectDyObject.set("inventry_investbudincrea", approveAmt.subtract(oriAnnualInvestAmt));
                selectDyObject.set("inventry_approveamt", approveAmt);
                currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
                this.treeDataUpdateView(currentTreeNodeId);
                this.summaryAunLivesPlanAmt();
                e.setCancel(true);
                break;
            // Editing the declared amount directly is the path for rows without fund-source
            // sub-rows; focusLastRow locks this field on rows that have them.
            case "inventry_anlinvesdeclamt":
                selectDyObject = this.selectDynamicObject();
                BigDecimal investDeclareAmt = NumberHelper.toBigDecimal(e.getValue());
                // The declared amount is mirrored into the approved amount, and the increment is
                // recomputed.
                selectDyObject.set("inventry_investbudincrea", investDeclareAmt.subtract(selectDyObject.getBigDecimal("inventry_oriannualincest")));
                selectDyObject.set("inventry_approveamt", investDeclareAmt);
                selectDyObject.set("inventry_anlinvesdeclamt", investDeclareAmt);
                currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
                this.treeDataUpdateView(currentTreeNodeId);
                this.summaryAunLivesPlanAmt();
                e.setCancel(true);
                break;
            // Financial-expense increment = approved financial amount − original financial amount,
            // e.g. 80 against 100 gives −20.
            case "inventry_finanapproveamt":
                selectDyObject = this.selectDynamicObject();
                BigDecimal finApproveAmt = NumberHelper.toBigDecimal(e.getValue());
                BigDecimal oriFinancialEx = selectDyObject.getBigDecimal("inventry_orifinancialex");
                selectDyObject.set("inventry_finaexbudincreas", finApproveAmt.subtract(oriFinancialEx));
                selectDyObject.set("inventry_finanapproveamt", finApproveAmt);
                currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
                this.treeDataUpdateView(currentTreeNodeId);
                this.summaryAunLivesPlanAmt();
                e.setCancel(true);
        }

    }

    /**
     * Checks selection before the platform runs the operation; a cancelled operation never reaches
     * afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteinventry":
                // Delete runs on the full collection, so the selected view rows are remapped to
                // collection indexes before the platform acts on them.
                this.changeEntryColumnIndex();
                break;
            case CTRL_addFunSource:
                EntryGrid grid = (EntryGrid) this.getView().getControl("inventry");
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条投资清单记录。", "AunualinvesPlanBillPlugin_4", "pmgt-pmim-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // Deleting fund sources needs one parent row and at least one selected sub-row.
            case CTRL_deleteFunSource:
                grid = (EntryGrid) this.getView().getControl("inventry");
                rows = grid.getEntryState().getSelectedRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条投资清单记录。", "AunualinvesPlanBillPlugin_4", "pmgt-pmim-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                EntryGrid subGrid = (EntryGrid) this.getControl("funsourceentry");
                int[] selRows = subGrid.getEntryState().getSelectedRows();
                if (selRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "AunualinvesPlanBillPlugin_16", "pmgt-pmim-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
        }

    }

    /**
     * Uses the cached tree node and the tree rebuilt from the page cache to convert selected view
     * indexes into indexes of the full "inventry" collection, then selects those. An empty result
     * leaves the selection unchanged.
     */
    private void changeEntryColumnIndex() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("inventry");
        LeftTreeRightGridBillSupport leftTreeRightGridBillSupport = new LeftTreeRightGridBillSupport("inventry_projectkind", this.buildRootNode(), ((EntryGrid) this.getView().getControl("inventry")).getSelectRows(), this.getModel().getDataEntity(true).getDynamicObjectCollection("inventry"), this.getPageCache().get(CURRENTTREENODE), true);
        int[] newSelectedRows = leftTreeRightGridBillSupport.switchSelectedViewIndex2GridIndex();
        if (newSelectedRows.length > 0) {
            entryGrid.getEntryState().selectRow(newSelectedRows);
        }

    }

    /**
     * Runs after the platform has completed the operation, so deletions and unaudits are already
     * in the model.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "autoimppjproposaldata":
                this.autoImpProjectProposalData();
                break;
            case "imppjproposaldata":
                this.showProjectProposalF7Form();
                break;
            case CTRL_proSelect:
                this.showProjectF7Form();
                break;
            case CTRL_secReserve:
                this.showReserveF7From();
                break;
            case "deleteinventry":
                this.deleteInvestEntry();
                break;
            // After unaudit the form goes back to edit state and the header and per-row approval
            // fields open again; report org opens only on "report" rows.
            case "unaudit":
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().setEnable(Boolean.TRUE, new String[]{"billno"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"billname"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"org"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"year"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"description"});
                DynamicObjectCollection invEntries = this.getModel().getEntryEntity("inventry");

                for (int i = 0; i < invEntries.size(); ++i) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"inventry_approvalcon"});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"inventry_approveamt"});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"inventry_finanapproveamt"});
                    String approvalCon = invEntries.get(i).getString("inventry_approvalcon");
                    this.getView().setEnable("report".equals(approvalCon), i, new String[]{"inventry_reportorg"});
                }

                this.treeDataUpdateView(this.getPageCache().get(CURRENTTREENODE));
                break;
            // After sub-rows are deleted, the parent row's declared amount, project total and
            // scales are recomputed in that order, because scales read the new total.
            case CTRL_deleteFunSource:
                DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("inventry");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
                if (entries.size() > 0) {
                    DynamicObject invEntry = entries.get(selectRows[0]);
                    this.sumDeclareAmt(invEntry);
                    this.sumProInvestSumAmt(invEntry);
                    this.autoCalculationScale();
                }

                this.summaryAunLivesPlanAmt();
                this.getView().updateView("inventry", selectRows[0]);
                this.focusLastRow(selectRows[0]);
        }

    }

    /**
     * Needs a year, because handleQFilter and createFunSource both read it; without one only a tip
     * is shown.
     */
    protected void autoImpProjectProposalData() {
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        if (null == annualInvestPlan.getDate("year")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "AunualinvesPlanBillPlugin_8", "pmgt-pmim-formplugin", new Object[0]));
        } else {
            this.gainProjectProposal(annualInvestPlan);
            this.summaryAunLivesPlanAmt();
            this.getView().updateView();
            String currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
            this.treeDataUpdateView(currentTreeNodeId);
        }
    }

    /**
     * Rebuilds an investment row's fund-source sub-rows and its amounts. The source depends on
     * inventry_investlistid: an id found in pmim_projectproposal_f7 copies its funsourceentry, an
     * id not found there loads pmim_projectproposal and copies sourceentry, and no id takes the
     * newest valid pmas_projfundsource bill by year for the row's project. Needs the bill's year
     * to be set.
     */
    protected void createFunSource(DynamicObject item) {
        Date curDate = (Date) this.getModel().getValue("year");
        LocalDate curLocalDate = curDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        DynamicObjectCollection funSources = item.getDynamicObjectCollection("funsourceentry");
        // Existing sub-rows are dropped first, so calling this twice does not duplicate them.
        funSources.clear();
        DynamicObjectCollection fundEntry = null;
        String investListId = item.getString("inventry_investlistid");
        DynamicObject fundSourceBill = null;
        if (StringUtils.isNotEmpty(investListId)) {
            if (QueryServiceHelper.exists("pmim_projectproposal_f7", investListId)) {
                DynamicObject projectProposalF7 = BusinessDataServiceHelper.loadSingle(investListId, "pmim_projectproposal_f7");
                fundEntry = projectProposalF7.getDynamicObjectCollection("funsourceentry");
            } else {
                DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(investListId, "pmim_projectproposal");
                fundEntry = projectProposal.getDynamicObjectCollection("sourceentry");
            }
        } else {
            DynamicObject project = item.getDynamicObject("projectno");
            QFilter qFilter = new QFilter("isvalid", "=", Boolean.TRUE);
            if (project != null) {
                qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
            }

            // Ordered by year descending, so the first match is the most recent fund-source bill;
            // it is then reloaded in full to get its fund entries.
            DynamicObject[] fundSourceBills = BusinessDataServiceHelper.load("pmas_projfundsource", "id", new QFilter[]{qFilter}, "year desc");
            if (fundSourceBills.length > 0) {
                fundSourceBill = BusinessDataServiceHelper.loadSingle(fundSourceBills[0].getPkValue(), "pmas_projfundsource");
                fundEntry = fundSourceBill.getDynamicObjectCollection("fundentry");
            }
        }

        if (fundEntry != null && fundEntry.size() > 0) {
            // One id is reserved per source row up front, and ids[i] pairs with source row i.
            long[] ids = DB.genLongIds("t_pmim_funsourceentry", fundEntry.size());
            BigDecimal declareAmt = BigDecimal.ZERO;
            BigDecimal proInvestSumAmt = BigDecimal.ZERO;

            for (int i = 0; i < fundEntry.size(); ++i) {
                DynamicObject funSource = fundEntry.get(i);
                DynamicObject entry = funSources.addNew();
                entry.set("id", ids[i]);
                // Taken after addNew, so seq is the 1-based position of the new sub-row.
                entry.set("seq", funSources.size());
                // The same existence check as above picks which field names to read, because the
                // two proposal forms name their fund-source fields differently.
                if (StringUtils.isNotEmpty(investListId)) {
                    if (QueryServiceHelper.exists("pmim_projectproposal_f7", investListId)) {
                        entry.set("fundsourcetype", funSource.getDynamicObject("fundsourcetype"));
                        entry.set("formofinvest", funSource.getString("formofinvest"));
                        entry.set("entryamt", funSource.getBigDecimal("entryamt"));
                        entry.set("currententryamt", funSource.getBigDecimal("currententryamt"));
                        entry.set("investcurrency", funSource.getDynamicObject("investcurrency"));
                        entry.set("scale", funSource.getBigDecimal("scale"));
                        entry.set("comment", funSource.getString("comment"));
                    } else {
                        entry.set("fundsourcetype", funSource.getDynamicObject("sourceentry_fundresource"));
                        entry.set("formofinvest", funSource.getString("sourceentry_formofinvest"));
                        entry.set("entryamt", funSource.getBigDecimal("sourceentry_amount"));
                        entry.set("currententryamt", funSource.getBigDecimal("currententryamt"));
                        entry.set("investcurrency", funSource.getDynamicObject("sourceentry_currency"));
                        entry.set("scale", funSource.getBigDecimal("sourceentry_scale"));
                        entry.set("comment", funSource.getString("sourceentry_remark"));
                    }

                    declareAmt = declareAmt.add(entry.getBigDecimal("currententryamt"));
                    proInvestSumAmt = proInvestSumAmt.add(entry.getBigDecimal("entryamt"));
                } else {
                    entry.set("fundsourcetype", funSource.getDynamicObject("sourcetype"));
                    entry.set("formofinvest", funSource.getString("formofinvest"));
                    entry.set("entryamt", funSource.getBigDecimal("amount"));
                    // For project fund-source bills, the current-year amount is copied only when
                    // that bill's year equals the plan's year; otherwise the sub-row keeps its
                    // default.
                    if (fundSourceBill != null) {
                        int year = fundSourceBill.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        if (year == curLocalDate.getYear()) {
                            entry.set("currententryamt", funSource.getBigDecimal("currententryamt"));
                        }
                    }

                    entry.set("investcurrency", funSource.getDynamicObject("investcurrency"));
                    entry.set("scale", funSource.getBigDecimal("scale"));
                    entry.set("comment", funSource.getString("note"));
                    declareAmt = declareAmt.add(entry.getBigDecimal("currententryamt"));
                    // The project total here adds the source's own amount field, which is the same
                    // value just copied into entryamt.
                    proInvestSumAmt = proInvestSumAmt.add(funSource.getBigDecimal("amount"));
                }

                // The row amounts are rewritten on each pass with running totals, so after the
                // last sub-row they hold the full sums. Example: currententryamt 20 and 30 with an
                // original of 10 end as declared 50, approved 50 and increment 40.
                item.set("inventry_anlinvesdeclamt", declareAmt);
                item.set("projcetbugamt", proInvestSumAmt);
                item.set("inventry_approveamt", declareAmt);
                item.set("inventry_investbudincrea", declareAmt.subtract(item.getBigDecimal("inventry_oriannualincest")));
            }
        }

    }

    /**
     * Imports every matching project-proposal record not already on the bill, keeps the highest
     * version of each number, and appends a packed row with fund sources for each.
     */
    protected void gainProjectProposal(DynamicObject annualInvestPlan) {
        String selectProperties = String.join(",", "id", "name", "number", "org", "year", "projcetbugamt", "projcetfiamt", "yearbugamt", "yearfiamt", "oriannualincest", "orifinancialex", "arrearsamt", "lastyearbugamt", "lastyearfiamt", "isquote", "budgetapplyresult", "auditorg", "yearbugappamt", "yearfiappamt", "version", "projectkind", "approvalcon", "sourceorg", "accepted", "datasource", "projectproposalid", "investlistid", "declaretype");
        DynamicObjectCollection investEntry = annualInvestPlan.getDynamicObjectCollection("inventry");
        QFilter qFilter = this.handleQFilter(annualInvestPlan);
        if (investEntry.size() > 0) {
            // Rows whose projecttype is not bd_project hold a proposal in projectno, and
            // bd_project rows hold a project; both are excluded so nothing is imported twice.
            // Every row needs a non-null projectno here.
            Set<String> selectProposalIds = investEntry.stream().filter(entry -> !"bd_project".equals(entry.getString("projecttype")))
                    .map(entry -> entry.getDynamicObject("projectno").getPkValue().toString())
                    .collect(Collectors.toSet());
            if (selectProposalIds.size() > 0) {
                qFilter.and("projectproposalid", "not in", selectProposalIds);
            }

            Set<Long> selectProIds = investEntry.stream().filter(entry -> "bd_project".equals(entry.getString("projecttype")))
                    .map(entry -> Long.parseLong(entry.getDynamicObject("projectno").getPkValue().toString()))
                    .collect(Collectors.toSet());
            if (selectProIds.size() > 0) {
                qFilter.and("project", "not in", selectProIds);
            }
        }

        qFilter.and("datasource", "!=", "projectProposal");
        DynamicObject[] projectProData = BusinessDataServiceHelper.load("pmim_projectproposal_f7", selectProperties, new QFilter[]{qFilter});
        if (projectProData.length > 0) {
            Map<String, DynamicObject> projectProposalMap = new HashMap();

            // keep only the highest version per number
            for (DynamicObject projectProposal : projectProData) {
                // A blank datasource counts as "projectProposal" in the keep test below.
                String dataSource = projectProposal.getString("datasource");
                if (StringUtil.isEmpty(dataSource)) {
                    dataSource = "projectProposal";
                }

                String approvalCon = projectProposal.getString("approvalcon");
                // Records from "inveslist" or "project" are kept only when their approval
                // conclusion is "report"; records from any other source are kept as they are.
                boolean isKept = !"inveslist".equals(dataSource) && !"project".equals(dataSource) || "report".equals(approvalCon);
                if (isKept) {
                    String number = projectProposal.getString("number");
                    DynamicObject projectProposalF7 = projectProposalMap.get(number);
                    if (projectProposalF7 == null) {
                        projectProposalMap.put(number, projectProposal);
                    } else {
                        BigDecimal keptVersion = projectProposalF7.getBigDecimal("version");
                        BigDecimal currentVersion = projectProposal.getBigDecimal("version");
                        // Only a strictly higher version replaces the kept one, so with equal
                        // versions the first loaded stays.
                        if (keptVersion.compareTo(currentVersion) < 0) {
                            projectProposalMap.put(number, projectProposal);
                        }
                    }
                }
            }

            Iterator<Map.Entry<String, DynamicObject>> iterator = projectProposalMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, DynamicObject> projectProposalEntry = iterator.next();
                DynamicObject projectProposalF7 = projectProposalEntry.getValue();
                // Reloaded in full because the query above fetched only the listed properties.
                projectProposalF7 = BusinessDataServiceHelper.loadSingle(projectProposalF7.getPkValue(), "pmim_projectproposal_f7");
                DynamicObject entry = investEntry.addNew();
                entry.set("seq", investEntry.size());
                entry = new AunualinvesPlanHelper().packInvestItem(entry, projectProposalF7);
                this.createFunSource(entry);
            }

            // −1 selects the last row, which is the last one imported.
            this.focusLastRow(-1);
        }

    }

    /**
     * Builds the base filter for importable proposals: reported to the bill's org, flagged for
     * budget reporting, checked, enabled, not yet quoted or accepted, and with the same calendar
     * year as the bill. Needs both org and year to be non-null.
     */
    private QFilter handleQFilter(DynamicObject annualInvestPlan) {
        DynamicObject curOrg = annualInvestPlan.getDynamicObject("org");
        QFilter qFilter = new QFilter("reportorg", "=", Long.parseLong(curOrg.getPkValue().toString()));
        qFilter.and("reportbudget", "=", true);
        qFilter.and("status", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("enable", "=", "1");
        qFilter.and("isquote", "=", false);
        qFilter.and("accepted", "=", false);
        LocalDate curYear = annualInvestPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        qFilter.and("YEAR(year)", "=", curYear.getYear());
        return qFilter;
    }

    protected String getAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Opens a multi-select project list for the bill's org. Projects that are not checked, are
     * closed or suspended, are already on this bill, or are already declared for the year are left
     * out, and only projects with a pmas_pro_approval record remain.
     */
    protected void showProjectF7Form() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (null == model.getValue("year")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "AunualinvesPlanBillPlugin_8", "pmgt-pmim-formplugin", new Object[0]));
        } else if (null == model.getValue("org")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织！", "AunualinvesPlanBillPlugin_6", "pmgt-pmim-formplugin", new Object[0]));
        } else {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_project", true);
            lsp.setFormId("bd_projecttreelist");
            lsp.setAppId(this.getAppId());
            lsp.setMultiSelect(true);
            List<QFilter> rangeFilterList = new ArrayList(16);
            QFilter qFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                qFilter.and("pmascreateorg", "=", Long.parseLong(org.getPkValue().toString()));
            }

            rangeFilterList.add(qFilter);
            List<String> removeStatus = new ArrayList();
            removeStatus.add(ProjectStatusEnum.BUSSINESS_CLOSE.getValue());
            removeStatus.add(ProjectStatusEnum.FINANCIAL_CLOSE.getValue());
            removeStatus.add(ProjectStatusEnum.SUSPEND.getValue());
            // Status numbers are turned into status ids, because the project filter compares
            // prostatus by id.
            QFilter qStatusIDS = new QFilter("number", "in", removeStatus);
            DynamicObject[] prostatuss = BusinessDataServiceHelper.load("bd_projectstatus", "id", new QFilter[]{qStatusIDS});
            if (prostatuss.length > 0) {
                List<Long> prostatusIds = Arrays.stream(prostatuss).map(o -> Long.parseLong(o.getPkValue().toString())).collect(Collectors.toList());
                QFilter qFilterStatus = new QFilter("prostatus", "not in", prostatusIds);
                rangeFilterList.add(qFilterStatus);
            }

            DynamicObjectCollection investEntryCol = model.getEntryEntity("inventry");
            if (investEntryCol.size() > 0) {
                Set<Long> selectProjects = investEntryCol.stream().filter(it -> StringUtils.equals(it.getString("projecttype"), "bd_project") && null != it.getDynamicObject("projectno"))
                        .map(it -> Long.parseLong(it.getDynamicObject("projectno").getPkValue().toString()))
                        .collect(Collectors.toSet());
                if (selectProjects.size() > 0) {
                    rangeFilterList.add(new QFilter("id", "not in", selectProjects));
                }
            }

            DynamicObject annualInvestPlan = model.getDataEntity();
            LocalDate curYear = annualInvestPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            String documentType = (String) this.getModel().getValue("docuimenttype");
            DynamicObject[] declaredRecords;
            // Declare plans exclude projects already quoted by proposal records of the same year
            // whose conclusion is not "unpass".
            if (DocuimentTypeEnum.DECLARE.getValue().equals(documentType)) {
                QFilter declaredQFilter = new QFilter("approvalcon", "!=", "unpass");
                declaredQFilter.and("YEAR(year)", "=", curYear.getYear());
                declaredQFilter.and("isquote", "=", Boolean.TRUE);
                declaredQFilter.and("project", "!=", 0L);
                declaredRecords = BusinessDataServiceHelper.load("pmim_projectproposal_f7", "project", new QFilter[]{declaredQFilter});
                if (declaredRecords.length > 0) {
                    Set<Long> declaredPros = Arrays.stream(declaredRecords).map(it -> Long.parseLong(it.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toSet());
                    if (declaredPros.size() > 0) {
                        rangeFilterList.add(new QFilter("id", "not in", declaredPros));
                    }
                }
            } else {
                // Other plans exclude projects on the bd_project rows of any annual plan of the
                // same year.
                QFilter declaredQFilter = new QFilter("YEAR(year)", "=", curYear.getYear());
                declaredQFilter.and("inventry.projecttype", "=", "bd_project");
                declaredQFilter.and("inventry.projectno", "!=", 0L);
                declaredRecords = BusinessDataServiceHelper.load("pmim_aunualinvestplan", "inventry,inventry.projectno,", new QFilter[]{declaredQFilter});
                if (declaredRecords.length > 0) {
                    Set<Long> declaredPros = new HashSet(16);

                    for (DynamicObject declaredRecord : declaredRecords) {
                        DynamicObjectCollection invEntry = declaredRecord.getDynamicObjectCollection("inventry");
                        if (invEntry.size() > 0) {
                            declaredPros.addAll(invEntry.stream().map(o -> Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString())).collect(Collectors.toSet()));
                        }
                    }

                    if (declaredPros.size() > 0) {
                        rangeFilterList.add(new QFilter("id", "not in", declaredPros));
                    }
                }
            }

            // Two lookups: the ids of qualifying projects, then the approvals that point to them.
            // The list is limited to the projects those approvals name.
            DynamicObjectCollection proIds = QueryServiceHelper.query("bd_project", "id", rangeFilterList.toArray(new QFilter[0]));
            QFilter proQFilters = new QFilter("pro.id", "in", proIds.stream().map(obj -> obj.getLong("id")).toArray());
            DynamicObjectCollection approvalIds = QueryServiceHelper.query("pmas_pro_approval", "id,pro", new QFilter[]{proQFilters});
            QFilter approvalProQFilter = new QFilter("id", "in", approvalIds.stream().map(obj -> obj.getLong("pro")).toArray());
            lsp.getListFilterParameter().getQFilters().add(approvalProQFilter);
            // The action id "bd_project" makes closedCallBack route the selection to
            // addProjectInvestEntry.
            lsp.setCloseCallBack(new CloseCallBack(this, "bd_project"));
            view.showForm(lsp);
        }
    }

    /**
     * Opens a multi-select reserve-library list for the bill's org: checked, budget-reporting,
     * normal, not yet approved, and not already on this bill or on any plan of the year as a
     * pmim_proposalbill_f7 row.
     */
    protected void showReserveF7From() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (null == model.getValue("year")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "AunualinvesPlanBillPlugin_8", "pmgt-pmim-formplugin", new Object[0]));
        } else if (null == model.getValue("org")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织！", "AunualinvesPlanBillPlugin_6", "pmgt-pmim-formplugin", new Object[0]));
        } else {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("pmim_reserveprolib", true);
            lsp.setFormId("bos_listf7");
            lsp.setAppId(this.getAppId());
            lsp.setMultiSelect(true);
            List<QFilter> rangeFilterList = new ArrayList();
            QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject org = (DynamicObject) model.getValue("org");
            // The org branch above ensures org is set here.
            qFilter.and("org", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("reportbudget", "=", Boolean.TRUE);
            qFilter.and("bizstatus", "=", BizStatusEnum.NORMAL.getValue());
            qFilter.and("approvalstatus", "=", Boolean.FALSE);
            DynamicObjectCollection investEntryCol = model.getEntryEntity("inventry");
            if (investEntryCol.size() > 0) {
                Set<Long> selectProposals = investEntryCol.stream().filter(entry -> StringUtils.equals(entry.getString("projecttype"), "pmim_proposalbill_f7"))
                        .filter(entry -> entry.getDynamicObject("projectno") != null)
                        .map(entry -> Long.parseLong(entry.getDynamicObject("projectno").getPkValue().toString()))
                        .collect(Collectors.toSet());
                if (selectProposals.size() > 0) {
                    qFilter.and("id", "not in", selectProposals);
                }
            }

            DynamicObject annualInvestPlan = model.getDataEntity();
            LocalDate curYear = annualInvestPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            QFilter declaredQFilter = new QFilter("YEAR(year)", "=", curYear.getYear());
            declaredQFilter.and("inventry.projecttype", "=", "pmim_proposalbill_f7");
            declaredQFilter.and("inventry.projectno", "!=", 0L);
            DynamicObject[] declaredRecords = BusinessDataServiceHelper.load("pmim_aunualinvestplan", "inventry,inventry.projectno,inventry.projecttype", new QFilter[]{declaredQFilter});
            if (declaredRecords.length > 0) {
                Set<Long> declaredPros = new HashSet(16);

                for (DynamicObject declaredRecord : declaredRecords) {
                    DynamicObjectCollection invEntry = declaredRecord.getDynamicObjectCollection("inventry");
                    if (invEntry.size() > 0) {
                        declaredPros.addAll(invEntry.stream().filter(o -> StringUtil.equals("pmim_proposalbill_f7", o.getString("projecttype")))
                                .map(o -> Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString()))
                                .collect(Collectors.toSet()));
                    }
                }

                if (declaredPros.size() > 0) {
                    rangeFilterList.add(new QFilter("id", "not in", declaredPros));
                }
            }

            rangeFilterList.add(qFilter);
            lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
            // closedCallBack routes "secreserve" to addReserveInvestEntry, which loads each picked
            // key as a pmim_projectproposal.
            lsp.setCloseCallBack(new CloseCallBack(this, "secreserve"));
            view.showForm(lsp);
        }
    }

    /**
     * Opens a multi-select list of importable proposal records, using the same base filter as the
     * automatic import and leaving out every investlistid already on the bill.
     */
    protected void showProjectProposalF7Form() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (null == model.getValue("year")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "AunualinvesPlanBillPlugin_8", "pmgt-pmim-formplugin", new Object[0]));
        } else {
            DynamicObject annualInvestPlan = model.getDataEntity();
            LocalDate year = annualInvestPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            Optional.ofNullable(year).ifPresent((y) -> {
                ListShowParameter lsp = ShowFormHelper.createShowListForm("pmim_projectproposal_f7", true);
                lsp.setFormId("pmim_proproposal_listf7");
                lsp.setAppId(this.getAppId());
                lsp.setMultiSelect(true);
                List<QFilter> rangeFilterList = new ArrayList();
                QFilter qFilter = this.handleQFilter(annualInvestPlan);
                DynamicObjectCollection investEntryCol = model.getEntryEntity("inventry");
                int size = investEntryCol.size();
                Optional.of(investEntryCol).ifPresent((col) -> {
                    if (size != 0) {
                        Object[] projectProposalIds = new Object[size];

                        for (int i = 0; i < size; ++i) {
                            // A null row leaves a null slot in the exclusion array.
                            projectProposalIds[i] = Optional.ofNullable(col.get(i)).map(investEntry -> investEntry.getLong("inventry_investlistid")).orElse(null);
                        }

                        qFilter.and("id", "not in", projectProposalIds);
                    }
                });
                rangeFilterList.add(qFilter);
                lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
                // closedCallBack routes this action id to addProjectProposal2InvestEntry.
                lsp.setCloseCallBack(new CloseCallBack(this, "pmim_projectproposal_f7"));
                view.showForm(lsp);
            });
        }
    }

    /**
     * Runs after the platform has removed the rows: rebuilds the totals, redraws the form, then
     * re-filters by the current node.
     */
    private void deleteInvestEntry() {
        this.summaryAunLivesPlanAmt();
        this.getView().updateView();
        String currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
        this.treeDataUpdateView(currentTreeNodeId);
    }

    /**
     * Locks the declared amount and the project total on rows that have fund-source sub-rows,
     * since those values are sums of the sub-rows, and opens them on rows without any. It then
     * selects the given row, or the last row for −1; with 3 rows, −1 selects index 2.
     */
    private void focusLastRow(int row) {
        DynamicObjectCollection invEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("inventry");
        EntryGrid grid = (EntryGrid) this.getView().getControl("inventry");

        DynamicObject item;
        DynamicObjectCollection funSources;
        for (int i = 0; i < invEntries.size(); ++i) {
            item = invEntries.get(i);
            funSources = item.getDynamicObjectCollection("funsourceentry");
            if (funSources.size() > 0) {
                grid.getView().setEnable(Boolean.FALSE, i, new String[]{"inventry_anlinvesdeclamt"});
                grid.getView().setEnable(Boolean.FALSE, i, new String[]{"projcetbugamt"});
            } else {
                grid.getView().setEnable(Boolean.TRUE, i, new String[]{"inventry_anlinvesdeclamt"});
                grid.getView().setEnable(Boolean.TRUE, i, new String[]{"projcetbugamt"});
            }
        }

        if (row != -1) {
            grid.selectRows(row, true);
        } else {
            grid.selectRows(invEntries.size() - 1, true);
        }

    }

    /**
     * Sums approved, financial approved and both increments over every row whose conclusion is not
     * "unpass". Example: approved 100 (pass), 50 (unpass) and 30 (report) give investbudamt 130.
     * In the same pass it opens report org on "report" rows only.
     */
    protected void summaryAunLivesPlanAmt() {
        DynamicObjectCollection invEntries = this.getModel().getEntryEntity("inventry");
        BigDecimal investBudAmt = BigDecimal.ZERO;
        BigDecimal financialExBudAmt = BigDecimal.ZERO;
        BigDecimal investBudAddAmt = BigDecimal.ZERO;
        BigDecimal financialExBudAddAmt = BigDecimal.ZERO;
        if (null != invEntries && invEntries.size() > 0) {
            for (int i = 0; i < invEntries.size(); ++i) {
                DynamicObject invEntry = invEntries.get(i);
                String approvalCon = invEntry.getString("inventry_approvalcon");
                if (!"unpass".equals(approvalCon)) {
                    investBudAmt = investBudAmt.add(invEntry.getBigDecimal("inventry_approveamt"));
                    financialExBudAmt = financialExBudAmt.add(invEntry.getBigDecimal("inventry_finanapproveamt"));
                    investBudAddAmt = investBudAddAmt.add(invEntry.getBigDecimal("inventry_investbudincrea"));
                    financialExBudAddAmt = financialExBudAddAmt.add(invEntry.getBigDecimal("inventry_finaexbudincreas"));
                }

                if ("report".equals(approvalCon)) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"inventry_reportorg"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"inventry_reportorg"});
                }
            }
        }

        // Writing investbudamt through setValue reaches propertyChanged, which refreshes its
        // colour.
        this.getModel().setValue("investbudamt", investBudAmt);
        this.getModel().setValue("financialexbudamt", financialExBudAmt);
        this.getModel().setValue("investbudaddamt", investBudAddAmt);
        this.getModel().setValue("financialexbudaddamt", financialExBudAddAmt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) args.getReturnData();
        // Cancelled dialogs return nothing and are ignored; otherwise the action id picks the
        // handler.
        if (returnDatas != null && !returnDatas.isEmpty()) {
            Optional.ofNullable(returnDatas).ifPresent((col) -> {
                String actionId = args.getActionId();
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) args.getReturnData();
                if ("pmim_projectproposal_f7".equals(actionId)) {
                    this.addProjectProposal2InvestEntry(returnData, this.getModel(), this.getView());
                } else if (StringUtils.equals(CALL_BACK_REPORT_ORG, actionId)) {
                    // Only the first returned row is used as the report org, and it goes into the
                    // row found from the cached postback index.
                    ListSelectedRow data = returnData.get(0);
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "bos_org");
                    DynamicObject clickRowData = this.selectDynamicObject();
                    clickRowData.set("inventry_reportorg", org);
                    String currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
                    this.treeDataUpdateView(currentTreeNodeId);
                } else if ("bd_project".equals(actionId)) {
                    this.addProjectInvestEntry(returnData, this.getModel(), this.getView());
                } else if ("secreserve".equals(actionId)) {
                    this.addReserveInvestEntry(returnData, this.getModel(), this.getView());
                }

            });
        }
    }

    /**
     * Loads each picked project, appends it as a row through the helper, builds its fund sources,
     * then rebuilds the totals, redraws, re-filters and selects the last row.
     */
    protected void addProjectInvestEntry(ListSelectedRowCollection projects, IDataModel model, IFormView view) {
        DynamicObjectCollection invEntries = model.getDataEntity(true).getDynamicObjectCollection("inventry");

        for (ListSelectedRow project : projects) {
            DynamicObject ppInfo = BusinessDataServiceHelper.loadSingle(project.getPrimaryKeyValue(), "bd_project");
            DynamicObject item = invEntries.addNew();
            item.set("seq", invEntries.size());
            item = new AunualinvesPlanHelper().packInvestItem(item, ppInfo);
            this.createFunSource(item);
        }

        this.summaryAunLivesPlanAmt();
        view.updateView();
        // The grid is re-filtered only when a tree node has been cached.
        if (null != this.getPageCache().get(CURRENTTREENODE)) {
            this.treeDataUpdateView(this.getPageCache().get(CURRENTTREENODE));
        }

        this.focusLastRow(-1);
    }

    /**
     * Same flow as addProjectInvestEntry, with each picked key loaded as a pmim_projectproposal.
     */
    protected void addReserveInvestEntry(ListSelectedRowCollection reserveLibs, IDataModel model, IFormView view) {
        DynamicObjectCollection invEntries = model.getDataEntity(true).getDynamicObjectCollection("inventry");

        for (ListSelectedRow reserveLib : reserveLibs) {
            DynamicObject ppInfo = BusinessDataServiceHelper.loadSingle(reserveLib.getPrimaryKeyValue(), "pmim_projectproposal");
            DynamicObject item = invEntries.addNew();
            item.set("seq", invEntries.size());
            item = new AunualinvesPlanHelper().packInvestItem(item, ppInfo);
            this.createFunSource(item);
        }

        this.summaryAunLivesPlanAmt();
        view.updateView();
        if (null != this.getPageCache().get(CURRENTTREENODE)) {
            this.treeDataUpdateView(this.getPageCache().get(CURRENTTREENODE));
        }

        this.focusLastRow(-1);
    }

    /**
     * Same flow again, with keys loaded as pmim_projectproposal_f7 records.
     */
    protected void addProjectProposal2InvestEntry(ListSelectedRowCollection projectProposals, IDataModel model, IFormView view) {
        DynamicObjectCollection invEntries = model.getDataEntity(true).getDynamicObjectCollection("inventry");

        for (ListSelectedRow projectProposal : projectProposals) {
            DynamicObject ppInfo = BusinessDataServiceHelper.loadSingle(projectProposal.getPrimaryKeyValue(), "pmim_projectproposal_f7");
            DynamicObject item = invEntries.addNew();
            item.set("seq", invEntries.size());
            item = new AunualinvesPlanHelper().packInvestItem(item, ppInfo);
            this.createFunSource(item);
        }

        this.summaryAunLivesPlanAmt();
        view.updateView();
        if (null != this.getPageCache().get(CURRENTTREENODE)) {
            this.treeDataUpdateView(this.getPageCache().get(CURRENTTREENODE));
        }

        this.focusLastRow(-1);
    }

    /**
     * The clicked node id is cached before filtering, so later index mapping uses the same node.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().put(CURRENTTREENODE, nodeId);
        this.treeDataUpdateView(nodeId);
    }

    /**
     * Opens the source bill of the clicked row, resolved by getHyperLinkClickShowParameter.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        BillShowParameter showParameter = this.getHyperLinkClickShowParameter(event);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        switch (key) {
            // The normal picker for report org is suppressed; the org is set only through the
            // approval-conclusion path or the report-org callback.
            case "inventry_reportorg":
                e.setCancel(true);
                break;
            default:
                break;
        }

    }

    /**
     * Filters the live "inventry" collection down to the node's rows, puts it on the entity,
     * redraws the grid, then puts the full clone back. The model keeps every row while the grid
     * shows the subset. An empty collection skips all of this.
     */
    private void treeDataUpdateView(String nodeId) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("inventry");
        DynamicObjectCollection viewEntries = (DynamicObjectCollection) entries.clone();
        this.getEntriesByProjectKind(nodeId, entries);
        if (viewEntries != null && !viewEntries.isEmpty()) {
            this.getModel().getDataEntity(true).set("inventry", entries);
            this.updateViewEntry();
            this.getModel().getDataEntity(true).set("inventry", viewEntries);
            // Selects the first view row once the full collection is restored.
            this.focusLastRow(0);
        }
    }

    /**
     * Removes, in place, each row whose project kind is neither the node nor below it; rows with
     * no project kind stay under every node.
     */
    private void getEntriesByProjectKind(String nodeId, DynamicObjectCollection entrys) {
        Map<Long, DynamicObject> projectKindMap = new AunualinvesPlanHelper().getProjectKindMap();

        Iterator<DynamicObject> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            DynamicObject viewEntry = iterator.next();
            DynamicObject projectKind = viewEntry.getDynamicObject("inventry_projectkind");
            if (null == projectKind || this.checkIsShow2Panel(nodeId, projectKind, projectKindMap)) {
                continue;
            }

            iterator.remove();
        }

    }

    /**
     * True for a null or root node, or when the kind or one of its ancestors equals the node.
     * Example: node B and a row kind C whose parent is B: C≠B, so the walk moves to B and returns
     * true. Reaching a kind with no parent returns false.
     */
    private boolean checkIsShow2Panel(String nodeId, DynamicObject projectKind, Map<Long, DynamicObject> projectKindMap) {
        if (nodeId != null && !ROOTNODEID.equals(nodeId) && !nodeId.equals(projectKind.getPkValue().toString())) {
            projectKind = projectKindMap.get(projectKind.getPkValue());
            if (null == projectKind.get("parent")) {
                return false;
            } else {
                DynamicObject parent = projectKind.getDynamicObject("parent");

                return this.checkIsShow2Panel(nodeId, projectKindMap.get(parent.getPkValue()), projectKindMap);
            }
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the filtered list for the tree's focused node so the clicked view index names the
     * right row. A bd_project row opens its approval bill in a new tab, or the project itself as a
     * modal when no approval exists. Any other row opens the proposal in a new tab. All of these
     * open read-only with isView set.
     */
    private BillShowParameter getHyperLinkClickShowParameter(HyperLinkClickEvent event) {
        DynamicObject model = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = model.getDynamicObjectCollection("inventry");
        TreeView treeView = (TreeView) this.getView().getControl("projectkindtree");
        String proKindId = treeView.getTreeState().getFocusNodeId();
        DynamicObjectCollection entriesByProKind = (DynamicObjectCollection) entries.clone();
        this.getEntriesByProjectKind(proKindId, entriesByProKind);
        DynamicObject curRow = entriesByProKind.get(event.getRowIndex());
        String projectType = curRow.getString("projecttype");
        long billId = 0L;
        String formId = "";
        DynamicObject project = curRow.getDynamicObject("projectno");
        BillShowParameter showParameter = new BillShowParameter();
        if ("bd_project".equals(projectType)) {
            QFilter qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{qFilter});
            if (proApp == null) {
                DynamicObject sysProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                if (sysProject != null) {
                    billId = Long.parseLong(sysProject.getPkValue().toString());
                    formId = "bd_project";
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                }
            } else {
                billId = Long.parseLong(proApp.getPkValue().toString());
                formId = "pmas_pro_approval";
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            }
        } else {
            formId = "pmim_projectproposal";
            billId = project.getLong("id");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }

        showParameter.setCustomParam("isView", true);
        showParameter.setFormId(formId);
        showParameter.setBillStatusValue(OperationStatus.VIEW.getValue());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(billId);
        return showParameter;
    }

    /**
     * Converts the cached view row index into a collection index using the cached node and the
     * rebuilt tree. Parsing fails if no postback has cached a row.
     */
    private DynamicObject selectDynamicObject() {
        String currentTreeNodeId = this.getPageCache().get(CURRENTTREENODE);
        String currentGridRowId = this.getPageCache().get(CURRENT_GRID_ROW_NO);
        LeftTreeRightGridBillSupport leftTreeRightGridBillSupport = new LeftTreeRightGridBillSupport("inventry_projectkind", this.buildRootNode(), Integer.parseInt(currentGridRowId), this.getModel().getDataEntity(true).getDynamicObjectCollection("inventry"), currentTreeNodeId, true);
        int clickRowIndex = leftTreeRightGridBillSupport.switchCurrentViewIndex2GridIndex();
        return this.getModel().getEntryRowEntity("inventry", clickRowIndex);
    }

    /**
     * Indexes refer to whatever collection is on the entity at call time; from treeDataUpdateView
     * that is the filtered one.
     */
    public void updateViewEntry() {
        DynamicObject annualInvestPlan = this.getModel().getDataEntity(true);
        DynamicObjectCollection invEntry = annualInvestPlan.getDynamicObjectCollection("inventry");

        for (int i = 0; i < invEntry.size(); ++i) {
            String approvalCon = invEntry.get(i).getString("inventry_approvalcon");
            if (!"report".equals(approvalCon)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"inventry_reportorg"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"inventry_reportorg"});
            }
        }

        this.getView().updateView("inventry");
    }

    /**
     * Child nodes come from JSON stored under that page-cache key; a blank value gives a root with
     * no children.
     */
    private TreeNode buildRootNode() {
        TreeNode rootNode = new TreeNode("", ROOTNODEID, ResManager.loadKDString("全部", "AunualinvesPlanBillPlugin_0", "pmgt-pmim-formplugin", new Object[0]));
        String childJson = this.getPageCache().get("PROJECT_KIND_LIST_CACHE_KEY");
        if (StringUtils.isBlank(childJson)) {
            return rootNode;
        } else {
            List<TreeNode> newChildren = SerializationUtils.fromJsonStringToList(childJson, TreeNode.class);
            newChildren.forEach(rootNode::addChild);
            return rootNode;
        }
    }

    /**
     * Used as a refresh button for the strategic-plan amount: every path cancels the tip popup
     * itself. It needs a year and, when a permission entry exists, the user's "new" permission on
     * the matching form for the org (1 means granted).
     */
    public void beforeShowTips(BeforeShowTipsEvent evt) {
        DynamicObject bill = this.getModel().getDataEntity(true);
        Date declareDate = bill.getDate("year");
        if (declareDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "AunualinvesPlanBillPlugin_8", "pmgt-pmim-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            DynamicObject org = bill.getDynamicObject("org");
            String documentType = (String) this.getModel().getValue("docuimenttype");
            // Declare plans check the annual plan form, and every other document type checks the
            // special declaration form.
            String billFormId = StringUtils.equals(documentType, DocuimentTypeEnum.DECLARE.getValue()) ? "pmim_aunualinvestplan" : "pmim_specialdeclarainvest";
            Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, "new");
            if (permObj != null && org != null) {
                int hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), Long.parseLong(org.getPkValue().toString()), "pmim", billFormId, (String) permObj.get("id"));
                if (hasPerm != 1) {
                    String tips = StringUtils.equals(billFormId, "pmim_aunualinvestplan") ? ResManager.loadKDString("无年度投资预算申报单编辑权限，无法获取此值。", "AunualinvesPlanBillPlugin_17", "pmgt-pmim-formplugin", new Object[0]) : ResManager.loadKDString("无投资预算专项申报单编辑权限，无法获取此值。", "AunualinvesPlanBillPlugin_18", "pmgt-pmim-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    evt.setCancel(true);
                    return;
                }
            }

            int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            BigDecimal annualStrategicPlanAmt = BigDecimal.ZERO;
            if (org != null) {
                annualStrategicPlanAmt = new AunualinvesPlanHelper().getAnnualStrategicPlanAmt(declareYear, org);
            }

            // A positive amount is written and then locked through updateControlMetadata; zero
            // keeps the current value.
            if (annualStrategicPlanAmt.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("annualstrategicplanamt", annualStrategicPlanAmt);
                this.updateControlMetadata();
            }

            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            // Saved bills that are not temp-saved get the fetched amount persisted at once when it
            // is non-zero, without a normal save.
            if (!StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), billStatus) && annualStrategicPlanAmt.compareTo(BigDecimal.ZERO) != 0) {
                bill.set("annualstrategicplanamt", annualStrategicPlanAmt);
                SaveServiceHelper.update(bill);
            }

            evt.setCancel(true);
        }
    }

    /**
     * Acts only when the strategic amount is positive. For declare plans, investbudamt turns red
     * when it exceeds the strategic amount (e.g. 1200 against 1000) and black otherwise. The field
     * is locked only when a positive looked-up amount equals the current one, so a hand-entered
     * figure stays editable. With no year the lock is left as it is.
     */
    private void updateControlMetadata() {
        BigDecimal annualStrategicPlanAmt = (BigDecimal) this.getModel().getValue("annualstrategicplanamt");
        if (annualStrategicPlanAmt.compareTo(BigDecimal.ZERO) > 0) {
            String documentType = (String) this.getModel().getValue("docuimenttype");
            if (StringUtils.equals(documentType, DocuimentTypeEnum.DECLARE.getValue())) {
                BigDecimal investBudAmt = (BigDecimal) this.getModel().getValue("investbudamt");
                Map<String, Object> propMap = new HashMap();
                propMap.put("fc", annualStrategicPlanAmt.compareTo(investBudAmt) < 0 ? "#FF0000" : "#000000");
                this.getView().updateControlMetadata("investbudamt", propMap);
            }

            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObject org = bill.getDynamicObject("org");
            Date declareDate = bill.getDate("year");
            if (declareDate == null) {
                return;
            }
            int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            BigDecimal strategicPlanAmt = BigDecimal.ZERO;
            if (org != null) {
                strategicPlanAmt = new AunualinvesPlanHelper().getAnnualStrategicPlanAmt(declareYear, org);
            }

            if (strategicPlanAmt.compareTo(BigDecimal.ZERO) > 0 && strategicPlanAmt.compareTo(annualStrategicPlanAmt) == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"annualstrategicplanamt"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"annualstrategicplanamt"});
            }
        }

    }

    /**
     * Opening the summary tab rebuilds suminvestlist from the bill's rows through the helper and
     * redraws it.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equals(tabKey, "suminvestamt")) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            new AunualinvesPlanHelper().packageSumInvestListByDeclare(bill);
            this.getView().updateView("suminvestlist");
        }

    }

    public void afterShowTips(AfterShowTipsEvent evt) {
    }
}
