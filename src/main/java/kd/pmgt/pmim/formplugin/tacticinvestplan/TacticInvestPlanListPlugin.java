/*
 * Customizes the list of pmim_tacticinvestplan bills by narrowing the year and organization
 * filters, guarding the adjust operation and checking a permission before a bill number link is
 * followed. Organization filtering and the organization picker both restrict orgpattern.id to the
 * same four values, so the two lists must stay in step. Adjust is refused when several rows are
 * selected or the bill is not in effect. Otherwise it opens a new bill carrying the selected id
 * and its organization. The bill number link is cancelled when the user lacks the permission item
 * chosen by the row's bill status.
 */
package kd.pmgt.pmim.formplugin.tacticinvestplan;

import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmim.EffectStatusEnum;
import kd.pmgt.pmim.formplugin.base.AbstractPmimListPlugin;

/**
 * 战略投资规划
 */
public class TacticInvestPlanListPlugin extends AbstractPmimListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The year column is cast to a date filter column and its custom option switched off
        // before the base class initialises the container.
        FilterColumn filterColumn = args.getFilterColumn("year");
        ((CommonDateFilterColumn) filterColumn).setCustom(false);
        super.filterContainerInit(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String fieldName = args.getFieldName();
        // When the list is filtered by organization id, results are also limited to organizations
        // whose pattern id is 1, 2, 7 or 8; other fields pass through unchanged.
        if (StringUtils.equals("org.id", fieldName)) {
            args.addCustomQFilter(new QFilter("orgpattern.id", "in", new Long[]{1L, 2L, 7L, 8L}));
        }
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The organization picker, opened from either the id or the name column, offers only the
        // same pattern ids as filterColumnSetFilter, so a picked organization is never dropped by
        // the list filter.
        if (fieldName.equals("org.id") || fieldName.equals("org.name")) {
            args.getQfilters().add(new QFilter("orgpattern.id", "in", new Long[]{1L, 2L, 7L, 8L}));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Selected rows are read for every operation but used only by the adjust case; other keys
        // are left to the base class.
        ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey) {
            case "adjust":
                beforeAdjust(args, selectedRows);
                break;
            default:
                break;
        }
    }

    private void beforeAdjust(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        // 批量调整不可操作
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请选择一条记录进行调整。",
                    "TacticInvestPlanListPlugin_3", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 调整的基础就是生效的数据为基础
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // The bill is loaded by primary key to read its effectivestatus and org. Only a status
        // equal to the USING value may be adjusted; anything else cancels the operation.
        DynamicObject selectBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pmim_tacticinvestplan");
        String effectStatus = selectBill.getString("effectivestatus");
        if (!StringUtils.equals(EffectStatusEnum.USING.getValue(), effectStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有生效状态的记录才能调整。",
                    "TacticInvestPlanListPlugin_1", "pmgt-pmim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        // The parameters name the form to open, which is the bill form behind this list, plus the
        // adjusted bill's id and its organization id.
        HashMap<String, Object> param = new HashMap(16);
        param.put("formId", billFormId);
        // 所选择的id
        param.put("adjustId", primaryKeyValue);
        // 组织
        param.put("orgId", selectBill.getDynamicObject("org").getLong("id"));

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        // 按新建来
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 打开方式
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 单据列表超链接事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            Long userId = RequestContext.get().getCurrUserId();
            ListShowParameter listShowParam = (ListShowParameter)this.getView().getFormShowParameter();
            String appId = listShowParam.getAppId();
            String entityNum = "pmim_tacticinvestplan";
            // Permission is checked against the current user's organization from the request
            // context, not the organization on the clicked bill.
            Long orgId = RequestContext.get().getOrgId();
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            String billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
            String permItemId;
            String permItemName = null;
            int hasPerm = 0;
            // A bill in the temporary-save status is checked against one permission item and any
            // other status against another. In both cases the item's name is loaded for the
            // message.
            if (StatusEnum.TEMPSAVE.getValue().equals(billStatus)) {
                // 暂存单据的权限项
                permItemId = "4715a0df000000ac";
                DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem"
                    , "id,name", new QFilter[]{ new QFilter("id", "=", permItemId)});
                if (permItem != null) {
                    permItemName = permItem.getString("name");
                }
                hasPerm = PermissionServiceHelper.checkPermission(
                    userId, orgId, "15", appId, entityNum, permItemId);
            } else {
                // 其他状态单据的权限项
                permItemId = "47150e89000000ac";
                DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem"
                    , "id,name", new QFilter[]{ new QFilter("id", "=", permItemId)});
                if (permItem != null) {
                    permItemName = permItem.getString("name");
                }
                hasPerm = PermissionServiceHelper.checkPermission(
                    userId, orgId, "15", appId, entityNum, permItemId);
            }
            // 无权限就给提示
            if (hasPerm != 1 && permItemName != null) {
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDStringExt("没有“%s”权限，请联系管理员。",
                        "TacticInvestPlanListPlugin_4", "pmgt-pmim-formplugin", new Object[0])
                    , permItemName));
                args.setCancel(true);
            }
        }
    }
}
