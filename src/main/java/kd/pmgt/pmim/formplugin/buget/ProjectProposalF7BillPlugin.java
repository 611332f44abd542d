/*
 * Drives the form for one renewal entry of a project proposal. Several handlers read the same
 * custom parameters (the parent id under pmim_projectproposal, selectRow, type and modify) and
 * reload the parent bill from them. A new form is filled from the parent and, for an adjustment,
 * from the selected pmsgentry row, while binding an existing entry with modify set may lock its
 * fields. Before save the code checks the year and report org, derives the quote and approved
 * amounts, and copies the parent's fund sources into the form. After a save that persisted, it
 * reloads the stored record and passes it to ProjectProposalHelper to write back into the parent,
 * and toggling reportbudget looks up and shows or hides the report org.
 */
package kd.pmgt.pmim.formplugin.buget;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.projectProposal.AddPmsgEntryTypeEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;
import kd.pmgt.pmim.business.helper.ProjectProposalHelper;
import kd.pmgt.pmim.formplugin.base.AbstractPmimFormPlugin;

/**
 * 上报投资预算多次表单插件
 */
public class ProjectProposalF7BillPlugin extends AbstractPmimFormPlugin {
    // 保存
    protected static final String DO_SAVE = "save";
    private static String investBudgeConWay1 = "remindercontrol";
    private static String investBudgeConWay2 = "strictcontrol";


