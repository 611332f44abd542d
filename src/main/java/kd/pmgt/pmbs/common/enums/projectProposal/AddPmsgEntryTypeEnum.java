/*
 * Codes for how a yearly budget record is added: by adjustment or by declaring again.
 */
package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * 年度预算记录新增方式
 */
public enum AddPmsgEntryTypeEnum {
    /** 调整 */
    ADJUST("adjust"),
    /** 重新申报 */
    RESUBMIT("resubmit");

    private final String value;

    AddPmsgEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
