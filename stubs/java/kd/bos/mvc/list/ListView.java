// Stand-in of the platform (kd.bos) for running the plugins here: the view of a list page.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A list of the bill form: runs the form's listPlugins.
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
        v.fireInit();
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
    protected Control createControl(String key) {
        return BILL_LIST.equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    /** Operations on the list only fire the event pair. */
    @Override
    protected boolean runAction(String key) {
        return false;
    }
}