    /**
     * Restrictions are applied only when the modify parameter is true; a missing modify counts as
     * false. The model's changed flag is cleared at the end in every case.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean modify = (Boolean) formShowParameter.getCustomParam("modify");
        // 项目申报单的 来源编码
        String billid = (String) formShowParameter.getCustomParam("pmim_projectproposal");
        // 获取 项目申报单 数据id
        Long projectProposalId = Long.parseLong(billid);
        // 查询 项目申报单 单据实体
        DynamicObject projectProposal =
                BusinessDataServiceHelper.loadSingle(projectProposalId, "pmim_projectproposal");
        // The unboxing comparison runs only after the null check, so an absent modify skips the
        // whole block instead of failing.
        if (modify != null && modify == true) {
            // 获取子单集合
            DynamicObjectCollection pmsgEntries =
                    projectProposal.getDynamicObjectCollection("pmsgentry");
            // 选中的子单选
            int selectRow = (int) formShowParameter.getCustomParam("selectRow");
            // Row 0 is the first entry of the parent. Only for that row is the caller's createorg
            // written into the model and the field hidden.
            if (selectRow == 0) {
                Object createOrg = formShowParameter.getCustomParam("createorg");
                //设置组织到单据里
                this.getModel().setValue("createorg", createOrg);
                // 隐藏 创建组织
                this.getView().setVisible(false, new String[]{"createorg"});
            }
            // selectRow must be a valid index into the parent's pmsgentry collection, and the same
            // row is used again by the save handlers.
            DynamicObject pmsgEntry = pmsgEntries.get(selectRow);
            // 申报年份
            int declareYear = projectProposal.getDate("year")
                    .toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            // Both dates are converted to calendar years in the server's default time zone. A
            // proposal year and an entry year that fall in the same calendar year compare equal
            // whatever their month or day.
            int entryYear =
                    pmsgEntry.getDate("pmsgentry_year")
                            .toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();

            // 获取父单业务状态
            String bizStatus = projectProposal.getString("bizstatus");
            Boolean isQuote = pmsgEntry.getBoolean("pmsgentry_isquote");
            Boolean isReport = pmsgEntry.getBoolean("pmsg_reportbudget");

            // 修改子单 有 引入的预算，或者 修改子单 设置为了上报，均不允许在修改
            Boolean autoBring = declareYear == entryYear &&
                    BigDecimal.ONE.compareTo((BigDecimal) this.getModel().getValue("version")) == 0;
            // The fields are locked in any of four cases. The first is autoBring: same year and a
            // model version of exactly 1, compared with compareTo so that 1.00 also matches. The
            // others are an entry that is both quoted and reported, and a parent business status
            // of cancelled or completed. Only the autoBring case leaves attachments and save
            // usable.
            if (autoBring ||
                    isQuote && isReport ||
                    BizStatusEnum.CANCEL.getValue().equals(bizStatus) ||
                    BizStatusEnum.COMPLETE.getValue().equals(bizStatus)) {
                // 锁定页面的校验
                this.lockField();
                // 引入申请年份 且 版本号为 1的才放开
                if (autoBring) {
                    // 放开附件
                    this.getView().setEnable(true, new String[]{"attachmentfield"});
                    // 放开保存
                    this.getView().setEnable(true, new String[]{"bar_save"});
                } else {
                    // In the other three lock cases the attachment field and the save button are
                    // disabled too, so the entry cannot be saved from this form.
                    this.getView().setEnable(false, new String[]{"attachmentfield"});
                    this.getView().setEnable(false, new String[]{"bar_save"});
                }
            }
            // 调整 的子单，不允许 修改 申请年份
            String type =
                    (String) formShowParameter.getCustomParam("type");
            // Separately from the lock above, an adjustment always keeps year disabled, the same
            // as a newly created adjustment in afterCreateNewData.
            if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)) {
                this.getView().setEnable(false, new String[]{"year"});
            }
        }
        // Clears the changed flag so that the setValue calls made while binding do not leave the
        // model marked as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * Fills a newly created entry from the parent proposal. reportorg and createorg start hidden,
     * and reportorg is shown again only for an adjustment of an entry that was reported.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"reportorg"});
        this.getView().setVisible(false, new String[]{"createorg"});
        // 获取页面连续报参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 项目申报单的 来源编码
        String billid = (String) formShowParameter.getCustomParam("pmim_projectproposal");
        // 获取 项目申报单 数据id
        Long projectProposalId = Long.parseLong(billid);
        // 查询 项目申报单 单据实体
        DynamicObject projectProposal =
                BusinessDataServiceHelper.loadSingle(projectProposalId, "pmim_projectproposal");

        //设置单据编号
        String entityName = "pmim_projectproposal_f7";
        DynamicObject entity = this.getModel().getDataEntity();
        String orgId = String.valueOf(RequestContext.get().getOrgId());
        // The code rule is looked up for this form's entity under the current request's org. When
        // a rule exists it generates the number, and otherwise the parent's billno is reused.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityName, entity, orgId);
        if (null != codeRuleInfo) {
            this.getModel().setValue("number", CodeRuleServiceHelper.getNumber(codeRuleInfo, this.getModel().getDataEntity()));
        } else {
            // 设置单据编号 继承申请单据的单据编号
            this.getModel().setValue("number", projectProposal.get("billno"));
        }

        // 单据名称 继承申请单据的名称
        this.getModel().setValue("name", projectProposal.get("billname"));
        // 项目申报主数据id 来源申请单据id 项目类型 项目申请主数据id
        this.getModel().setValue("projectproposalid", projectProposal.get("id"));
        this.getModel().setValue("projectkind", projectProposal.get("projectkind"));
        // org and sourceorg both take the parent's org, so the new entry starts out belonging to
        // the same organisation as the proposal.
        this.getModel().setValue("org", projectProposal.get("org"));
        this.getModel().setValue("sourceorg", projectProposal.get("org"));
        // 选中的子单选
        int selectRow =
                (int) formShowParameter.getCustomParam("selectRow");
        String type =
                (String) formShowParameter.getCustomParam("type");
        DynamicObjectCollection pmsgEntries =
                projectProposal.getDynamicObjectCollection("pmsgentry");
        // For the version, an adjustment takes the selected entry's version plus one, so entry
        // version 2 gives 3. A resubmission starts again at 1, and any other type leaves the
        // model's default version.
        if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)) {
            // 获取子单版本号
            BigDecimal version =
                    pmsgEntries.get(selectRow).getBigDecimal("version");
            this.getModel().setValue("version", version.add(BigDecimal.ONE));
        } else if (AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type)) {
            // 重新申报版本号为1
            this.getModel().setValue("version", BigDecimal.ONE);
        }
        // For an adjustment, the year, the five amounts, the reportbudget flag and the report org
        // come from the selected entry, and year is locked so the new version stays on the same
        // year.
        if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type)) {
            // 获取子单数据
            DynamicObject pmsgEntry = pmsgEntries.get(selectRow);
            // 锁定 申请年份字段
            this.getView().setEnable(false, new String[]{"year"});
            // 同步子单的申请年份数据到单据中
            this.getModel().setValue("year",
                    pmsgEntry.getDate("pmsgentry_year"));
            // 预算概算当前金额
            this.getModel().setValue("yearbugamt",
                    pmsgEntry.getBigDecimal("pmsgentry_yearbugamt"));
            // 可行性研究当前金额
            this.getModel().setValue("yearfiamt",
                    pmsgEntry.getBigDecimal("pmsgentry_yearfiamt"));
            // 跟踪审计定案金额
            this.getModel().setValue("arrearsamt",
                    pmsgEntry.getBigDecimal("pmsgentry_arrearsamt"));
            // 上年申请金额
            this.getModel().setValue("lastyearbugamt",
                    pmsgEntry.getBigDecimal("pmsgentry_lastyearbugamt"));
            // 上年申请金额
            this.getModel().setValue("lastyearfiamt",
                    pmsgEntry.getBigDecimal("pmsgentry_lastyearfiamt"));
            // 是否上报预算：
            this.getModel().setValue("reportbudget",
                    pmsgEntry.getBoolean("pmsg_reportbudget"));
            // 如果为上报预算，需要设置 组织
            if (pmsgEntry.getBoolean("pmsg_reportbudget")) {
                // reportorg is made visible and filled from the entry only when that entry was
                // reported; otherwise it stays hidden as set at the top of this method.
                this.getView().setVisible(true, new String[]{"reportorg"});
                this.getModel().setValue("reportorg",
                        pmsgEntry.getDynamicObject("pmsg_reportorg"));
            }
        }

        // Refreshes the content panel so that the values and enable states set above are shown.
        this.getView().updateView("conentpanel");

        // Adjustments and resubmissions both mark the data source as the project proposal; other
        // types leave datasource untouched.
        if (AddPmsgEntryTypeEnum.ADJUST.getValue().equals(type) || AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type)) {
            // 如果调整或重新申报，申请来源为 项目申报单
            this.getModel().setValue("datasource", "projectProposal");
        }
        // 传入币种则设置币种
        String currency = (String) formShowParameter.getCustomParam("currency");
        // currency arrives as a string id and is stored as a long primary key; a missing or empty
        // value leaves the current currency unchanged.
        if (StringUtils.isNotEmpty(currency)) {
            this.getModel().setValue("currency", Long.parseLong(currency));
        }
    }

    /**
     * 锁定页面字段
     * 锁定字段 设置 组织，申请类型。申请年份
     */
    private void lockField() {
        // Disables the year, the reportbudget flag, the five amount fields and reportorg.
        // Attachments and the save button are left for the caller to enable or disable.
        this.getView().setEnable(false, new String[]{"year"});
        this.getView().setEnable(false, new String[]{"reportbudget"});
        this.getView().setEnable(false, new String[]{"yearbugamt"});
        this.getView().setEnable(false, new String[]{"yearfiamt"});
        this.getView().setEnable(false, new String[]{"arrearsamt"});
        this.getView().setEnable(false, new String[]{"lastyearbugamt"});
        this.getView().setEnable(false, new String[]{"lastyearfiamt"});
        this.getView().setEnable(false, new String[]{"reportorg"});
        // One panel refresh after all the disables, so the locked state becomes visible.
        this.getView().updateView("conentpanel");
    }

