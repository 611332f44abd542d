/*
 * Business status codes, stored as normal, cancel and complete.
 */
package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * 业务状态
 */
public enum BizStatusEnum {
    /** 正常 */
    NORMAL("normal"),
    /** 作废 */
    CANCEL("cancel"),
    /** 完成 */
    COMPLETE("complete");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
