// Stand-in of the platform (kd.bos) for running the plugins here: the view of a bill (or dialog form) page.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Standard actions: save, submit/unsubmit/audit/unaudit (billstatus B/A/C/A), delete, refresh, close, and the
 * metadata-mapped newentry/deleteentry acting on the entry's selection; any other key does nothing here. A bill
 * opened as new is in EDIT status once an action has stored it.
 */
public class BillView extends FormView {

    public BillView(MainEntityType type, FormShowParameter showParameter) {
        super(type, showParameter);
    }

    @Override
    protected boolean runAction(String key) {
        String action = actionOf(key);
        switch (action) {
            case "save":
                save(null);
                return false;
            case "submit":
                save("B");
                return false;
            case "unsubmit":
            case "unaudit":
                save("A");
                return false;
            // Audit here only writes status C and stores the bill, whatever the status before; on
            // the platform, audit runs as an operation with its validators and operation plugins,
            // which can refuse the bill.
            case "audit":
                save("C");
                return false;
            case "delete":
                delete();
                return false;
            case "refresh":
                refresh();
                return false;
            case "close":
                return true;
            case "newentry":
                newEntry(entryOf(key));
                return false;
            case "deleteentry":
                deleteEntry(entryOf(key));
                return false;
            default:
                return false;
        }
    }

    private String entryOf(String key) {
        Map<String, Object> op = type.getOperation(key);
        Object entry = op == null ? null : op.get("entry");
        return entry == null ? null : String.valueOf(entry);
    }

    private void save(String billStatus) {
        DynamicObject data = model.getDataEntity();
        if (billStatus != null && type.getProperty("billstatus") != null) {
            data.set("billstatus", billStatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
        model.clearChanges();
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * Delete here removes the stored bill with no checks; on the platform, delete runs as an
     * operation with its validators, which can refuse the bill.
     */
    private void delete() {
        Object pk = model.getDataEntity().getPkValue();
        Store.remove(type.getName(), pk);
        model.clearChanges();
    }

    /** Reloads the bill and re-runs afterLoadData, beforeBindData, afterBindData; the page cache stays. */
    private void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject data = pk == null || "0".equals(String.valueOf(pk)) ? null
                : BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (data != null) {
            model.setDataEntity(data);
        }
        dropSnapshots();
        for (kd.bos.form.plugin.AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterLoadData(new java.util.EventObject(model));
        }
        model.clearChanges();
        fireBind();
    }

    private void newEntry(String entryKey) {
        if (entryKey == null) {
            return;
        }
        int row = model.createNewEntryRow(entryKey);
        Control c = getControl(entryKey);
        if (c instanceof EntryGrid && row >= 0) {
            ((EntryGrid) c).getEntryState().selectRow(new int[]{row});
        }
        dropSnapshot(entryKey);
    }

    private void deleteEntry(String entryKey) {
        if (entryKey == null) {
            return;
        }
        Control c = getControl(entryKey);
        if (!(c instanceof EntryGrid)) {
            return;
        }
        EntryGrid grid = (EntryGrid) c;
        int[] rows = grid.getEntryState().getSelectedRows();
        model.deleteEntryRows(entryKey, rows);
        grid.getEntryState().selectRow(new int[0]);
        dropSnapshot(entryKey);
    }
}
