/*
 * Report status flags, not reported and reported, whose getValue returns the string "0" or "1".
 */
package kd.pmgt.pmim.common.enums;

/**
 * 上报状态
 */
public enum ReportStatusEnum {
    /** 未上报 */
    NOTREPORT("0"),
    /** 已上报 */
    HASREPORT("1");

    private final String value;

    ReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
