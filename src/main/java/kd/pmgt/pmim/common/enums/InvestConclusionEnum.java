/*
 * Approval conclusion codes for pass, no pass and report to the superior org; getValue returns
 * each constant's string code.
 */
package kd.pmgt.pmim.common.enums;

/**
 * 审批结论
 */
public enum InvestConclusionEnum {
    /** 通过 */
    Pass("pass"),
    /** 不通过 */
    NoPass("nopass"),
    /** 上报上级 */
    ReportSup("reportsup");

    private final String value;

    InvestConclusionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
