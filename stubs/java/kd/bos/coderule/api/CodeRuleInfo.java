// Stand-in of the platform (kd.bos) for running the plugins here: a coding rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String number;

    public CodeRuleInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
