/*
 * Stored codes for the two declaration bill kinds: investment declaration and special declaration.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据类型
 */
public enum DocuimentTypeEnum {
    /** 投资申报 */
    DECLARE("declare"),
    /** 专项申报 */
    SPECIAL("special");

    private final String value;

    DocuimentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
