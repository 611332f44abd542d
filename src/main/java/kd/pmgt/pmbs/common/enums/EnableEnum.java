/*
 * Holds the stored value "0" for the disabled state.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 启用状态
 */
public enum EnableEnum {
    /** 禁用 */
    DISABLE("0");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