    /**
     * Validates and completes the model before a save. A failed check shows a tip, cancels with
     * setCancel(true) and returns before any field is written.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the save operation is handled here; any other operation key passes through
        // unchanged.
        if (operateKey.equals(DO_SAVE)) {
            Object billYear = this.getModel().getValue("year");
            if (billYear == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择续报年度。", "ProjectProposalF7BillPlugin_0",
                                "pmgt-pmim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean report = (Boolean) this.getModel().getValue("reportbudget");
            DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
            // A report org is required only when reporting is on; with reporting off, an empty
            // reportorg is accepted.
            if(report && reportOrg == null){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择上报组织。", "ProjectProposalF7BillPlugin_1",
                                "pmgt-pmim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 项目申报单的 来源编码
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billid = (String) formShowParameter.getCustomParam("pmim_projectproposal");
            // 获取 项目申报单 数据id
            Long projectProposalId = Long.parseLong(billid);
            // 查询 项目申报单 单据实体
            DynamicObject projectProposal =
                    BusinessDataServiceHelper.loadSingle(projectProposalId, "pmim_projectproposal");
            // type is stored as declaretype, and the parent's billstatus is copied into status so
            // the entry carries the parent's state.
            String type =
                    (String) formShowParameter.getCustomParam("type");
            // 赋值申请类型
            this.getModel().setValue("declaretype", type);
            // 父单依赖到明细中， 设置父单状态
            this.getModel().setValue("status", projectProposal.getString("billstatus"));

            Boolean isReport = (Boolean) this.getModel().getValue("reportbudget");
            // 不上报预算设置是否引用 关联申请预算
            if (!isReport) {
                this.getModel().setValue("budgetapplyresult",
                        "PASS");
                this.getModel().setValue("isquote", Boolean.TRUE);
                this.getModel().setValue("yearbugappamt",
                        this.getModel().getValue("yearbugamt"));
                this.getModel().setValue("yearfiappamt",
                        this.getModel().getValue("yearfiamt"));
            } else {
                // 上报设置为 不引用
                this.getModel().setValue("budgetapplyresult", null);
                this.getModel().setValue("isquote", Boolean.FALSE);
                this.getModel().setValue("yearbugappamt", BigDecimal.ZERO);
                this.getModel().setValue("yearfiappamt",
                        BigDecimal.ZERO);
            }

            Boolean modify = (Boolean) formShowParameter.getCustomParam("modify");
            DynamicObject entity = this.getModel().getDataEntity();
            // The import check runs only when a new resubmission is created; a missing "modify"
            // counts as false. The helper receives args, so it can cancel the save.
            if (!Boolean.TRUE.equals(modify) && AddPmsgEntryTypeEnum.RESUBMIT.getValue().equals(type)) {
                // The check runs after declaretype and the amounts above are set, so it sees the
                // values that are about to be saved.
                ProjectProposalHelper.checkEnable2Import(entity, this.getView(), args);
            }

            // 同步申报项目中关联资金信息
            DynamicObjectCollection funSources = projectProposal.getDynamicObjectCollection("sourceentry");
            // The form's fund source rows are replaced, not merged, by the parent's sourceentry
            // rows. When the parent has none, the form's existing rows are kept as they are.
            if (funSources.size() > 0) {
                DynamicObjectCollection sourceEntry = this.getModel().getEntryEntity("funsourceentry");
                sourceEntry.clear();
                funSources.forEach(funSource -> {
                    DynamicObject source = sourceEntry.addNew();
                    // seq is read after addNew, so the rows are numbered 1, 2, 3 in the parent's
                    // order.
                    source.set("seq", sourceEntry.size());
                    source.set("fundsourcetype", funSource.getDynamicObject("sourceentry_fundresource"));
                    source.set("investcurrency", funSource.getDynamicObject("sourceentry_currency"));
                    source.set("entryamt", funSource.getBigDecimal("sourceentry_amount"));
                    source.set("formofinvest", funSource.getString("sourceentry_formofinvest"));
                    // currententryamt is read under that same name from the parent, while the
                    // other fields use the sourceentry_ prefix.
                    source.set("currententryamt", funSource.getBigDecimal("currententryamt"));
                    source.set("scale", funSource.getBigDecimal("sourceentry_scale"));
                    source.set("comment", funSource.getString("sourceentry_remark"));
                });
                // Pushes the rebuilt collection back into the model's entry cache after the rows
                // were added directly to it.
                this.getModel().updateEntryCache(sourceEntry);
            }
        }

    }

    /**
     * Writes back to the parent only if a record with this primary key now exists in
     * pmim_projectproposal_f7. The stored record is reloaded instead of using the in-form entity,
     * then passed with modify, type and selectRow to the helper.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作标识
        String operateKey = formOperate.getOperateKey();
        // 保存操作
        if (operateKey.equals(DO_SAVE)) {
            // 判断单据是否已保存
            if (QueryServiceHelper.exists("pmim_projectproposal_f7",
                    this.getModel().getDataEntity().getPkValue())) {
                // 获取单据实体
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(
                        this.getModel().getDataEntity().getPkValue(),
                        "pmim_projectproposal_f7");
                // 同步数据到 申报项目
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Boolean modify = (Boolean) formShowParameter.getCustomParam("modify");
                // 选中的子单选
                int selectRow = (int) formShowParameter.getCustomParam("selectRow");
                String type =
                        (String) formShowParameter.getCustomParam("type");
                ProjectProposalHelper.syncProjectProposalF72BillData(entity, modify, type, selectRow);
            }
        }
    }

    /**
     * Only a change to reportbudget is handled, and only the first entry of the change set is
     * read.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case "reportbudget":
                // 如果为上报预算，需要设置 组织
                if ((Boolean) newValue) {
                    DynamicObject projectKind =
                            (DynamicObject) this.getModel().getValue("projectkind");
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    this.getView().setVisible(true, new String[]{"reportorg"});
                    if (projectKind != null && org != null) {
                        DynamicObject reportOrg =
                                ReportConfigUtils.gainReportorg(String.valueOf(projectKind.getPkValue()),
                                        String.valueOf(org.getPkValue()),
                                        "pmim_projectproposal");
                        if (reportOrg == null) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString(
                                            "请先在“项目云>基础资料>上报组织层级设置”中维护上报组织，当前“上报组织设置”为空。",
                                            "ProjectProposalF7BillPlugin_3",
                                            "pmgt-pmim-formplugin", new Object[0]));
                            // The checkbox is set back to false inside beginInit/endInit so that
                            // this change does not raise propertyChanged again and re-enter this
                            // handler. The view is then refreshed by hand, and reportorg is made
                            // optional and hidden again, as when the box is unchecked.
                            this.getModel().beginInit();
                            this.getModel().setValue("reportbudget", Boolean.FALSE);
                            this.getModel().endInit();
                            this.getView().updateView(name);
                            ((BasedataEdit) this.getControl("reportorg")).setMustInput(false);
                            this.getView().setVisible(false, new String[]{"reportorg"});
                            // This break leaves the switch at once, skipping both
                            // setMustInput(true) and the final refresh of reportorg.
                            break;
                        } else {
                            this.getModel().setValue("reportorg", reportOrg);
                        }
                    }
                    ((BasedataEdit) this.getControl("reportorg")).setMustInput(true);
                } else {
                    // Turning reporting off clears reportorg, makes it optional and hides it,
                    // which matches the save check that asks for it only when reporting is on.
                    this.getModel().setValue("reportorg", null);
                    ((BasedataEdit) this.getControl("reportorg")).setMustInput(false);
                    this.getView().setVisible(false, new String[]{"reportorg"});
                }
                // Refreshes reportorg after its value, visibility and required flag have changed
                // on either branch.
                this.getView().updateView("reportorg");
                break;
            default:
                break;
        }
    }

}
