/*
 * Pairs each closed, suspended or quit project status with its bd_projectstatus primary key and
 * its number. getId returns the key and getValue returns the number.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态（bd_projectstatus 的主键与编码）
 */
public enum ProjectStatusEnum {
    /** 业务关闭 */
    BUSSINESS_CLOSE("901", "06"),
    /** 财务关闭 */
    FINANCIAL_CLOSE("902", "07"),
    /** 暂停 */
    SUSPEND("903", "08"),
    /** 退出 */
    QUIT("904", "09");

    private final String id;
    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
