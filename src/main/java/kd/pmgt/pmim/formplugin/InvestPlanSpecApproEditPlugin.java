/*
 * Drives the edit form of a special investment-plan approval bill. Projects arrive as rows of a
 * card entry, each copied from a claim record that was reported to this bill's organization, and
 * each row gets a conclusion. Adding a project opens a filtered multi-select list of claim
 * records, and the list's close callback copies each picked record into a new row together with
 * its invest-summary and attachment subentries. Clicking a row fills a right-hand panel from that
 * row and from the claim record named by its preentryid. Edits to the panel's conclusion,
 * description and report-org fields are written back into the current row through propertyChanged.
 * Deleting a row marks the row's preceding claim record as latest again.
 */
package kd.pmgt.pmim.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmim.common.enums.InvestConclusionEnum;
import kd.pmgt.pmim.common.enums.InvestCycleEnum;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

/**
 * 投资计划专项审批编辑
 **/
public class InvestPlanSpecApproEditPlugin extends AbstractPmimBillPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";
    /**
     * Field list used whenever a pmim_invesclaimtrecord record is loaded with loadSingle, in
     * setRightPanelVal and deleteProject. It includes the invest-entry subfields, so a loaded
     * record carries its summary rows.
     */
    private static final String SELECTOR_ALL = "project, entryinvesttype, entryinvestcycle, entryinvestperiod, entryinvestamt, entrycurinvestamt, specialorg, specialperson, entryclaimdate, claimtype, conclusion, suporg, entryauditdesc, finalstate, isvalid, preentryid, sourceentryid, entrycurrency, islatest, projectnum, projectname,investentry.id, investentry.fundsourcetype, investentry.entryamt, investentry.currententryamt, investentry.comment,";
    private static final String ENTRY_PROJECT = "projectentry";
    private static final String ENTRY_INVEST = "investentry";
    private static final String ENTRY_SUBENTRYENTITY = "subentryentity";
    //附件
    private static final String ENTRY_ENTRYENTITY = "entryentity";
    /**
     * Same string as the callback id that addProject gives the claim-record list. closedCallBack
     * compares against it so that only returns from that list are handled.
     */
    private static final String PROJECTRECORD_FORMID = "pmim_invesclaimtrecord";

    /**
     * Routes row clicks and hyperlink clicks on the project card entry, clicks on the add and
     * delete buttons, and the F7 open of the subsuporg field back to this plugin. Without the F7
     * listener, beforeF7Select would never filter the report-org list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //分录项目列表
        EntryGrid entryGrid = this.getView().getControl("projectentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
        }
        Button addBtn = this.getView().getControl(BTN_ADD);
        Button delBtn = this.getView().getControl(BTN_DEL);
        if (addBtn != null) {
            addBtn.addClickListener(this);
        }
        if (delBtn != null) {
            delBtn.addClickListener(this);
        }
        BasedataEdit listBillF7 = this.getView().getControl("subsuporg");
        listBillF7.addBeforeF7SelectListener(this);

    }

    /**
     * Sets the initial panel state after load. With no project rows the detail panel is hidden and
     * the cycle and period fields are unlocked so they can be chosen before adding. Otherwise the
     * panel shows the current row and each row's display conclusion is rebuilt.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int rowCount = this.getModel().getEntryRowCount(ENTRY_PROJECT);
        if (rowCount == 0) {
            // Cycle and period stay editable only while the entry is empty, because closedCallBack
            // locks them once rows exist that were picked for one cycle and period.
            this.getView().setVisible(Boolean.FALSE, "investpanel");
            this.getView().setEnable(Boolean.TRUE, "investcycle");
            this.getView().setEnable(Boolean.TRUE, "yearperiod");
            this.getView().setEnable(Boolean.TRUE, "monthperiod");
        } else {
            this.getView().setVisible(Boolean.TRUE, "investpanel");
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PROJECT);
            setRightPanelVal(rowIndex);
            //设置结论为展示字段的值
            DynamicObjectCollection entryProjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_PROJECT);
            // The display field is filled on every row: a final pass or nopass on a checked bill,
            // else the stored conclusion. The entry cache is then refreshed so the grid shows it.
            String billStatus = (String) this.getModel().getValue("billstatus");
            for (DynamicObject entryProject : entryProjects) {
                String conclusion = entryProject.getString("conclusion");
                String finalState = entryProject.getString("finalstate");
                if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue()) && ("pass".equals(finalState) || "nopass".equals(finalState))) {
                    conclusion = finalState;
                }
                entryProject.set("showconclusion", conclusion);
            }
            this.getModel().updateEntryCache(entryProjects);
            this.getView().updateView(ENTRY_PROJECT);
        }
    }

    /**
     * Fills the right-hand panel for one project row. Claimant org, person and date are not stored
     * on the row, so they are read from the claim record whose id is the row's preentryid.
     * Amounts, conclusion, report org, final state and description come from the row itself. When
     * the row has no preentryid, the method returns early and the panel keeps its old values.
     */
    private void setRightPanelVal(int rowIndex) {
        //预目标id
        String preentryId = (String) this.getModel().getValue("preentryid", rowIndex);
        if (StringUtils.isEmpty(preentryId)) {
            return;
        }
        // preentryid is held as text on the row, so it is parsed to a long before it is used as
        // the record id.
        QFilter preIdFilter = new QFilter("id", "=", Long.parseLong(preentryId));
        DynamicObject preObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_ALL, new QFilter[]{preIdFilter});
        DynamicObject specialOrg = preObj.getDynamicObject("specialorg");
        DynamicObject specialPerson = preObj.getDynamicObject("specialperson");
        Date claimDate = preObj.getDate("entryclaimdate");

        //计划投资总额、当年投资总额、结论、建议主管部门、审批说明、建议状态
        BigDecimal planInvTotalAmt = (BigDecimal) this.getModel().getValue("entryinvestamt", rowIndex);
        BigDecimal curInvTotalAmt = (BigDecimal) this.getModel().getValue("entrycurinvestamt", rowIndex);
        String conclusion = (String) this.getModel().getValue("conclusion", rowIndex);
        DynamicObject supOrg = (DynamicObject) this.getModel().getValue("suporg", rowIndex);
        String finalState = (String) this.getModel().getValue("finalstate", rowIndex);
        String auditDesc = (String) this.getModel().getValue("entryauditdesc", rowIndex);

        //修改右侧选中行信息显示
        this.getModel().setValue("declareorg", specialOrg);
        this.getModel().setValue("claimperson", specialPerson);
        this.getModel().setValue("claimdate", claimDate);
        this.getModel().setValue("planinvtotalamt", planInvTotalAmt);
        this.getModel().setValue("curinvtotalamt", curInvTotalAmt);
        this.getModel().setValue("subconclusion", conclusion);
        ComboEdit conclusionCtl = (ComboEdit) this.getControl("subconclusion");
        // The conclusion is required for every row, but the report org becomes required only when
        // the conclusion is reportsup.
        conclusionCtl.setMustInput(true);
        if ("reportsup".equals(conclusion)) {
            OrgEdit subsuporg = (OrgEdit) this.getControl("subsuporg");
            subsuporg.setMustInput(true);
            this.getModel().setValue("subsuporg", supOrg);
        }
        this.getModel().setValue("subfinalstate", finalState);
        //单据已审核且最终状态为“同意”或“不同意”时，显示最终结论
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Mirrors the rule in afterBindData. On a checked bill a final pass or nopass overrides
        // the stored conclusion in the display field.
        if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue()) && ("pass".equals(finalState) || "nopass".equals(finalState))) {
            this.getModel().setValue("showconclusion", finalState);

        }
        this.getModel().setValue("subdescription", auditDesc);
    }

    /**
     * Clicks on other entries are ignored, so only a project-row click refreshes the panel.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        // The source key is compared because this listener is registered on the grid generically
        // and the event carries the clicked control.
        if (StringUtils.equals(ENTRY_PROJECT, source.getKey())) {
            int rowIndex = evt.getRow();
            setRightPanelVal(rowIndex);
        }
    }

    /**
     * Intercepts three operations before they run. addproject opens the picker, and deleteproentry
     * restores the predecessor record while the row is still present. Save and submit are
     * cancelled with a tip when no current project row can be read.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals("addproject", key)) {
            addProject();
        } else if (StringUtils.equals("deleteproentry", key)) {
            // This runs before the platform removes the row, which is why deleteProject can still
            // read the row entity and its pk.
            deleteProject();
        } else if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
            //选择至少一个 待审批项目。
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PROJECT);
            DynamicObject proEntry = this.getModel().getEntryRowEntity(ENTRY_PROJECT, rowIndex);
            if (proEntry == null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一个待审批项目。", "InvestPlanSpecApproEditPlugin_0", "pmgt-pmim-formplugin",
                        new Object[0]));
                return;
            }
        }
    }

    /**
     * 项目card分录hyperlink，打开项目看板
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Finds the clicked row's project and looks up a pmas_pro_approval record whose pro field
        // equals the project pk. The project kanban then opens in a new main tab.
        DynamicObject item = this.getModel().getEntryRowEntity(ENTRY_PROJECT, event.getRowIndex());
        DynamicObject proObj = item.getDynamicObject("project");
        Object proPk = proObj.getPkValue();
        QFilter proFilter = new QFilter("pro", "=", proPk);
        // The id of the project's approval record is passed as proAppId, only if the project has
        // one.
        DynamicObject approveObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{proFilter});
        Map<Object, Object> custormMap = new HashMap<>();
        if (approveObj != null) {
            custormMap.put("proAppId", approveObj.getPkValue());
        }
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmba_projectkanban");
        map.put("customParams", custormMap);
        // The map keys formId and customParams are what createFormShowParameter reads to build the
        // form parameters.
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 删除项目分录时，将其上一条上报记录恢复为最新
     */
    private void deleteProject() {
        // Reads the current project row and loads the claim record whose id equals that row's own
        // pk. If either is missing, nothing is restored.
        int curIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PROJECT);
        DynamicObject proEntryObj = this.getModel().getEntryRowEntity(ENTRY_PROJECT, curIndex);
        if (proEntryObj == null) {
            return;
        }
        //当前分录id
        Object proEntryObjId = proEntryObj.getPkValue();
        QFilter proEntryObjFilter = new QFilter("id", "=", proEntryObjId);
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_ALL, new QFilter[]{proEntryObjFilter});
        if (recordObj == null) {
            return;
        }
        List<DynamicObject> preObjList = new ArrayList<>(10);

        //预目标id
        String preId = (String) recordObj.get("preentryid");
        QFilter preIdFilter = new QFilter("id", "=", Long.parseLong(preId));
        DynamicObject preObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_ALL, new QFilter[]{preIdFilter});
        if (preObj != null) {
            preObj.set("islatest", Boolean.TRUE);
            preObjList.add(preObj);
        }

        // Only the predecessor is saved. When no predecessor is found, the list stays empty and an
        // empty array is passed to save.
        SaveServiceHelper.save(preObjList.toArray(new DynamicObject[preObjList.size()]));
    }

    /**
     * 添加上报项目
     */
    private void addProject() {
        // Opens the claim-record picker. The bill's org must be set and have a name, because it is
        // the superior org the records must have been reported to.
        IDataModel model = this.getModel();

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null || StringUtils.isEmpty(org.getString("name"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写专项审批组织。", "InvestPlanSpecApproEditPlugin_1", "pmgt-pmim-formplugin",
                    new Object[0]));
            return;
        }
        // The period is turned into the text form stored on claim records: four-digit year for a
        // year cycle, year and month joined by a hyphen for a month cycle.
        String investcycle = (String) model.getValue("investcycle");
        String periodStr = "";
        if (StringUtils.equals(investcycle, InvestCycleEnum.Year.getValue())) {
            Date investPeriod = (Date) model.getValue("yearperiod");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
            periodStr = sdf.format(investPeriod);
        } else if (StringUtils.equals(investcycle, InvestCycleEnum.Month.getValue())) {
            Date investPeriod = (Date) model.getValue("monthperiod");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            periodStr = sdf.format(investPeriod);
        }
        // Collects the preentryid of every existing row. Each of those values is the id of a claim
        // record already added, so the not-in filter keeps the same record from being picked
        // twice.
        List<Long> idList = new ArrayList<>(10);
        //分录
        int rowCount = model.getEntryRowCount(ENTRY_PROJECT);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject project = model.getEntryRowEntity(ENTRY_PROJECT, i);
            if (project != null) {
                idList.add(project.getLong("preentryid"));
            }
        }
        QFilter idListFilter = null;
        if (idList != null && !idList.isEmpty()) {
            idListFilter = new QFilter("id", "not in", idList);
        }

        // A record qualifies only when its superior org is this bill's org, its cycle and period
        // match the header, its conclusion is report-to-superior and it is still the latest in its
        // chain.
        QFilter investcycleFilter = new QFilter("entryinvestcycle", "=", investcycle);
        QFilter periodFilter = new QFilter("entryinvestperiod", "=", periodStr);
        QFilter conclusionFilter = new QFilter("conclusion", "=", InvestConclusionEnum.ReportSup.getValue());
        QFilter isLatestFilter = new QFilter("islatest", "=", Boolean.TRUE);
        QFilter filter = new QFilter("suporg.id", "=", org.getPkValue()).and(investcycleFilter).and(periodFilter).and(conclusionFilter).and(isLatestFilter);
        if (idListFilter != null) {
            filter.and(idListFilter);
        }
        // The second argument makes the list multi-select, so closedCallBack may receive several
        // rows at once.
        ListShowParameter para = ShowFormHelper.createShowListForm("pmim_invesclaimtrecord", true);
        para.getListFilterParameter().getQFilters().add(filter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "pmim_invesclaimtrecord");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * After a row delete empties the entry, the form is reset the same way afterBindData does for
     * an empty bill, unlocking cycle and period.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals("deleteproentry", key)) {
            int rowCount = this.getModel().getEntryRowCount(ENTRY_PROJECT);
            if (rowCount == 0) {
                this.getView().setVisible(Boolean.FALSE, "investpanel");
                this.getView().setEnable(Boolean.TRUE, "investcycle");
                this.getView().setEnable(Boolean.TRUE, "yearperiod");
                this.getView().setEnable(Boolean.TRUE, "monthperiod");
            }
        }
    }

    /**
     * Handles the return of the claim-record picker. Callbacks with another action id, or a close
     * with no selection, are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (!StringUtils.equals(closedCallBackEvent.getActionId(), PROJECTRECORD_FORMID) || returnData == null) {
            return;
        }
        ListSelectedRowCollection claimProjectCollection = (ListSelectedRowCollection) returnData;

        List<Object> claimProjectIdList = new ArrayList<>(claimProjectCollection.size());
        for (ListSelectedRow claimProjectRow : claimProjectCollection) {
            claimProjectIdList.add(claimProjectRow.getPrimaryKeyValue());
        }
        // The selected rows only carry primary keys, so the full records, including subentries,
        // are loaded by id with the claim-record entity type.
        DynamicObject[] recordObjs = BusinessDataServiceHelper.load(claimProjectIdList.toArray(), EntityMetadataCache.getDataEntityType(PROJECTRECORD_FORMID));
        if (recordObjs == null || recordObjs.length <= 0) {
            return;
        }
        IDataModel model = this.getModel();
        // 遍历所选上报记录
        for (DynamicObject recordObj : recordObjs) {
            this.getView().setVisible(Boolean.TRUE, "investpanel");
            this.getView().setEnable(Boolean.FALSE, "investcycle");
            this.getView().setEnable(Boolean.FALSE, "yearperiod");
            this.getView().setEnable(Boolean.FALSE, "monthperiod");

            DynamicObject project = (DynamicObject) recordObj.get("project");
            String claimType = (String) recordObj.get("claimtype");
            DynamicObject specialOrg = (DynamicObject) recordObj.get("specialorg");
            DynamicObject specialPerson = (DynamicObject) recordObj.get("specialperson");
            Date claimDate = (Date) recordObj.get("entryclaimdate");
            //计划投资总额、当年投资总额
            BigDecimal planInvTotalAmt = (BigDecimal) recordObj.get("entryinvestamt");
            BigDecimal curInvTotalAmt = (BigDecimal) recordObj.get("entrycurinvestamt");

            boolean isValid = (Boolean) recordObj.get("isvalid");

            // The record's own pk becomes the row's preentryid. setRightPanelVal, deleteProject
            // and the exclusion list in addProject all follow this link back to the record.
            String preId = recordObj.getPkValue().toString();
            String sourceId = recordObj.getString("sourceentryid");
            DynamicObject entryCurrency = (DynamicObject) recordObj.get("entrycurrency");
            String projectNum = recordObj.getString("projectnum");
            String projectName = recordObj.getString("projectname");

            //币种
            model.setValue("currency", entryCurrency);
            int rowIndex = model.createNewEntryRow(ENTRY_PROJECT);
            model.setValue("project", project, rowIndex);
            model.setValue("claimtype", claimType, rowIndex);
            model.setValue("entryinvestamt", planInvTotalAmt, rowIndex);
            model.setValue("entrycurinvestamt", curInvTotalAmt, rowIndex);
            // New rows start as passed, with matching conclusion, display conclusion and final
            // state. The user changes this through subconclusion in the panel.
            model.setValue("conclusion", "pass", rowIndex);
            model.setValue("showconclusion", "pass", rowIndex);
            model.setValue("finalstate", "pass", rowIndex);
            model.setValue("isvalid", isValid, rowIndex);
            model.setValue("preentryid", preId, rowIndex);
            model.setValue("sourceentryid", sourceId, rowIndex);
            model.setValue("entrycurrency", entryCurrency, rowIndex);
            model.setValue("projectnum", projectNum, rowIndex);
            model.setValue("projectname", projectName, rowIndex);
            // The cache is refreshed before selecting the row so the card entry knows the new row.
            // Selecting it makes it the current row that later panel edits target.
            this.getModel().updateCache();
            CardEntry cardEntry = (CardEntry) this.getControl("projectentry");
            cardEntry.selectRows(rowIndex, true);
            model.setValue("declareorg", specialOrg);
            model.setValue("claimperson", specialPerson);
            model.setValue("claimdate", claimDate);
            model.setValue("planinvtotalamt", planInvTotalAmt);
            model.setValue("curinvtotalamt", curInvTotalAmt);
            //新增的项目分录行
            DynamicObject curProjectEntryObj = model.getEntryRowEntity(ENTRY_PROJECT, rowIndex);
            //设置投资概要分录
            setInvestDetailEntry(recordObj, curProjectEntryObj);
            //设置附件分录
            setInvestAttachEntry(recordObj, curProjectEntryObj);
            // The row entity now holds the copied subentries. It is put back at its index and the
            // entry cache is refreshed so the model and view see the added children.
            DynamicObjectCollection entryProjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_PROJECT);
            entryProjects.set(rowIndex, curProjectEntryObj);
            this.getModel().updateEntryCache(entryProjects);

            this.getView().updateView("investentry");
            this.getView().updateView("subentryentity");
        }

    }

    /**
     * Copies the record's attachment rows into the new project row's subentryentity. Each plan
     * attachment gets a fresh pk from DB.genLongId and points at the same file basedata. Every
     * added row gets attchtext set to "text". When the record has no attachment rows, a single
     * empty row is still added, so the subentry always gets at least one row.
     */
    private void setInvestAttachEntry(DynamicObject recordObj, DynamicObject curProjectEntryObj) {
        DynamicObjectCollection oldAttachmentfield = (DynamicObjectCollection) recordObj.get("entryentity");
        DynamicObjectCollection attachCols = curProjectEntryObj.getDynamicObjectCollection("subentryentity");
        DynamicObjectType attachDt = attachCols.getDynamicObjectType();
        DynamicObject attach = null;
        DynamicObject planAttach = null;
        if (oldAttachmentfield != null && oldAttachmentfield.size() > 0) {
            for (DynamicObject oldAttach : oldAttachmentfield) {
                attach = new DynamicObject(attachDt);
                DynamicObjectCollection planAttchCols = attach.getDynamicObjectCollection("planattch");
                DynamicObjectType planAttachDt = planAttchCols.getDynamicObjectType();
                // Rows without plan attachments are still copied as empty rows so the row count
                // matches the source.
                if (oldAttach.getDynamicObjectCollection("planattch").size() > 0) {
                    for (DynamicObject oldPlanAttch : oldAttach.getDynamicObjectCollection("planattch")) {
                        planAttach = new DynamicObject(planAttachDt);
                        long attchmentId = DB.genLongId("t_pmim_planattch");
                        planAttach.set("fpkid", attchmentId);
                        planAttach.set("fbasedataid", oldPlanAttch.getDynamicObject("fbasedataid"));
                        planAttchCols.add(planAttach);
                    }
                    attach.set("planattch", planAttchCols);
                    attach.set("attchtext", "text");
                    attachCols.add(attach);
                } else {
                    attach.set("attchtext", "text");
                    attachCols.add(attach);
                }
            }
        } else {
            attach = new DynamicObject(attachDt);
            attach.set("attchtext", "text");
            attachCols.add(attach);
        }
        this.getModel().updateEntryCache(attachCols);
        this.getView().updateView("subentryentity");
    }

    /**
     * 设置投资概要分录
     */
    public void setInvestDetailEntry(DynamicObject recordObj, DynamicObject curProjectEntryObj) {
        DynamicObjectCollection oldInvestDetailCols = recordObj.getDynamicObjectCollection("investentry");
        DynamicObjectCollection curInvestDetailCols = curProjectEntryObj.getDynamicObjectCollection("investentry");
        DynamicObjectType dt = curInvestDetailCols.getDynamicObjectType();
        if (oldInvestDetailCols != null && oldInvestDetailCols.size() > 0) {
            for (DynamicObject oldInvestDetail : oldInvestDetailCols) {
                DynamicObject investDetail = new DynamicObject(dt);
                investDetail.set("fundsourcetype", oldInvestDetail.get("fundsourcetype"));
                investDetail.set("planinvestamt", oldInvestDetail.get("entryamt"));
                investDetail.set("curinvestamt", oldInvestDetail.get("currententryamt"));
                investDetail.set("comment", oldInvestDetail.get("comment"));
                investDetail.set("formofinvest", oldInvestDetail.get("formofinvest"));
                investDetail.set("investcurrency", oldInvestDetail.get("investcurrency"));
                investDetail.set("scale", oldInvestDetail.get("scale"));

                curInvestDetailCols.add(investDetail);
            }
        }
        this.getModel().updateEntryCache(curInvestDetailCols);
        this.getView().updateView("investentry");

    }

    /**
     * Keeps the current project row in step with the right-hand panel. Only the first change in
     * the change set is read, which fits the single-field edits these panel fields make.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int curIndex = -1;
        switch (key) {
            // pass and nopass are final at once: the conclusion, display conclusion and final
            // state of the current row, plus the panel's final state, all take the new value.
            case "subconclusion":
                curIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PROJECT);
                if ("pass".equals(propValue)) {
                    this.getModel().setValue("subfinalstate", "pass");
                    this.getModel().setValue("conclusion", "pass", curIndex);
                    this.getModel().setValue("showconclusion", "pass", curIndex);
                    this.getModel().setValue("finalstate", "pass", curIndex);
                    // Clearing subsuporg fires the subsuporg case below, which also clears suporg
                    // on the current row. The report org is no longer required.
                    ((OrgEdit) this.getControl("subsuporg")).setMustInput(false);
                    this.getModel().setValue("subsuporg", null, curIndex);
                } else if ("nopass".equals(propValue)) {
                    this.getModel().setValue("subfinalstate", "nopass");
                    this.getModel().setValue("conclusion", "nopass", curIndex);
                    this.getModel().setValue("showconclusion", "nopass", curIndex);
                    this.getModel().setValue("finalstate", "nopass", curIndex);
                    // Same as for pass: the report org of the current row is cleared through the
                    // subsuporg case, and is no longer required.
                    ((OrgEdit) this.getControl("subsuporg")).setMustInput(false);
                    this.getModel().setValue("subsuporg", null, curIndex);
                } else if ("reportsup".equals(propValue)) {
                    //单据已审核且最终状态为同意或不同意时，保留最终状态
                    String finalState = (String) this.getModel().getValue("finalstate", curIndex);
                    String billStatus = (String) this.getModel().getValue("billstatus");
                    if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue()) && ("pass".equals(finalState) || "nopass".equals(finalState))) {
                        this.getModel().setValue("finalstate", finalState, curIndex);
                        this.getModel().setValue("showconclusion", finalState);
                    } else {
                        OrgEdit subSupOrg = (OrgEdit) this.getControl("subsuporg");
                        subSupOrg.setMustInput(true);
                        //根据主管组织配置和项目分类设置上报组织
                        setReportOrg(curIndex);
                        this.getModel().setValue("subfinalstate", "auditing");
                        this.getModel().setValue("conclusion", "reportsup", curIndex);
                        this.getModel().setValue("showconclusion", null, curIndex);
                        this.getModel().setValue("finalstate", "auditing", curIndex);
                    }

                }
                break;
            // The description typed in the panel is copied to the current row's audit description.
            case "subdescription":
                curIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PROJECT);
                this.getModel().setValue("entryauditdesc", propValue, curIndex);
                break;
            // Any change to the panel's report org, including the clears done by pass and nopass,
            // is copied to the current row's suporg.
            case "subsuporg":
                curIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PROJECT);
                this.getModel().setValue("suporg", propValue, curIndex);
                break;
            default:
                break;
        }

    }

    /**
     * 设置右侧 主管部门，根据项目结合配置查找
     */
    private void setReportOrg(int curIndex) {
        QFilter billFilter = new QFilter("billcode.number", "=", "pmim_specialapproval");
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
        DynamicObject reqOrgConf = BusinessDataServiceHelper.loadSingle("pmbs_reqorgconf", "billcode,entryentity,reportorg,declarateorg,enable,projectkind", new QFilter[]{billFilter, enableFilter});
        if (reqOrgConf == null) {
            return;
        }
        DynamicObjectCollection entryEntity = reqOrgConf.getDynamicObjectCollection("entryentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject kind = project.getDynamicObject("group");
        if (org != null) {
            DynamicObject reportOrg = null;
            //逐级向上查找项目分类对应的上报组织
            while (kind != null) {
                reportOrg = getReportOrg(org, kind, entryEntity);
                if (reportOrg != null) {
                    this.getModel().setValue("subsuporg", reportOrg, curIndex);
                    break;
                }
                kind = BusinessDataServiceHelper.loadSingle(kind.getPkValue(), "bd_projectkind");
                kind = kind.getDynamicObject("parent");
            }
            // After the chain runs out with no match, config rows with an empty project kind are
            // searched. The result is written even when null, which clears subsuporg.
            if ((kind == null) && (reportOrg == null)) {
                //最顶层还得重新循环 获取一遍
                reportOrg = getReportOrg(org, kind, entryEntity);
                this.getModel().setValue("subsuporg", reportOrg, curIndex);
            }
            return;
        }
    }

    /**
     * Returns the report org of the first config row, in stored order, whose project kind matches
     * by pk text and whose declaring-org list contains the bill org. A null kind matches only rows
     * with an empty project kind, and a non-null kind never matches such rows. If no row
     * qualifies, the result is null.
     */
    private DynamicObject getReportOrg(DynamicObject org, DynamicObject kind, DynamicObjectCollection entryEntity) {
        for (DynamicObject entryRow : entryEntity) {
            DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
            //项目分类需与配置行一致，均为空时也视为匹配
            if (kind != null ? (projectKind == null || !StringUtils.equals(projectKind.getPkValue().toString(), kind.getPkValue().toString())) : (projectKind != null)) {
                continue;
            } else {
                DynamicObjectCollection declarateOrgList = entryRow.getDynamicObjectCollection("declarateorg");
                for (DynamicObject declarateOrg : declarateOrgList) {
                    // declarateorg is a multi-select basedata field, so each element wraps the org
                    // in fbasedataid.
                    if (declarateOrg.getDynamicObject("fbasedataid").getPkValue().equals(org.getPkValue())) {
                        return entryRow.getDynamicObject("reportorg");
                    }
                }
            }
        }
        return null;
    }

    /**
     * When the panel conclusion is report-to-superior, the report-org list offered by F7 excludes
     * the bill's own org and the declaring org. This way a project cannot be reported to itself or
     * back to its claimant.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if ("subsuporg".equals(key)) {
            //结论为上报上级时，排除专项审批组织和申报组织
            String subConclusion = dataEntity.getString("subconclusion");
            if (InvestConclusionEnum.ReportSup.getValue().equals(subConclusion)) {
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    qFilters.add(new QFilter("id", "!=", org.getPkValue()));
                }
                DynamicObject declareOrg = dataEntity.getDynamicObject("declareorg");
                if (declareOrg != null) {
                    qFilters.add(new QFilter("id", "!=", declareOrg.getPkValue()));
                }

            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

}
