/*
 * Drives the edit form of a strategic annual investment plan bill. Its tree entry lists
 * subordinate organizations, each with two past years of actual spending and three years of
 * planned amounts. A new bill either copies an adjusted bill as its next version, or checks for a
 * parent plan that already allots this org an amount for the chosen year; that allotment fills the
 * header total. Operations are checked in beforeDoOperation, and for submit, take-effect and
 * unaudit a confirm dialog cancels the operation, after which the OK branch of confirmCallBack
 * re-invokes it with the afterConfirm option variable set. The page cache carries the previous
 * year, the previous money unit and the parent-allotted total between change events.
 */
package kd.pmgt.pmim.formplugin.tacticinvestplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmim.EffectStatusEnum;
import kd.pmgt.pmbs.common.enums.pmim.IssueStatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmim.business.helper.TacticInvestPlanAmountHelper;
import kd.pmgt.pmim.business.helper.TacticInvestPlanImportHelper;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

/**
 * @Description 战略型年度投资规划单据编辑插件
 */
public class TacticInvestPlanEditPlugin extends AbstractPmimBillPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * 二次弹框事件标识
     */
    private static final String OP_AFTER_CONFIRM = "afterConfirm";

    /**
     * 总额确认二次弹框事件标识
     */
    private static final String CONFIRM_TOTAL_AMOUNT = "confirmTotalAmount";

    /**
     * 上级落实的投资总额
     */
    private static final String PARENT_AMOUNT = "parentAmount";

    /**
     * 附件域标识
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * 修改年度时，缓存之前的年度
     */
    private static final String PAGE_CACHE_YEAR = "beforeSelectYear";

    /**
     * 修改金额单位时，缓存之前的金额单位
     */
    private static final String PAGE_CACHE_AMT_UNIT = "beforeSelectAmtUnit";

    /**
     * Registers this plugin as the F7 listener of the header org field, so beforeF7Select can
     * narrow the organizations offered there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgBaseDataEdit = this.getView().getControl("org");
        orgBaseDataEdit.addBeforeF7SelectListener(this);

    }

    /**
     * 复制
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 复制后的处理
        Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
        // Runs only when the form was opened with an adjustId custom parameter. The bill it names
        // is loaded, and its header, tree rows and attachments become a new version of it. Without
        // the parameter a plain new bill is left untouched here.
        if (adjustId != null) {
            // A fresh primary key is assigned first because the attachment copy at the end of this
            // block uses this bill's pk as its destination.
            this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmim_tacticinvestplan");
            // The next version adds one to the source version and keeps one decimal, so 1.0
            // becomes 2.0 and 2.5 becomes 3.5.
            BigDecimal newVersion = adjust.getBigDecimal("version").add(BigDecimal.ONE).setScale(1, RoundingMode.HALF_UP);
            this.getModel().setValue("org", adjust.get("org"));
            String oldVersion = adjust.getBigDecimal("version").setScale(1, RoundingMode.HALF_UP).toPlainString();
            String oldVersionFlag = String.format("%s%s", "&", oldVersion);
            String newVersionFlag = String.format("%s%s", "&", newVersion);
            String billName = adjust.getString("billname");
            // The name carries the version as an "&" suffix. "Plan&1.0" becomes "Plan&2.0" by
            // replacing the old flag, while a name without the old flag, such as "Plan", gets
            // "&2.0" appended.
            if (billName.contains(oldVersionFlag)) {
                this.getModel().setValue("billname",billName.replace(oldVersionFlag, newVersionFlag));
            } else {
                this.getModel().setValue("billname",
                        String.format("%s%s%s", adjust.getString("billname"), "&", newVersion.toPlainString()));
            }
            this.getModel().setValue("version", newVersion);
            this.getModel().setValue("year", adjust.get("year"));
            this.getModel().setValue("currencyfield", adjust.get("currencyfield"));
            this.getModel().setValue("totalinvestamount", adjust.get("totalinvestamount"));
            this.getModel().setValue("explain", adjust.get("explain"));
            this.getModel().setValue("orglevel", adjust.get("orglevel"));
            this.getModel().setValue("monetaryunit", adjust.get("monetaryunit"));
            DynamicObjectCollection entries = adjust.getDynamicObjectCollection("treeentryentity");
            // createEntryData gives the copied rows newly generated ids and remaps their parent
            // links, so the new bill does not share row keys with the source bill.
            this.createEntryData(this.getModel().getEntryEntity("treeentryentity"), entries);
            // The copied amounts go through the same unit conversion as afterLoadData, using the
            // monetary unit just copied into the header; a blank unit is treated as 1.
            List<String> amountNameList = TacticInvestPlanAmountHelper.getAmountName(this.getModel().getDataEntity());
            String moneyUnit = this.getModel().getDataEntity().getString("monetaryunit");
            BigDecimal unit = StringUtils.isBlank(moneyUnit) ? BigDecimal.ONE : new BigDecimal(moneyUnit);
            TacticInvestPlanAmountHelper.convertMoneyUnit(this.getModel().getDataEntity(), unit, false, amountNameList);
            this.getView().updateView("treeentryentity");
            // The source total is kept in the page cache, so a later change of monetary unit in
            // propertyChanged recomputes the header total from this value instead of from the
            // displayed one.
            this.getPageCache().put(PARENT_AMOUNT, adjust.get("totalinvestamount").toString());

            // 复制附件
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            // Files in the source bill's attachment panel are copied to the same panel of this
            // bill, which is identified by its form id and the pk assigned above.
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENT_PANEL,
                    destinationFormId, destinationBillId, ATTACHMENT_PANEL);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 只允许选择近三年的单据年度
        final DateEdit year = this.getView().getControl("year");
        // The year picker is bounded by a minimum taken two years back from the start of the
        // current year and a maximum at the current year's end. This matches the existing note
        // that only the last three years may be chosen.
        Date initDate = DateUtil.getYearStartTime(new Date());
        year.setMinDate(DateUtil.getBeforeOrNextYearDate(initDate, false, 2));
        year.setMaxDate(DateUtil.getYearEndTime(new Date()));

        // 修改表体年度显示
        Date selectYear = (Date) this.getModel().getValue("year");
        // Column headers are relabelled only when a year is already set, as on a loaded or copied
        // bill; a new bill without a year keeps the default headers.
        if (selectYear != null) {
            this.changeEntryHeaderYear(selectYear);
        }
        // 赋计算百分比初始值
        this.getModel().setValue("percent", new BigDecimal("20"));

    }

    /**
     * Runs after a stored bill is loaded. Every amount field returned by
     * TacticInvestPlanAmountHelper.getAmountName is converted with the header monetary unit, with
     * a blank unit treated as 1, and the tree grid is redrawn to show the converted values.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 加载数据后，默认根据单据金额单位，进行金额转化
        List<String> amountNameList = TacticInvestPlanAmountHelper.getAmountName(this.getModel().getDataEntity());
        String moneyUnit = this.getModel().getDataEntity().getString("monetaryunit");
        BigDecimal unit = StringUtils.isBlank(moneyUnit) ? BigDecimal.ONE : new BigDecimal(moneyUnit);
        TacticInvestPlanAmountHelper.convertMoneyUnit(this.getModel().getDataEntity(), unit, false, amountNameList);
        this.getView().updateView("treeentryentity");
    }

    /**
     * 绑数后：新增状态下校验当前组织的父组织是否已落实投资额；
     * 若父组织已落实，提示用户本组织不允许落实投资额；反之，进行赋值，给下级落实投资额总额。
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The parent-allotment check runs before super, and only in add-new status. Viewing or
        // editing a saved bill therefore never clears its year or overwrites its total here.
        BillShowParameter billShowParameter = (BillShowParameter) ((BillView) e.getSource()).getFormShowParameter();

        // 判断是否为新增状态
        if (BillOperationStatus.ADDNEW.getValue() == billShowParameter.getBillStatus().getValue()) {
            this.validateCompile();
        }

        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key selects the check. A failed check calls setCancel(true) so the
        // operation does not run; a confirm dialog also cancels it and leaves the decision to
        // confirmCallBack.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // 提交前校验合计数是否等于投资总额
            case "submit":
                DynamicObjectCollection submitEntryEntity = this.getModel().getEntryEntity("treeentryentity");
                // When validateMustInput returns false it has already shown its tip and cancelled
                // the submit, so nothing more is done.
                boolean validate = this.validateMustInput(args, submitEntryEntity);
                if (!validate) {
                    return;
                }
                // step4、计算表体“今年投资规划额”总额
                BigDecimal currentSummary = submitEntryEntity.stream()
                        .filter(dyn -> dyn.getLong("pid") ==0L)
                        .map(dyn -> dyn.getBigDecimal("currentyearamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // step5、若当前组织没有上级组织，不校验是否小于表头“投资总额”
                // step6、若当前组织有上级组织，判断表体“今年投资规划额”总额与表头“投资总额”是否一致，不一致进行提示
                long currentOrgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
                // 集团顶级组织ID不校验
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                // The sum covers only top-level rows (pid 0), because each parent row already
                // holds the rolled-up total of its children; top rows of 100 and 50 give 150. The
                // group root org has no allotment above it, so its header total simply becomes
                // that sum and no comparison is made.
                if (rootOrgId == currentOrgId) {
                    this.getModel().setValue("totalinvestamount", currentSummary);
                    // Keeps the model cache in step with the total just written before the submit
                    // goes on.
                    this.getModel().updateCache();
                    break;
                }

                BigDecimal currentAmount = this.getModel().getDataEntity().getBigDecimal("totalinvestamount");

                // A positive flag means the plan exceeds the header total and a negative one means
                // it falls short. The two cases differ only in the dialog text, and equal amounts
                // skip the dialog altogether.
                int compareFlag = currentSummary.compareTo(currentAmount);
                if (compareFlag != 0) {
                    // 判断是否需要二次弹框
                    RefObject<String> afterConfirm = new RefObject<>();
                    // The variable is present only when confirmCallBack re-invokes submit after
                    // the user accepted the difference, so the dialog is shown once per submit
                    // attempt.
                    boolean confirm = formOperate.getOption().tryGetVariableValue(OP_AFTER_CONFIRM, afterConfirm);
                    if (!confirm) {
                        String moneyUnit = this.getModel().getDataEntity().getString("monetaryunit");
                        ComboProp comboProp =  (ComboProp) this.getModel().getProperty("monetaryunit");
                        // The display name of the selected monetary-unit item follows each amount
                        // in the message. Both amounts are rounded to the currency precision by
                        // setAmtScale before they are shown.
                        String displayName = comboProp.getItemByName(moneyUnit);

                        if (compareFlag > 0) {
                            this.getView().showConfirm(
                                    String.format(ResManager.loadKDString("年度规划投资额%1$s、%2$s，超过上级下达的年度投资总额%3$s、%4$s，是否继续？",
                                            "TacticInvestPlanEditPlugin_33", "pmgt-pmim-formplugin"),
                                            setAmtScale(currentSummary), displayName, setAmtScale(currentAmount), displayName),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_TOTAL_AMOUNT, this));
                        }else {
                            this.getView().showConfirm(
                                    String.format(ResManager.loadKDString("年度规划投资额%1$s、%2$s，小于上级下达的年度投资总额%3$s、%4$s，是否继续？",
                                            "TacticInvestPlanEditPlugin_34", "pmgt-pmim-formplugin"),
                                            setAmtScale(currentSummary), displayName, setAmtScale(currentAmount), displayName),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_TOTAL_AMOUNT, this));
                        }
                        // The submit is cancelled while the dialog is open. OK in confirmCallBack
                        // writes the sum into the header total and submits again.
                        args.setCancel(true);
                    }
                }
                break;

            // 自动取数
            case "autoload":

                // 获取当前单据所属年度
                Object selectYear = this.getModel().getValue("year");
                // Auto-fetch needs a year, because the prior-year actuals and the earlier plans
                // are all looked up relative to it.
                if (selectYear == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择所属年度。",
                            "TacticInvestPlanEditPlugin_35", "pmgt-pmim-formplugin"));
                    return;
                }

                int entryEntitySize = this.getModel().getEntryEntity("treeentryentity").size();
                // Existing rows are not overwritten without consent. The operation is cancelled,
                // and the rebuild moves to the "autoload" branch of confirmCallBack.
                if (entryEntitySize > 0) {
                    args.setCancel(true);
                    this.getView().showConfirm(ResManager.loadKDString("部分数据已存在，自动取数将清空现有数据重新取数，是否继续？",
                            "TacticInvestPlanEditPlugin_36", "pmgt-pmim-formplugin"), MessageBoxOptions.OKCancel,
                            ConfirmTypes.Wait, new ConfirmCallBackListener("autoload", this));

                } else {

                    // Order matters here. The org tree is built first so autoLoadData can read
                    // each row's org, and the unit conversion runs last so it applies to the
                    // fetched amounts.
                    DynamicObjectCollection newEntry = buildOrgTree();
                    this.getModel().updateEntryCache(newEntry);
                    TreeEntryGrid grid = this.getControl("treeentryentity");
                    // Expanding the tree shows every level that buildOrgTree just added.
                    grid.setCollapse(false);
                    this.getView().updateView("treeentryentity");

                    this.autoLoadData();

                    this.convertEntryAmountUnit();
                }

                // This refresh also runs when the confirm path was taken, in which case the model
                // has not changed yet.
                this.getModel().updateCache();
                this.getView().updateView();
                break;

            // 生效校验
            case "takeeffect":
                // 判断是否需要二次弹框
                RefObject<String> afterConfirm = new RefObject<>();
                // When takeeffect is re-invoked from its confirm dialog, every check below is
                // skipped and the operation runs.
                boolean confirm = formOperate.getOption().tryGetVariableValue(OP_AFTER_CONFIRM, afterConfirm);
                if (confirm) {
                    return;
                }

                // 判断单据状态
                String billStatus = this.getModel().getDataEntity().getString("billstatus");
                // Only an audited bill, in CHECKED status, can take effect.
                if (!StatusEnum.CHECKED.getValue().equals(billStatus)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("单据未审核，无法生效。",
                            "TacticInvestPlanEditPlugin_37", "pmgt-pmim-formplugin"));
                    return;
                }

                // 判断单据使用状态
                String effectStatus = this.getModel().getDataEntity().getString("effectivestatus");
                // Only a bill whose usage status is pending-effect can take effect. The message
                // names the bill's current usage status.
                if (!EffectStatusEnum.PENDINGEFFECT.getValue().equals(effectStatus)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDStringExt("单据使用状态为%s，无法执行生效操作。",
                            "TacticInvestPlanEditPlugin_5", "pmgt-pmim-formplugin"), EffectStatusEnum.getEnumByValue(effectStatus).getName()));
                    return;
                }

                // 判断单据是否可以生效（页签包含本组织，且所属年度一致的单据）
                long orgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
                Date year = this.getModel().getDataEntity().getDate("year");
                // 按照单据年度来筛选
                QFilter yearFilter = new QFilter("year", ">=", DateUtil.getYearStartTime(year))
                        .and(new QFilter("year", "<=", DateUtil.getYearEndTime(year)));
                // 使用中的投资计划
                QFilter effectStatusFilter = new QFilter("effectivestatus", "=", EffectStatusEnum.USING.getValue());
                // Loads every in-use plan whose year lies within this bill's calendar year, with
                // only the org and tree-org fields, so both checks below work on the same set.
                DynamicObject[] billList = BusinessDataServiceHelper.load("pmim_tacticinvestplan",
                        "id,org,treeentryentity,treeentryentity.orgfield",
                        new QFilter[] { yearFilter, effectStatusFilter });

                // With no in-use plan for the year nothing blocks, and the operation goes on.
                if (billList.length > 0) {
                    // 单据存在上级组织的生效版本，且添加页签
                    Optional<DynamicObject> optional = Arrays.stream(billList).filter(bill -> bill.getDynamicObjectCollection("treeentryentity").stream()
                            .anyMatch(r -> r.getDynamicObject("orgfield") != null && r.getDynamicObject("orgfield").getLong("id") == orgId))
                            .findFirst();
                    // A plan in use for the year already lists this org in its tree, so this one
                    // is blocked. Checked before the own-version confirm, whose re-invoke skips all checks.
                    if (optional.isPresent()) {
                        args.setCancel(true);
                        this.getView().showMessage(ResManager.loadKDStringExt("已存在上级企业生效版本，此版本不可使用。",
                                "TacticInvestPlanEditPlugin_39", "pmgt-pmim-formplugin"));
                        break;
                    }
                    // 校验投资计划页签
                    optional = Arrays.stream(billList).filter(bill -> bill.getDynamicObject("org").getLong("id") == orgId)
                            .findFirst();
                    // An in-use plan of this same org for the year leads to a confirm. OK
                    // re-invokes takeeffect with the afterConfirm flag, which skips all the checks
                    // above.
                    if (optional.isPresent()) {
                        args.setCancel(true);
                        this.getView().showConfirm(ResManager.loadKDString("已存在生效版本，是否启用此版本？",
                                "TacticInvestPlanEditPlugin_38", "pmgt-pmim-formplugin"), MessageBoxOptions.OKCancel,
                                ConfirmTypes.Wait, new ConfirmCallBackListener("takeeffect", this));
                    }
                }
                break;

            // 反审核校验
            case "unaudit":
                // validateIssue cancels the unaudit itself when needed, including while its
                // confirm for a bill in use is open.
                this.validateIssue(args, formOperate);
                break;

            // 自动计算
            case "autofill":

                // 获取当前行
                EntryGrid grid = this.getControl("treeentryentity");
                // Rows are read from the grid's current selection, so only the selected org rows
                // are recomputed.
                int[] selectRows = grid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要计算的企业行。",
                            "TacticInvestPlanEditPlugin_8", "pmgt-pmim-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 获取百分比
                BigDecimal percent = this.getModel().getDataEntity().getBigDecimal("percent");
                // The percent defaults to 20 in beforeBindData. A cleared or zero value is
                // rejected here before any row is touched.
                if (percent == null || percent.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“计算百分比”。",
                            "TacticInvestPlanEditPlugin_40", "pmgt-pmim-formplugin"));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection entry = this.getModel().getEntryEntity("treeentryentity");
                // fillInvestAmount writes the three planned amounts of each selected row and then
                // redraws the grid.
                this.fillInvestAmount(entry, selectRows, percent);
                break;

            case "import":
                DynamicObjectCollection importEntryEntity = this.getModel().getEntryEntity("treeentryentity");
                // Import is refused on an empty tree; the tip asks the user to run auto-fetch
                // first to obtain the org levels.
                if (importEntryEntity.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先点击自动取数按钮，获取组织层级。",
                            "TacticInvestPlanEditPlugin_41", "pmgt-pmim-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The helper receives this plugin and the column template from getHeader, whose
                // display titles and field keys follow the bill's year.
                TacticInvestPlanImportHelper.importExcel(this, this.getHeader());
                break;
            default:
                break;
        }
    }

    /**
     * Checks submit preconditions in a fixed order: non-empty tree, bill number, bill name,
     * creating org, then a non-zero current-year amount on every row. The first failure shows its
     * tip, cancels the operation and returns false. True means every check passed.
     */
    protected boolean validateMustInput(BeforeDoOperationEventArgs args, DynamicObjectCollection submitEntryEntity) {

        // step1、校验必填项投资计划不为空
        if (submitEntryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先获取组织并规划投资额，再提交。",
                    "TacticInvestPlanEditPlugin_42", "pmgt-pmim-formplugin"));
            args.setCancel(true);
            return false;
        }

        // step2、校验表头编号不为空
        String billNo = this.getModel().getDataEntity().getString("billno");
        if (StringUtils.isBlank(billNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写编号。",
                    "TacticInvestPlanEditPlugin_10", "pmgt-pmim-formplugin"));
            args.setCancel(true);
            return false;
        }

        // step3、校验表头名称不为空
        String billName = this.getModel().getDataEntity().getString("billname");
        if (StringUtils.isBlank(billName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写名称。",
                    "TacticInvestPlanEditPlugin_11", "pmgt-pmim-formplugin"));
            args.setCancel(true);
            return false;
        }
        DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
        if (createorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择创建部门。",
                    "TacticInvestPlanEditPlugin_30", "pmgt-pmim-formplugin"));
            args.setCancel(true);
            return false;
        }

        // step8、校验年度相关投资额不可以为空或0
        for (DynamicObject dynamicObject : submitEntryEntity) {
            // 只校验当前年度规划额
            BigDecimal currentAmount = dynamicObject.getBigDecimal("currentyearamount", true);
            // Each amount is rounded to the currency precision before the zero test. With
            // precision 2, a value of 0.004 becomes 0.00 and counts as missing. The tip names the
            // bill's year through the localized "%s年" pattern.
            currentAmount = setAmtScale(currentAmount);
            if (currentAmount.compareTo(BigDecimal.ZERO) == 0) {
                Date year = this.getModel().getDataEntity().getDate("year");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                String currentYearStr = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), sdf.format(year));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写%s的投资规划额。",
                        "TacticInvestPlanEditPlugin_43", "pmgt-pmim-formplugin"), currentYearStr));
                args.setCancel(true);
                return false;
            }
        }

        return true;
    }

    /**
     * After a successful operation that changes bill state, the form runs refresh, so status
     * fields written by the operation show on screen.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing result or a failed validation leaves the view as it is.
        if (operationResult != null && operationResult.getValidateResult().isSuccess()){
            switch (key) {
                // 单据操作后，重新加载单据，刷新状态
                case "takeeffect":
                case "issue":
                case "blockup":
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                    this.getView().invokeOperation("refresh");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles the OK/Cancel dialogs this plugin opens, keyed by callback id. Cancel ends here.
     * Only the year dialog needs undoing on Cancel, because its new value was already stored when
     * the dialog opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (result.getValue() == MessageBoxResult.Cancel.getValue()) {
            if ("year".equals(callBackId)) {
                // The previous year was cached as yyyy-MM-dd in beforePropertyChanged. It is
                // parsed with the same pattern and written back inside beginInit/endInit, then
                // only the year field is redrawn.
                String yearStr = this.getPageCache().get(PAGE_CACHE_YEAR);
                if (yearStr != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date beforeSelectYear;
                    try {
                        beforeSelectYear = format.parse(yearStr);
                        this.getModel().beginInit();
                         this.getModel().setValue("year", beforeSelectYear);
                        this.getModel().endInit();
                        this.getView().updateView("year");
                    } catch (ParseException ex) {
                        // The cached text is written with the same pattern it is parsed with, so a
                        // ParseException is rethrown as an unchecked exception rather than
                        // handled.
                        throw new RuntimeException(ex);
                    }
                }
            }
            return;
        }
        switch (callBackId) {
            // For the group root org the header total is cleared, since submit recomputes it from
            // the top-level rows. The rest repeats the direct path of the autoload operation in
            // beforeDoOperation.
            case "autoload":
                long currentOrgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                if (rootOrgId == currentOrgId) {
                    this.getModel().setValue("totalinvestamount", null);
                }

                DynamicObjectCollection newEntry = buildOrgTree();
                this.getModel().updateEntryCache(newEntry);
                // As on the direct path, the rebuilt tree is expanded before it is redrawn and
                // filled.
                TreeEntryGrid grid = this.getControl("treeentryentity");
                grid.setCollapse(false);
                this.getView().updateView("treeentryentity");

                this.autoLoadData();

                this.convertEntryAmountUnit();

                this.getModel().updateCache();
                this.getView().updateView();
                break;
            // 单据生效
            case "takeeffect":
                OperateOption takeEffectOperateOption = OperateOption.create();
                takeEffectOperateOption.setVariableValue(OP_AFTER_CONFIRM, "true");
                this.getView().invokeOperation("takeeffect", takeEffectOperateOption);
                break;

            case "unaudit":
                OperateOption unAuditOperateOption = OperateOption.create();
                unAuditOperateOption.setVariableValue(OP_AFTER_CONFIRM, "true");
                this.getView().invokeOperation("unaudit", unAuditOperateOption);
                break;
            // 单据提交
            case CONFIRM_TOTAL_AMOUNT:
                // The sum again covers top-level rows only. Once it is written as the header
                // total, the re-invoked submit finds no difference and does not prompt.
                // validateMustInput still runs on that second pass.
                DynamicObjectCollection submitEntryEntity = this.getModel().getEntryEntity("treeentryentity");
                // step4、计算表体“今年投资规划额”总额
                BigDecimal currentSummary = submitEntryEntity.stream()
                        .filter(dyn -> dyn.getLong("pid") ==0L)
                        .map(dyn -> dyn.getBigDecimal("currentyearamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                this.getModel().setValue("totalinvestamount", currentSummary);

                OperateOption submitOperateOption = OperateOption.create();
                submitOperateOption.setVariableValue(OP_AFTER_CONFIRM, "true");
                this.getView().invokeOperation("submit", submitOperateOption);
                break;
            // OK on the year dialog clears the rows built for the old year and relabels the year
            // columns. validateCompile then checks the new year, which can clear the year again if
            // no parent allotment exists.
            case "year":
                // 年度二次弹框的回调方法
                Date selectYear = (Date) this.getModel().getValue("year");
                // 清空页面分录
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                entryEntity.clear();
                // The cleared collection is pushed back to the entry cache so the emptied tree is
                // what the grid redraws.
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
                // 修改分录表头
                if (selectYear != null) {
                    this.changeEntryHeaderYear(selectYear);
                    // 判断本人是否有上级已落实的投资总额
                    this.validateCompile();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs before the new value is stored, so the model still holds the old one. That value is
     * cached for the Cancel path of the year dialog and for the unit conversion in
     * propertyChanged.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        String key = e.getProperty().getName();
        switch (key) {

            case "year":
                // 修改年度时记录之前年度
                Date beforeSelectYear = this.getModel().getDataEntity().getDate("year");
                // A null previous year writes nothing, so the cache keeps whatever year was stored
                // before.
                if (beforeSelectYear != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    String formatYear = format.format(beforeSelectYear);
                    this.getPageCache().put(PAGE_CACHE_YEAR, formatYear);
                }
                break;
            case "monetaryunit":
                // 记录之前的金额单位
                String beforeSelectUnit = this.getModel().getDataEntity().getString("monetaryunit");
                // A blank previous unit is cached as "1", so propertyChanged can parse it as a
                // number.
                this.getPageCache().put(PAGE_CACHE_AMT_UNIT, StringUtils.isBlank(beforeSelectUnit) ? "1" : beforeSelectUnit);
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        switch (key) {
            // 修改年度后，判断本人是否有上级已落实的投资总额
            case "year":
                // 修改值时进行确认
                int entrySize =  this.getModel().getEntryEntity("treeentryentity").size();
                // The year has already changed at this point. With rows present the user must
                // confirm, since OK clears them and Cancel restores the cached year. An empty tree
                // needs no confirmation and is relabelled and checked at once.
                if (entrySize > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("变动年度将清空现有数据，请确认是否继续？",
                            "TacticInvestPlanEditPlugin_44", "pmgt-pmim-formplugin"), MessageBoxOptions.OKCancel,
                            ConfirmTypes.Wait, new ConfirmCallBackListener("year", this));
                } else {
                    Date selectYear = (Date) this.getModel().getValue("year");
                    if (selectYear != null) {
                        this.changeEntryHeaderYear(selectYear);
                        this.validateCompile();
                    }
                }
                break;

            // 修改组织后，判断本人是否有上级已落实的投资总额
            case "org":
                // A new header org needs a fresh parent-allotment check, which may fill the total
                // or clear the year.
                this.validateCompile();
                break;

            // 修改表体投资规划额后，逐级汇总上级行投资规划额
            case "currentyearamount":
                // Each of the three planned amounts is rolled up through the parent rows by the
                // same routine, keyed by the edited field name.
                this.collectInvestAmt("currentyearamount");
                break;

            case "nextyearamount":
                this.collectInvestAmt("nextyearamount");
                break;

            case "afternextyearamount":
                this.collectInvestAmt("afternextyearamount");
                break;

            case "monetaryunit":
                // 更改金额单位后，分录所有行转换单位
                String unitStr = this.getPageCache().get(PAGE_CACHE_AMT_UNIT);
                // The ratio old unit / new unit is kept to 10 decimals. Switching from a unit of
                // 10000 to 1 gives 10000, and the reverse gives 0.0001.
                BigDecimal beforeUnit = new BigDecimal(unitStr);
                String changeUnitStr = this.getModel().getDataEntity().getString("monetaryunit");
                BigDecimal currentUnit = new BigDecimal(changeUnitStr);

                // 需要转换单位行的基础值：之前单位/当前单位
                BigDecimal differ = beforeUnit.divide(currentUnit, 10, RoundingMode.HALF_UP);

                // The parent amount is cached when copying an adjustment or when a parent plan is
                // found in validateCompile. Without it, the header total is converted together with
                // the rows, as afterLoadData converted them together.
                String parentAmountStr = this.getPageCache().get(PARENT_AMOUNT);
                if (StringUtils.isNotEmpty(parentAmountStr)) {
                    BigDecimal parentAmount = new BigDecimal(parentAmountStr);

                    String moneyUnitStr = this.getModel().getDataEntity().getString("monetaryunit");
                    BigDecimal moneyUnit = new BigDecimal(moneyUnitStr);

                    // Dividing with only a rounding mode keeps the scale of the cached amount, so
                    // a cached 50000 under a new unit of 10000 gives 5.
                    BigDecimal newAmount = parentAmount.divide(moneyUnit, RoundingMode.HALF_UP);
                    this.getModel().setValue("totalinvestamount", newAmount);
                    this.getView().updateView("totalinvestamount");

                } else if (!this.getModel().getEntryEntity("treeentryentity").isEmpty()) {
                    BigDecimal total = this.getModel().getDataEntity().getBigDecimal("totalinvestamount");
                    if (total != null) {
                        // The header total is scaled by the same ratio as the rows, so 2.5 in a
                        // unit of 10000 becomes 25000 in a unit of 1. With an empty tree the total
                        // is left as it is.
                        this.getModel().setValue("totalinvestamount", total.multiply(differ));
                    }
                }

                // 转换分录行单位
                List<String> entryAmountNameList = TacticInvestPlanAmountHelper.getBillEntryAmountName(this.getModel().getDataEntity());
                DynamicObjectCollection treeEntity = this.getModel().getEntryEntity("treeentryentity");
                // Only entry amount fields are converted here, with the ratio rather than the unit
                // itself, and only when rows exist.
                if (!treeEntity.isEmpty()) {
                    TacticInvestPlanAmountHelper.convertMoneyUnit(this.getModel().getDataEntity(), differ, true, entryAmountNameList);
                }
                // The cache is updated before the tree is redrawn, so the converted rows are the
                // ones shown.
                this.getModel().updateCache();
                this.getView().updateView("treeentryentity");

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        // 获取控件属性
        String name = event.getProperty().getName();
        // Only the org field is narrowed. It offers orgs whose pattern id is in the same list that
        // buildOrgTree and validateChildrenCompiled use, so the header org and the tree rows come
        // from one set of patterns.
        if ("org".equals(name)) {
            // 控制可选组织形态范围
            QFilter patternTypeFilter = new QFilter("orgpattern.id", "in", new Long[]{1L, 2L, 7L, 8L});
            event.addCustomQFilter(patternTypeFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 设置计算百分比字段为未变更状态，防止关闭页面时出现退出确认框
        DynamicProperty percentProperty = dataEntity.getDynamicObjectType().getProperty("percent");
        // percent is set in beforeBindData, and the total can be written by validateCompile or by
        // a unit change, in neither case by the user. Clearing their changed flags keeps these two
        // fields from raising the data-change prompt when the page is left.
        dataEntity.getDataEntityState().setBizChanged(percentProperty.getOrdinal(), false);
        // 设置投资总额字段为未变更状态，防止关闭页面时出现退出确认框
        DynamicProperty totalAmountProperty = dataEntity.getDynamicObjectType().getProperty("totalinvestamount");
        dataEntity.getDataEntityState().setBizChanged(totalAmountProperty.getOrdinal(), false);

        // 取消关闭检验
        BillShowParameter billShowParameter = (BillShowParameter) ((BillView) e.getSource()).getFormShowParameter();
        int billStatus = billShowParameter.getBillStatus().getValue();
        // In view, submit and audit status the data-change check is switched off entirely.
        if (billStatus == BillOperationStatus.VIEW.getValue() || billStatus == BillOperationStatus.SUBMIT.getValue()
                || billStatus == BillOperationStatus.AUDIT.getValue()) {
            e.setCheckDataChange(false);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The "importentry" action returns the uploaded file's address, which uploadEntry reads.
        if ("importentry".equals(actionId)) {
            this.uploadEntry(e);
        }
    }

    /**
     * 金额字段变动后，逐级汇总上级行金额
     */
    private void collectInvestAmt(String key) {
        // Takes the first selected grid row as the row whose amount changed and starts the roll-up
        // there. With nothing selected, no parent totals are updated.
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        if (selectRows.length > 0) {
            DynamicObject lastRow = entryEntity.get(selectRows[0]);
            updateParentAmt(lastRow, entryEntity, key);
        }
    }

    /**
     * Sets the parent row's field to the sum of all its children's values, then repeats from that
     * parent until a top-level row (pid 0) is reached, where the grid is redrawn. For example,
     * children of 30 and 20 make their parent 50; if that parent has a sibling of 10, the
     * grandparent becomes 60.
     */
    private void updateParentAmt(DynamicObject row, DynamicObjectCollection treeEntryEntity, String investAmtName) {
        long pid = row.getLong("pid");
        if (pid == 0L) {
            this.getView().updateView("treeentryentity");
            return;
        }
        Optional<DynamicObject> optional = treeEntryEntity.stream().filter(dyn -> dyn.getLong("id") == pid).findFirst();
        if (optional.isPresent()) {
            DynamicObject parent = optional.get();
            BigDecimal childSummary = treeEntryEntity.stream().filter(dyn -> dyn.getLong("pid") == parent.getLong("id"))
                    .map(dyn -> dyn.getBigDecimal(investAmtName)).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().beginInit();
            parent.set(investAmtName, childSummary);
            this.getModel().endInit();
            updateParentAmt(parent, treeEntryEntity, investAmtName);
        }
    }

    /**
     * Checks an unaudit in three steps. An issued bill is rejected. A bill whose tree orgs own an
     * in-use plan is rejected. A bill that is itself in use needs confirmation unless the
     * afterConfirm flag is present.
     */
    private void validateIssue(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // 判断当前数据是否已下发
        String issueStatus = this.getModel().getDataEntity().getString("issuestatus");
        if (IssueStatusEnum.ISSUED.getValue().equals(issueStatus)) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDStringExt("单据数据已下发，不允许反审核。",
                    "TacticInvestPlanEditPlugin_13", "pmgt-pmim-formplugin"));
            return;
        }

        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
        // Each row's org id is collected. Any in-use plan owned by one of these orgs counts as a
        // subordinate reference and blocks the unaudit.
        List<Long> orgIdList = collection.stream().map(dyn -> dyn.getDynamicObject("orgfield").getLong("id"))
                .collect(Collectors.toList());

        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        QFilter effectFilter = new QFilter("effectivestatus", "=", EffectStatusEnum.USING.getValue());
        DynamicObject[] billList = BusinessDataServiceHelper.load("pmim_tacticinvestplan", "org",
                new QFilter[]{orgFilter, effectFilter});

        if (billList.length > 0) {
            this.getView().showErrorNotification(ResManager.loadKDStringExt("下级已被引用，无法执行反审核操作。",
                    "TacticInvestPlanEditPlugin_45", "pmgt-pmim-formplugin"));
            args.setCancel(true);
            return;
        }

       // 判断本单的生效状态
        String unAuditEffectStatus = this.getModel().getDataEntity().getString("effectivestatus");
        // OK re-invokes unaudit with the flag, so the issue and subordinate checks run again but
        // this prompt is skipped.
        if (EffectStatusEnum.USING.getValue().equals(unAuditEffectStatus)) {
            // 判断是否需要二次弹框
            RefObject<String> afterConfirm = new RefObject<>();
            boolean confirm = formOperate.getOption().tryGetVariableValue(OP_AFTER_CONFIRM, afterConfirm);
            if (!confirm) {
                this.getView().showConfirm(ResManager.loadKDString("单据数据已使用，请确认是否反审核？",
                        "TacticInvestPlanEditPlugin_46", "pmgt-pmim-formplugin"), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Wait, new ConfirmCallBackListener("unaudit", this));
                args.setCancel(true);
            }
        }

    }

    /**
     * 修改年度指标列名
     * 
     * @param selectDate：所选年度
     */
    private void changeEntryHeaderYear(Date selectDate) {
        // Relabels the year columns relative to the chosen year Y. The two past-year column groups
        // show Y-2 and Y-1, and the three planned-amount columns show Y, Y+1 and Y+2. The grid is
        // redrawn at the end.
        EntryGrid grid = this.getControl("treeentryentity");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

        Date beforeLastYear = DateUtil.getBeforeOrNextYearDate(selectDate, false, 2);
        String beforeLastYearFormat = sdf.format(beforeLastYear);
        this.updateHeaderLocale(grid, "beforelastyeargroupap", beforeLastYearFormat);

        Date lastYear = DateUtil.getBeforeOrNextYearDate(selectDate, false, 1);
        String lastYearFormat = sdf.format(lastYear);
        this.updateHeaderLocale(grid, "lastyeargroupap", lastYearFormat);

        String currentYearFormat = sdf.format(selectDate);
        this.updateHeaderLocale(grid, "currentyearamount", currentYearFormat);

        Date nextYear = DateUtil.getBeforeOrNextYearDate(selectDate, true, 1);
        String nextYearFormat = sdf.format(nextYear);
        this.updateHeaderLocale(grid, "nextyearamount", nextYearFormat);

        Date afterNextYear = DateUtil.getBeforeOrNextYearDate(selectDate, true, 2);
        String afterNextYearFormat = sdf.format(afterNextYear);
        this.updateHeaderLocale(grid, "afternextyearamount", afterNextYearFormat);

        this.getView().updateView("treeentryentity");
    }

    /**
     * Writes the localized "%s年" text, filled with the four-digit year, as the header of the given
     * grid column or column group.
     */
    private void updateHeaderLocale(EntryGrid grid, String metadataId, String yearFormat) {
        String year = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), yearFormat);
        grid.setColumnProperty(metadataId, "header", year);
    }

    /**
     * Fills a freshly built tree. Prior-year actuals come first; then planned amounts and company
     * totals are copied from earlier in-use plans and shifted to match the selected year.
     */
    private void autoLoadData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // step1、获取全部下级ID
        List<Long> orgIdList = entryEntity.stream().map(dyn -> dyn.getDynamicObject("orgfield").getLong("id"))
                .collect(Collectors.toList());

        // step2、获取投前数据
        Date selectYear = (Date) this.getModel().getValue("year");
        this.fillBeforeInvestAmount(entryEntity, selectYear, orgIdList);

        // step3、使用组织ID & 年度不大于选择年度 & 投资计划单据使用状态 = 使用中 筛选已开始使用的计划单，若存在多版本，则取最近年度的投资额
        QFilter orgFilter = new QFilter("treeentryentity.orgfield", "in", orgIdList);
        // Candidate plans are in use, dated up to the end of the selected year, and list at least
        // one of the tree orgs in their rows.
        QFilter yearFilter = new QFilter("year", "<=", DateUtil.getYearEndTime(selectYear));
        QFilter effectStatusFilter = new QFilter("effectivestatus", "=", EffectStatusEnum.USING.getValue());
        DynamicObject[] billList = BusinessDataServiceHelper.load("pmim_tacticinvestplan",
                "monetaryunit,year,treeentryentity,treeentryentity.orgfield,treeentryentity.totalamount,"
                        + "treeentryentity.registeramount,treeentryentity.currentyearamount,"
                        + "treeentryentity.nextyearamount,treeentryentity.afternextyearamount",
                new QFilter[] { orgFilter, yearFilter, effectStatusFilter });

        // step4、遍历年度不大于选择年度的投资计划分录
        List<Map<String, Object>> orgCompileList = new ArrayList<>();
        // 存放近年度数据
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dyn : entry) {
                long id = dyn.getDynamicObject("orgfield").getLong("id");
                // 筛选关联组织的投资计划分录
                if (orgIdList.contains(id)) {
                    // Only one source row is kept per org. The first match creates the entry, and
                    // a later plan replaces it only when its year is strictly later, so equal
                    // years keep the first row found.
                    Optional<Map<String, Object>> optional = orgCompileList.stream()
                            .filter(map -> Long.parseLong(map.get("orgId").toString()) == id).findFirst();
                    if (optional.isPresent()) {
                        Map<String, Object> oldMap = optional.get();
                        Date oldYear = (Date) oldMap.get("year");
                        Date newYear = bill.getDate("year");
                        // 若日期更新，则用新的计划分录替换旧的
                        if (newYear.compareTo(oldYear) > 0) {
                            oldMap.put("entity", dyn);
                            oldMap.put("year", newYear);
                        }
                        continue;
                    }
                    Map<String, Object> orgCompileMap = new HashMap<>(16);
                    orgCompileMap.put("orgId", id);
                    orgCompileMap.put("entity", dyn);
                    orgCompileMap.put("year", bill.getDate("year"));
                    orgCompileList.add(orgCompileMap);
                }
            }
        }

        // step5、遍历分录行，匹配计划单中的金额
        for (DynamicObject entity : entryEntity) {
            long orgId = entity.getDynamicObject("orgfield").getLong("id");
            Optional<Map<String, Object>> optional = orgCompileList.stream()
                    .filter(map -> Long.parseLong(map.get("orgId").toString()) == orgId).findFirst();

            if (optional.isPresent()) {
                Map<String, Object> map = optional.get();
                Date year = (Date) map.get("year");
                DynamicObject entityData = (DynamicObject) map.get("entity");

                // 公司总资产 & 注册资本取最近年度投资计划
                entity.set("totalamount", entityData.get("totalamount"));
                entity.set("registeramount", entityData.get("registeramount"));

                // diff counts the years between the selected year and the plan's year. At 0 the
                // three amounts are copied as they are. At 1 the plan's next and after-next
                // amounts become current and next. At 2 its after-next amount becomes current.
                // Fields with no source keep their value, and larger gaps copy only the company
                // totals.
                int diff = DateUtil.calculateDifferYear(selectYear, year);
                if (diff == 0) {
                    // 项目年 - 计划年 = 0 填 计划本年度、计划一年度、计划二年度
                    entity.set("currentyearamount", entityData.get("currentyearamount"));
                    entity.set("nextyearamount", entityData.get("nextyearamount"));
                    entity.set("afternextyearamount", entityData.get("afternextyearamount"));
                } else if (diff == 1) {
                    // 项目年 - 计划年 = 1 填 计划一年度、计划二年度
                    entity.set("currentyearamount", entityData.get("nextyearamount"));
                    entity.set("nextyearamount", entityData.get("afternextyearamount"));
                } else if (diff == 2) {
                    // 项目年 - 计划年 = 2 填 计划二年度
                    entity.set("currentyearamount", entityData.get("afternextyearamount"));
                }

            }
        }

    }



    /**
     * Converts only the entry amount fields with the header unit, with a blank unit treated as 1;
     * the header total is left as it is.
     */
    private void convertEntryAmountUnit() {
        // 根据表头金额单位，转换分录行的金额单位
        List<String> entryAmountNameList = TacticInvestPlanAmountHelper.getBillEntryAmountName(this.getModel().getDataEntity());
        String moneyUnit = this.getModel().getDataEntity().getString("monetaryunit");
        BigDecimal unit = StringUtils.isBlank(moneyUnit) ? BigDecimal.ONE : new BigDecimal(moneyUnit);
        TacticInvestPlanAmountHelper.convertMoneyUnit(this.getModel().getDataEntity(), unit, false, entryAmountNameList);
    }

    /**
     * 填充近年度投资额
     *
     * @param entryEntity
     * @param year
     * @param orgIdList
     */
    private void fillBeforeInvestAmount(DynamicObjectCollection entryEntity, Date year, List<Long> orgIdList) {
        // 获取前两年的组织投资额
        // 1、查询已审核成本分摊单的成本金额
        Date beforeLastYear = DateUtil.getBeforeOrNextYearDate(year, false, 2);
        // For year Y, the actuals of Y-2 are computed first and then those of Y-1. Each is the
        // audited cost-split amount plus the audited tax-inclusive payment amount, summed per org.
        Map<Long, BigDecimal>  beforeLastYearCostSplit = getCostSplit(beforeLastYear, orgIdList);
        // 2、查询已审核付款登记单的含税付款金额
        Map<Long, BigDecimal> beforeLastYearPayRegister = getPayRegister(beforeLastYear, orgIdList);
        Map<Long, BigDecimal> beforeLastYearAmountMap = new HashMap<>(16);
        // 3、组织合计 = 成本金额 + 付款金额
        for (Long id : orgIdList) {
            BigDecimal amount = BigDecimal.ZERO;
            if (beforeLastYearCostSplit.get(id) != null) {
                amount = amount.add(beforeLastYearCostSplit.get(id));
            }
            if (beforeLastYearPayRegister.get(id) != null) {
                amount = amount.add(beforeLastYearPayRegister.get(id));
            }
            beforeLastYearAmountMap.put(id, amount);
        }

        // 获取前一年的组织投资额
        // 1、查询已审核成本分摊单的成本金额
        Date lastYear = DateUtil.getBeforeOrNextYearDate(year, false, 1);
        Map<Long, BigDecimal>  lastYearCostSplit = getCostSplit(lastYear, orgIdList);
        // 2、查询已审核付款登记单的含税付款金额
        Map<Long, BigDecimal> lastYearPayRegister = getPayRegister(lastYear, orgIdList);
        Map<Long, BigDecimal> lastYearAmountMap = new HashMap<>(16);
        // 3、组织合计 = 成本金额 + 付款金额
        for (Long id : orgIdList) {
            BigDecimal amount = BigDecimal.ZERO;
            if (lastYearCostSplit.get(id) != null) {
                amount = amount.add(lastYearCostSplit.get(id));
            }
            if (lastYearPayRegister.get(id) != null) {
                amount = amount.add(lastYearPayRegister.get(id));
            }
            lastYearAmountMap.put(id, amount);
        }

        // Every listed org has a map entry, so each row gets both past-year amounts, possibly
        // zero, replacing what the row held.
        for (DynamicObject dyn : entryEntity) {
            long orgId = dyn.getDynamicObject("orgfield").getLong("id");
            if (beforeLastYearAmountMap.get(orgId) != null) {
                dyn.set("beforelastyearamount", beforeLastYearAmountMap.get(orgId));
            }
            if (lastYearAmountMap.get(orgId) != null) {
                dyn.set("lastyearamount", lastYearAmountMap.get(orgId));
            }
        }
    }

    /**
     * 按组织汇总指定年度已审核成本分摊单的成本金额
     * 
     * @param year
     * @return
     */
    private Map<Long, BigDecimal> getCostSplit(Date year, List<Long> orgIdList) {
        // Sums totalcostamt per org over audited cost-split bills whose period year equals the
        // year of the given date. The year is formatted as four digits and parsed to an int to
        // match periodyear. Orgs with no bills are absent from the map.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String yearFormat = sdf.format(year);
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        QFilter yearFilter = new QFilter("period.periodyear", "=", Integer.parseInt(yearFormat));
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObjectCollection collection = QueryServiceHelper.query("pmco_procostsplit",
                "org.id,totalcostamt", new QFilter[] { orgFilter, yearFilter, statusFilter });
        Map<Long, BigDecimal> map = new HashMap<>(16);
        for (DynamicObject costSplit : collection) {
            long orgId = costSplit.getLong("org.id");
            BigDecimal totalCostAmt = costSplit.getBigDecimal("totalcostamt");
            if (map.containsKey(orgId)) {
                BigDecimal amount = map.get(orgId);
                map.put(orgId, amount.add(totalCostAmt));
            } else {
                map.put(orgId, totalCostAmt);
            }
        }
        return map;
    }

    /**
     * 按组织汇总指定年度已审核付款登记单的含税付款金额
     * 
     * @param year
     * @return
     */
    private Map<Long, BigDecimal> getPayRegister(Date year, List<Long> orgIdList) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String yearFormat = sdf.format(year);
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        QFilter yearFilter = new QFilter("period.periodyear", "=", Integer.parseInt(yearFormat));
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Selecting an entry field makes the query return one row per payment entry line. An org's
        // sum therefore spans every line of every audited bill in that period year.
        DynamicObjectCollection collection = QueryServiceHelper.query("pmct_paymentregister",
                "org.id,entryentity.thispaymentoftaxamount", new QFilter[] { orgFilter, yearFilter, statusFilter });
        Map<Long, BigDecimal> map = new HashMap<>(16);
        for (DynamicObject payRegister : collection) {
            long orgId = payRegister.getLong("org.id");
            BigDecimal payAmount = payRegister.getBigDecimal("entryentity.thispaymentoftaxamount");
            if (map.containsKey(orgId)) {
                BigDecimal amount = map.get(orgId);
                map.put(orgId, amount.add(payAmount));
            } else {
                map.put(orgId, payAmount);
            }
        }
        return map;
    }

    /**
     * 构建组织层级树
     *
     * @return DynamicObjectCollection 组织
     */
    private DynamicObjectCollection buildOrgTree() {

        // Builds the tree level by level below the header org, for orglevel levels, or one level
        // when orglevel is unset. The header org is not a row itself; its direct children become
        // top-level rows with pid 0.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 获取编制层级
        int orgLevel = 1;
        Object orgLevelByModel = this.getModel().getValue("orglevel");
        if (orgLevelByModel != null) {
            orgLevel = Integer.parseInt(orgLevelByModel.toString());
        }
        // 只更新页面组织树
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        // The model's entry collection is cleared and refilled in place. Callers then pass it to
        // updateEntryCache and redraw the grid.
        entryEntity.clear();
        // 临时向下遍历数据
        List<Long> tempParentOrgIdList = new ArrayList<>();
        // tempParentOrgIdList holds the orgs of the level just built and is the parent filter of
        // the next query. tempEntryIdList maps every org added so far to its row id, seeded with
        // the header org mapped to 0.
        tempParentOrgIdList.add(org.getLong("id"));
        // 组织ID：分录ID记录
        List<Map<String, Object>> tempEntryIdList = new ArrayList<>();
        Map<String, Object> rootIdMap = new HashMap<>(16);
        rootIdMap.put("orgId", org.getLong("id"));
        rootIdMap.put("entryId", 0L);
        tempEntryIdList.add(rootIdMap);
        // 提前批量生成ID
        ORM orm = ORM.create();
        // 遍历下级组织
        for (int i = 0; i < orgLevel; i++) {
            // 查询当前层级的组织树
            QFilter orgFilter = new QFilter("structure.viewparent", "in", tempParentOrgIdList);
            // Children are read from structure view 1 and restricted to the same pattern list as
            // the F7 filter.
            orgFilter.and(new QFilter("structure.view", "=", Integer.parseInt("01")));
            orgFilter.and(new QFilter("orgpattern.id", "in", new Long[] { 1L, 2L, 7L, 8L }));
            DynamicObjectCollection childrenOrgList = QueryServiceHelper.query("bos_org",
                    "id,name,structure,structure.viewparent,structure.viewparent.name,structure.view,orgpattern", orgFilter.toArray());
            // One row id per child is generated in a single batch before the rows of this level
            // are created.
            long[] ids = orm.genLongIds(dynamicObjectType, childrenOrgList.size());
            tempParentOrgIdList.clear();
            int childrenOrgListSize = childrenOrgList.size();
            for (int j = 0; j < childrenOrgListSize; j++) {
                DynamicObject child = childrenOrgList.get(j);
                DynamicObject currentRow = new DynamicObject(dynamicObjectType);
                currentRow.set("id", ids[j]);
                Long parentOrgId = child.getLong("structure.viewparent");
                currentRow.set("parentorg_id", parentOrgId);
                // The row's pid is the row id of its parent org. With two levels, children A and B
                // of the header org get pid 0, and a child of A gets A's row id.
                for (Map<String, Object> map : tempEntryIdList) {
                    if (Objects.equals(map.get("orgId"), parentOrgId)) {
                        currentRow.set("pid", map.get("entryId"));
                        break;
                    }
                }
                // Org and parent org are set through their _id fields, so the new rows hold only
                // the ids.
                currentRow.set("orgfield_id", child.get("id"));
                entryEntity.add(currentRow);
                Map<String, Object> idMap = new HashMap<>(16);
                idMap.put("orgId", child.getLong("id"));
                idMap.put("entryId", ids[j]);
                tempEntryIdList.add(idMap);
                tempParentOrgIdList.add(child.getLong("id"));
            }
        }
        return entryEntity;
    }

    /**
     * 只允许单据只存在一个下级组织的投资计划 判断本人是否有上级已落实的投资总额
     * 否则提示：上级已分配投资规划额，不允许本组织再规划。不能进行后续操作或数据填写。
     * 若没有上级组织、或上级未下达年度投资总额，提示用户等待上级规划
     */
    private void validateCompile() {
        // Both org and year are needed; until both are set nothing is checked and nothing is
        // filled.
        Date year = this.getModel().getDataEntity().getDate("year");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null || year == null) {
            return;
        }

        long currentOrgId = org.getLong("id");
        // 集团顶级组织ID不校验
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The group root org has nobody above it, so neither check applies.
        if (rootOrgId == currentOrgId) {
            return;
        }

        // 若被上级引用，提示：上级已分配投资规划额，不允许本组织再规划
        boolean childrenCompiled = this.validateChildrenCompiled(org, year);
        // If another org's issued, in-use plan already plans this org for the year, the year is
        // cleared and the bill cannot be compiled for that year.
        if (childrenCompiled) {
            this.getView().showErrorNotification(ResManager.loadKDStringExt("上级已分配投资规划额，不允许本组织再规划。",
                    "TacticInvestPlanEditPlugin_47", "pmgt-pmim-formplugin"));
            this.getModel().beginInit();
            this.getModel().setValue("year",null);
            this.getModel().endInit();
            this.getView().updateView("year");
            return;
        }

        // 获取上级组织年度投资额
        DynamicObject parentBill = this.getParentCompile(org, year);
        // Otherwise, the parent plan that allots this org a positive amount for the year supplies
        // the header total.
        if (parentBill != null) {
            DynamicObjectCollection treeEntryEntity = parentBill.getDynamicObjectCollection("treeentryentity");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(year);
            int currentYear = calendar.get(Calendar.YEAR);
            Calendar parentCa = Calendar.getInstance();
            parentCa.setTime(parentBill.getDate("year"));
            int parentYear = parentCa.get(Calendar.YEAR);
            for (DynamicObject entity: treeEntryEntity) {
                DynamicObject orgField = entity.getDynamicObject("orgfield");
                // The column is chosen by offset from the parent plan's year: the same year reads
                // currentyearamount, one year later reads nextyearamount, and otherwise
                // afternextyearamount. getParentCompile returns only plans whose offset is 0, 1 or
                // 2.
                if (currentOrgId == orgField.getLong("id")) {
                    String moneyUnit = this.getModel().getDataEntity().getString("monetaryunit");
                    BigDecimal parentAmount;
                    if (currentYear == parentYear) {
                        parentAmount = entity.getBigDecimal("currentyearamount");
                    } else if (currentYear == parentYear + 1) {
                        parentAmount = entity.getBigDecimal("nextyearamount");
                    } else {
                        parentAmount = entity.getBigDecimal("afternextyearamount");
                    }

                    // The raw parent amount is cached before conversion. A later unit change in
                    // propertyChanged divides this cached value by the new unit.
                    this.getPageCache().put(PARENT_AMOUNT , parentAmount.toString());
                    this.getModel().setValue("totalinvestamount", parentAmount);
                    BigDecimal unit = StringUtils.isBlank(moneyUnit) ? BigDecimal.ONE : new BigDecimal(moneyUnit);
                    // Only the header total is converted, using the bill's own monetary unit, with
                    // a blank unit treated as 1.
                    TacticInvestPlanAmountHelper.convertMoneyUnit(this.getModel().getDataEntity(), unit, false,
                         Collections.singletonList("totalinvestamount"));
                    this.getView().updateView("totalinvestamount");
                    break;
                }
            }

            return;
        }

        // With no parent allotment the year is cleared, so a non-root org cannot keep a year that
        // nobody above it has planned.
        this.getView().showErrorNotification(ResManager.loadKDStringExt("未获取到上级规划的年度投资额，请等待。",
                "TacticInvestPlanEditPlugin_48", "pmgt-pmim-formplugin"));
        this.getModel().beginInit();
        this.getModel().setValue("year",null);
        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView("year");
    }

    /**
     * 获取上级已规划组织的近年投资额
     * 
     * @param org
     *            编制组织
     * @return 上级组织近年投资额投资计划单
     */
    private DynamicObject getParentCompile(DynamicObject org, Date year) {
        // Finds the newest issued, in-use plan that lists this org with a positive amount for the
        // given year. The plans are sorted by year descending, so the first one that qualifies
        // wins. Returns null when none qualifies.
        QFilter orgFilter = new QFilter("treeentryentity.orgfield", "=", org.getLong("id"));
        QFilter effectStatusFilter = new QFilter("effectivestatus", "=", EffectStatusEnum.USING.getValue());
        QFilter issueStatusFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ISSUED.getValue());
        DynamicObject[] parentList = BusinessDataServiceHelper.load("pmim_tacticinvestplan",
                "id,year,treeentryentity,treeentryentity.orgfield,treeentryentity.currentyearamount,"
                        + "treeentryentity.nextyearamount,treeentryentity.afternextyearamount",
                new QFilter[] {orgFilter, issueStatusFilter, effectStatusFilter}, "year desc");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(year);
        int currentYear = calendar.get(Calendar.YEAR);
        long parentId = 0L;
        for (DynamicObject parent : parentList) {
            Calendar parentCa = Calendar.getInstance();
            parentCa.setTime(parent.getDate("year"));

            Optional<DynamicObject> optional = parent.getDynamicObjectCollection("treeentryentity").stream()
                    .filter(dyn -> dyn.getDynamicObject("orgfield").getLong("id") == org.getLong("id")).findFirst();
            if (optional.isPresent()) {
                DynamicObject detail = optional.get();
                int parentYear = parentCa.get(Calendar.YEAR);
                // For year Y, a plan of year Y qualifies through its currentyearamount, one of Y-1
                // through its nextyearamount, and one of Y-2 through its afternextyearamount. A
                // zero or null amount moves the loop on to the next plan.
                if (currentYear == parentYear) {
                    BigDecimal amount = detail.getBigDecimal("currentyearamount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        parentId = parent.getLong("id");
                        break;
                    }
                } else if (currentYear == parentYear + 1) {
                    BigDecimal amount = detail.getBigDecimal("nextyearamount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        parentId = parent.getLong("id");
                        break;
                    }
                } else if (currentYear == parentYear + 2) {
                    BigDecimal amount = detail.getBigDecimal("afternextyearamount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        parentId = parent.getLong("id");
                        break;
                    }
                }
            }
        }

        if (parentId == 0L) {
            return null;
        } else {
            // The qualifying bill is reloaded in full by its id.
            return BusinessDataServiceHelper.loadSingle(parentId, "pmim_tacticinvestplan");
        }

    }

    /**
     * 判断本组织是否被下级规划，若被下级规划，提示：上级已分配投资规划额，不允许本组织再规划。不能进行后续操作或数据填写
     * 
     * @param org
     *            编制组织
     * @return true 被规划，false 未被规划
     */
    private boolean validateChildrenCompiled(DynamicObject org, Date year) {

        // 查询本人下级单据是否存在
        QFilter orgFilter = new QFilter("structure.viewparent", "in", org.getLong("id"));
        orgFilter.and(new QFilter("structure.view", "=", Integer.parseInt("01")));
        orgFilter.and(new QFilter("orgpattern.id", "in", new Long[] { 1L, 2L, 7L, 8L }));
        // The children of this org come from structure view 1 with the shared pattern list. The
        // plans searched are issued, in use, owned by another org, and list at least one of those
        // children.
        DynamicObjectCollection childrenOrgList = QueryServiceHelper.query("bos_org", "id", orgFilter.toArray());
        List<Long> childrenOrgIdList = childrenOrgList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        QFilter childrenOrgFilter = new QFilter("treeentryentity.orgfield", "in", childrenOrgIdList);
        QFilter parentOrgFilter = new QFilter("org", "!=", org.getLong("id"));
        QFilter issueStatusFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ISSUED.getValue());
        QFilter effectStatusFilter = new QFilter("effectivestatus", "=", EffectStatusEnum.USING.getValue());

        DynamicObject[] parentList = BusinessDataServiceHelper.load("pmim_tacticinvestplan",
                "id,year,treeentryentity,treeentryentity.orgfield,treeentryentity.currentyearamount,"
                        + "treeentryentity.nextyearamount,treeentryentity.afternextyearamount",
                new QFilter[] { childrenOrgFilter, parentOrgFilter, issueStatusFilter, effectStatusFilter }, "year desc");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(year);
        int currentYear = calendar.get(Calendar.YEAR);
        for (DynamicObject parent : parentList) {
            Calendar parentCa = Calendar.getInstance();
            parentCa.setTime(parent.getDate("year"));

            // A plan counts only if it also lists this org with a positive amount for the year,
            // using the same year offsets as getParentCompile. The first such plan makes the
            // method return true.
            Optional<DynamicObject> optional = parent.getDynamicObjectCollection("treeentryentity").stream()
                    .filter(dyn -> dyn.getDynamicObject("orgfield").getLong("id") == org.getLong("id")).findFirst();
            if (optional.isPresent()) {
                // 计算不同年度的指标 若年度≤本单的年度，且不同年度的值为>0，则整体为true
                DynamicObject detail = optional.get();
                int parentYear = parentCa.get(Calendar.YEAR);
                if (currentYear == parentYear) {
                    BigDecimal amount = detail.getBigDecimal("currentyearamount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }
                } else if (currentYear == parentYear + 1) {
                    BigDecimal amount = detail.getBigDecimal("nextyearamount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }
                } else if (currentYear == parentYear + 2) {
                    BigDecimal amount = detail.getBigDecimal("afternextyearamount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 自动计算
     */
    private void fillInvestAmount(DynamicObjectCollection entryEntity, int[] selectRows, BigDecimal percent) {

        // Each selected row takes last year's amount as its base when that is non-zero; otherwise
        // it takes the amount of the year before, with useLastYear false. A row with neither keeps
        // its planned amounts.
        for (int index : selectRows) {
            DynamicObject entity = entryEntity.get(index);
            BigDecimal baseData = null;
            boolean useLastYear = true;
            BigDecimal lastYearAmount = entity.getBigDecimal("lastyearamount");
            if (lastYearAmount != null && lastYearAmount.compareTo(BigDecimal.ZERO) != 0) {
                baseData = lastYearAmount;
            } else {
                BigDecimal beforeLastYearAmount = entity.getBigDecimal("beforelastyearamount");
                if (beforeLastYearAmount != null && beforeLastYearAmount.compareTo(BigDecimal.ZERO) != 0) {
                    baseData = beforeLastYearAmount;
                    useLastYear = false;
                }
            }

            if (baseData != null) {
                BigDecimal currentYearAmount;
                BigDecimal nextYearAmount;
                BigDecimal afterNextYearAmount;
                // The growth factor is 1 + percent/100, with the division rounded to two decimals:
                // 20 gives 1.20 and 12.345 gives 1.12.
                BigDecimal increase = percent.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).add(BigDecimal.ONE);
                int compareFlag = increase.compareTo(BigDecimal.ZERO);
                if (compareFlag == 0) {
                    // 增长系数为0时，按参考数逐年递减
                    if (useLastYear) {
                        currentYearAmount = BigDecimal.ZERO;
                        nextYearAmount = currentYearAmount.subtract(baseData);
                        afterNextYearAmount = nextYearAmount.subtract(baseData);
                    } else {
                        currentYearAmount = BigDecimal.ZERO.subtract(baseData);
                        nextYearAmount = currentYearAmount.subtract(baseData);
                        afterNextYearAmount = nextYearAmount.subtract(baseData);
                    }
                } else if (compareFlag > 0) {
                    // 增长系数为正
                    if (useLastYear) {
                        // 参考数为上年度投资额，本年为上年度*增长系数，以此类推
                        currentYearAmount = baseData.multiply(increase);
                        nextYearAmount = baseData.multiply(increase.pow(2));
                        afterNextYearAmount = baseData.multiply(increase.pow(3));
                    } else {
                        // 参考数为上上年度投资额，本年为上上年度*增长系数^2，以此类推
                        currentYearAmount = baseData.multiply(increase.pow(2));
                        nextYearAmount = baseData.multiply(increase.pow(3));
                        afterNextYearAmount = baseData.multiply(increase.pow(4));
                    }
                } else {
                    // 增长系数为负，本年为参考数+参考数*增长系数，以此类推
                    currentYearAmount = baseData.add(baseData.multiply(increase));
                    nextYearAmount = currentYearAmount.add(currentYearAmount.multiply(increase));
                    afterNextYearAmount = nextYearAmount.add(nextYearAmount.multiply(increase));
                }
                entity.set("currentyearamount", currentYearAmount);
                entity.set("nextyearamount", nextYearAmount);
                entity.set("afternextyearamount", afterNextYearAmount);
            }
        }
        this.getView().updateView("treeentryentity");
    }

    /**
     * 复制出的子分录重新构建树形结构关系
     *
     * @param newEntry
     *            新增数据
     * @param oldEntry
     *            被复制的数据
     */
    protected void createEntryData(DynamicObjectCollection newEntry, DynamicObjectCollection oldEntry) {
        // First maps every old row pk to a newly generated id, so a child's new pid can be looked
        // up whatever order its parent appears in.
        DynamicObjectType dynamicObjectType = newEntry.getDynamicObjectType();
        HashMap<Long, Long> newPk = new HashMap<>(16);
        ORM orm = ORM.create();
        long[] newIds = orm.genLongIds(dynamicObjectType, oldEntry.size());
        int index = 0;
        for (DynamicObject entry : oldEntry) {
            newPk.put((Long) entry.getPkValue(), newIds[index++]);
        }
        for (DynamicObject old : oldEntry) {
            DynamicObject newTreeEntryData = new DynamicObject(dynamicObjectType);
            newTreeEntryData.set("orgfield", old.get("orgfield"));
            newTreeEntryData.set("parentorg", old.get("parentorg"));
            newTreeEntryData.set("totalamount", old.get("totalamount"));
            newTreeEntryData.set("registeramount", old.get("registeramount"));
            newTreeEntryData.set("beforelastyearamount", old.get("beforelastyearamount"));
            newTreeEntryData.set("beforelastyearrate", old.get("beforelastyearrate"));
            newTreeEntryData.set("lastyearamount", old.get("lastyearamount"));
            newTreeEntryData.set("lastyearrate", old.get("lastyearrate"));
            newTreeEntryData.set("currentyearamount", old.get("currentyearamount"));
            newTreeEntryData.set("nextyearamount", old.get("nextyearamount"));
            newTreeEntryData.set("afternextyearamount", old.get("afternextyearamount"));
            newTreeEntryData.set("remark", old.get("remark"));

            Long pid = (Long) old.get("pid");
            Long newpid = 0L;
            // A null or zero pid stays 0 and keeps the row at the top level; any other pid is
            // translated through the id map.
            if (pid != null && !pid.equals(0L)) {
                newpid = newPk.get(pid);
            }
            newTreeEntryData.set("pid", newpid);
            // ID转换
            newTreeEntryData.set("id", newPk.get(old.getPkValue()));
            newEntry.add(newTreeEntryData);
        }
        // The tree is expanded and redrawn so every copied level is visible.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("treeentryentity");
    }

    /**
     * 导入模板
     *
     * @return HashMap{title:header,nametitle:第一行}
     */
    protected Map<String, List<String>> getHeader() {

        // Returns two parallel twelve-column lists. "title" holds the localized headers, with year
        // labels derived from the bill's year as in changeEntryHeaderYear. "nametitle" holds the
        // matching entry field keys in the same order.
        Map<String, List<String>> headerMap = new HashMap<>(16);
        Date currentYear = this.getModel().getDataEntity().getDate("year");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String currentYearStr = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), sdf.format(currentYear));
        Date lastYear = DateUtil.getBeforeOrNextYearDate(currentYear, false, 1);
        String lastYearStr = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), sdf.format(lastYear));
        Date beforeLastYear = DateUtil.getBeforeOrNextYearDate(currentYear, false, 2);
        String beforeLastYearStr = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), sdf.format(beforeLastYear));
        Date nextYear = DateUtil.getBeforeOrNextYearDate(currentYear, true, 1);
        String nextYearStr = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), sdf.format(nextYear));
        Date afterNextYear = DateUtil.getBeforeOrNextYearDate(currentYear, true, 2);
        String afterNextYearStr = String.format(ResManager.loadKDString("%s年", "TacticInvestPlanEditPlugin_27", "pmgt-pmim-formplugin"), sdf.format(afterNextYear));

        List<String> titleList = new ArrayList<>();
        titleList.add(ResManager.loadKDString("企业名称ID", "TacticInvestPlanEditPlugin_20", "pmgt-pmim-formplugin"));
        titleList.add(ResManager.loadKDString("企业名称", "TacticInvestPlanEditPlugin_21", "pmgt-pmim-formplugin"));
        titleList.add(ResManager.loadKDString("公司总资产", "TacticInvestPlanEditPlugin_22", "pmgt-pmim-formplugin"));
        titleList.add(ResManager.loadKDString("注册资本", "TacticInvestPlanEditPlugin_23", "pmgt-pmim-formplugin"));
        titleList.add(String.format(ResManager.loadKDString("%s投资额", "TacticInvestPlanEditPlugin_32", "pmgt-pmim-formplugin"), beforeLastYearStr));
        titleList.add(String.format(ResManager.loadKDString("%s投资收益率（%%）", "TacticInvestPlanEditPlugin_31", "pmgt-pmim-formplugin"), beforeLastYearStr));
        titleList.add(String.format(ResManager.loadKDString("%s投资额", "TacticInvestPlanEditPlugin_32", "pmgt-pmim-formplugin"), lastYearStr));
        titleList.add(String.format(ResManager.loadKDString("%s投资收益率（%%）", "TacticInvestPlanEditPlugin_31", "pmgt-pmim-formplugin"), lastYearStr));
        titleList.add(String.format(ResManager.loadKDString("%s投资规划额", "TacticInvestPlanEditPlugin_24", "pmgt-pmim-formplugin"), currentYearStr));
        titleList.add(String.format(ResManager.loadKDString("%s投资规划额", "TacticInvestPlanEditPlugin_24", "pmgt-pmim-formplugin"), nextYearStr));
        titleList.add(String.format(ResManager.loadKDString("%s投资规划额", "TacticInvestPlanEditPlugin_24", "pmgt-pmim-formplugin"), afterNextYearStr));
        titleList.add(ResManager.loadKDString("备注", "TacticInvestPlanEditPlugin_26", "pmgt-pmim-formplugin"));
        headerMap.put("title", titleList);

        List<String> nameTitleList = new ArrayList<>();
        nameTitleList.add("orgfield_id");
        nameTitleList.add("orgfield");
        nameTitleList.add("totalamount");
        nameTitleList.add("registeramount");
        nameTitleList.add("beforelastyearamount");
        nameTitleList.add("beforelastyearrate");
        nameTitleList.add("lastyearamount");
        nameTitleList.add("lastyearrate");
        nameTitleList.add("currentyearamount");
        nameTitleList.add("nextyearamount");
        nameTitleList.add("afternextyearamount");
        nameTitleList.add("remark");
        headerMap.put("nametitle", nameTitleList);
        return headerMap;
    }

    private void uploadEntry(ClosedCallBackEvent e) {
        // The dialog returns the uploaded file address as text. A null or blank address means
        // nothing was uploaded, and the entry is left alone.
        String url = (String) e.getReturnData();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        List<String> title = TacticInvestPlanImportHelper.getHeadByExcel(url);
        Map<String, List<String>> titleMap = this.getHeader();
        List<String> nameTitleList = titleMap.get("nametitle");
        // The Excel header row must match the field keys from getHeader. On a match the whole tree
        // entry is replaced by the built rows; otherwise a tip is shown and nothing changes.
        boolean titleMatched = TacticInvestPlanImportHelper.checkTitle(title, nameTitleList);
        if (titleMatched) {
            DynamicObjectCollection newEntry = TacticInvestPlanImportHelper.buildEntryExcel(url, this.getView(),
                                "treeentryentity", nameTitleList);
            this.getModel().setValue("treeentryentity", newEntry);
            this.getModel().updateEntryCache(newEntry);
            this.getView().updateView("treeentryentity");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("导入的Excel文件格式与模板不一致，请检查Excel文件。",
                    "TacticInvestPlanEditPlugin_49", "pmgt-pmim-formplugin"));
        }
    }
    /**
     * Rounds an amount HALF_UP to the amtprecision of the bill's currency; with precision 2,
     * 12.345 becomes 12.35.
     */
    private BigDecimal setAmtScale(BigDecimal amt){
        // 小数点位数设置
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currencyfield");
        int amtPrecision = currency.getInt("amtprecision");
        amt = amt.setScale(amtPrecision, RoundingMode.HALF_UP);
        return amt;
    }

}
