package kd.pmgt.pmbs.common.enums;

/**
 * 是否
 */
public enum DefaultEnum {
    /** 是 */
    YES("1"),
    /** 否 */
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
