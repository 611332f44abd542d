// Stand-in of the platform (kd.bos) for running the plugins here: the validation part of an operation result.
package kd.bos.entity.operate.result;

public class ValidateResultCollection {
    public boolean isSuccess() {
        return true;
    }
}
