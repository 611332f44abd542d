// Stand-in of the platform (kd.bos) for running the plugins here: the host's part (open pages, reset).
package kd.bos.host;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;

/** Plays the host: opens bills, forms and lists; custom params arrive after a JSON round trip. */
public final class Host {
    /** The app id given to pages the host opens. */
    public static final String APP_ID = "pmim";

    private Host() {
    }

    /** Resets the store, ids, context, permissions, code rules, links and attachments. */
    public static void reset() {
        Store.reset();
    }

    public static Page openNew(String formId) {
        return openNew(formId, null);
    }

    /** A new bill or form: initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public static Page openNew(String formId, Map<String, Object> customParams) {
        BillShowParameter p = parameter(formId, customParams);
        p.setStatus(OperationStatus.ADDNEW);
        return new Page(FormView.openForm(p, null));
    }

    public static Page open(String formId, Object pk) {
        return open(formId, pk, null);
    }

    /** An existing bill in EDIT status: ... afterLoadData ... */
    public static Page open(String formId, Object pk, Map<String, Object> customParams) {
        if (BusinessDataServiceHelper.loadSingle(pk, formId) == null) {
            throw new IllegalArgumentException("No stored " + formId + " with pk " + pk);
        }
        BillShowParameter p = parameter(formId, customParams);
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(pk);
        return new Page(FormView.openForm(p, null));
    }

    /** The list page of a bill form, running its listPlugins. */
    public static Page openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setAppId(APP_ID);
        return new Page(ListView.openList(p));
    }

    private static BillShowParameter parameter(String formId, Map<String, Object> customParams) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setAppId(APP_ID);
        p.setCustomParams(FormView.jsonRoundTrip(customParams));
        return p;
    }
}
