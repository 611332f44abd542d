// Stand-in of the platform (kd.bos) for running the plugins here: the parameters of a bill to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public BillShowParameter() {
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** Also sets the matching OperationStatus (ADDNEW 0, EDIT 1, VIEW 2). */
    public void setBillStatusValue(int value) {
        for (OperationStatus s : OperationStatus.values()) {
            if (s.getValue() == value) {
                super.setStatus(s);
            }
        }
        this.billStatus = BillOperationStatus.fromValue(value);
    }

    /** The status set by setBillStatusValue or mapped from setStatus. */
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        OperationStatus s = getStatus();
        if (s == OperationStatus.VIEW) {
            return BillOperationStatus.VIEW;
        }
        return s == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW;
    }

    @Override
    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        this.billStatus = null;
    }
}
