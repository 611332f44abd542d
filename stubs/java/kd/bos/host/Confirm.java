// Stand-in of the platform (kd.bos) for running the plugins here: a confirm box shown on a page (host's part).
package kd.bos.host;

import kd.bos.form.ConfirmCallBackListener;

public final class Confirm {
    public final String message;
    public final String callBackId;
    public boolean answered;
    private final ConfirmCallBackListener listener;

    public Confirm(String message, String callBackId, ConfirmCallBackListener listener) {
        this.message = message;
        this.callBackId = callBackId;
        this.listener = listener;
    }

    /** The listener to call back, null for the host's own confirm. */
    public ConfirmCallBackListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return callBackId + ": " + message + (answered ? " (answered)" : "");
    }
}
