/*
 * Holds the primary key of the feasibility study stage as a string.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段（主键）
 */
public enum ProjectStageEnum {
    /** 可研阶段 */
    FEASIBILITYSTUDYSTAGE_S("1201");

    private final String id;

    ProjectStageEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
