// Stand-in of the platform (kd.bos) for running the plugins here: the view of a list page.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A list of the bill form: runs the form's listPlugins; the standard actions act on the selected bills.
 */
public class ListView extends FormView {
    /** The key of the list grid. */
    public static final String BILL_LIST = "billlistap";

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(MainEntityType billType, ListShowParameter showParameter) {
        super(billType, showParameter);
    }

    /** Opens the list of a bill form. */
    public static ListView openList(ListShowParameter p) {
        MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(p.getBillFormId());
        ListView v = new ListView(type, p);
        v.initModel(new DynamicObject(type));
        v.bindPlugins(type.getListPlugins());
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : v.plugins) {
            plugin.initialize();
        }
        java.util.EventObject e = new java.util.EventObject(v);
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : v.plugins) {
            plugin.registerListener(e);
        }
        v.fireBind();
        return v;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Stand-in internal: the selection, bill status read from the store. */
    public void setSelectedRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(rowOf(pk));
        }
        selectedRows = rows;
    }

    /** Stand-in internal: a list row of the bill with its stored bill status. */
    public ListSelectedRow rowOf(Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        String status = bill != null && type.getProperty("billstatus") != null ? bill.getString("billstatus") : null;
        return new ListSelectedRow(bill != null ? bill.getPkValue() : pk, status);
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    protected Control createControl(String key) {
        return BILL_LIST.equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    @Override
    protected boolean runAction(String key, OperationResult result) {
        String action = actionOf(key);
        switch (action) {
            case "submit":
                setStatus("B", result);
                return false;
            case "unsubmit":
            case "unaudit":
                setStatus("A", result);
                return false;
            case "audit":
                setStatus("C", result);
                return false;
            case "delete":
                for (ListSelectedRow row : selectedRows) {
                    Store.remove(type.getName(), row.getPrimaryKeyValue());
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                return false;
            case "close":
                return true;
            default:
                return false;
        }
    }

    private void setStatus(String status, OperationResult result) {
        for (ListSelectedRow row : selectedRows) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), type.getName());
            if (bill != null && type.getProperty("billstatus") != null) {
                bill.set("billstatus", status);
                SaveServiceHelper.save(new DynamicObject[]{bill});
                row.setBillStatus(status);
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            }
        }
    }
}
