// Stand-in of the platform (kd.bos) for running the plugins here: the status of a bill page.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), SUBMIT(3), AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The bill status of a value, EDIT when unknown. */
    public static BillOperationStatus fromValue(int value) {
        for (BillOperationStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return EDIT;
    }
}
