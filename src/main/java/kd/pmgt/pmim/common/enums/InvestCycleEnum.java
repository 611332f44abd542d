/*
 * Investment cycle codes, yearly and monthly; getValue returns the plan code string that each
 * constant carries.
 */
package kd.pmgt.pmim.common.enums;

/**
 * 投资周期
 */
public enum InvestCycleEnum {
    /** 年度 */
    Year("yearplan"),
    /** 月度 */
    Month("monthplan");

    private final String value;

    InvestCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
