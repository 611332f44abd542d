// Stand-in of the platform (kd.bos) for running the plugins here: a coding rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;
    private final String number;

    public CodeRuleInfo(String entity, String number) {
        this.entity = entity;
        this.number = number;
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }
}
