/*
 * Stored code "own" that marks a fund source type as own funds. Every other capital type is
 * counted as external financing.
 */
package kd.pmgt.pmbs.common.enums.pmas;

/**
 * 资金类型
 */
public enum CapitalTypeEnum {
    /** 自有资金 */
    OWN_FUNDS("own");

    private final String value;

    CapitalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
