/*
 * Bill status codes: A is a saved draft, B is submitted, C is audited. The plan queries read only
 * audited bills, with code C.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 暂存 */
    TEMPSAVE("A"),
    /** 已提交 */
    UNCHECKED("B"),
    /** 已审核 */
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
