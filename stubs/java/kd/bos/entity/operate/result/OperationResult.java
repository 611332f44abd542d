// Stand-in of the platform (kd.bos) for running the plugins here: the result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Never null. */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
