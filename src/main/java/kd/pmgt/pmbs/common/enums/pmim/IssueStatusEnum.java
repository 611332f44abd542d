/*
 * Issue states, stored as "0" for not issued and "1" for issued.
 */
package kd.pmgt.pmbs.common.enums.pmim;

/**
 * 下发状态
 */
public enum IssueStatusEnum {
    /** 未下发 */
    UNISSUED("0"),
    /** 已下发 */
    ISSUED("1");

    private final String value;

    IssueStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
