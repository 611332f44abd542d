/*
 * Claim type codes for new, adjusted and continued investment; getValue returns each constant's
 * lowercase string code.
 */
package kd.pmgt.pmim.common.enums;

/**
 * 申报类型
 */
public enum ClaimTypeEnum {
    /** 新增投资 */
    NewInvest("newinvest"),
    /** 调整投资 */
    AdjustInvest("adjustinvest"),
    /** 续建投资 */
    ContinueInvest("continueinvest");

    private final String value;

    ClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
