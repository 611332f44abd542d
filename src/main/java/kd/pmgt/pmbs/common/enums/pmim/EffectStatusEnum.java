/*
 * Effect states of plan bills, each with a stored code and a localized display name: pending (A),
 * in use (B) and stopped (C).
 */
package kd.pmgt.pmbs.common.enums.pmim;

import kd.bos.dataentity.resource.ResManager;

/**
 * 使用状态
 */
public enum EffectStatusEnum {
    /** 待生效 */
    PENDINGEFFECT("A", ResManager.loadKDString("待生效", "EffectStatusEnum_0", "pmgt-pmim-formplugin", new Object[0])),
    /** 使用中 */
    USING("B", ResManager.loadKDString("使用中", "EffectStatusEnum_1", "pmgt-pmim-formplugin", new Object[0])),
    /** 已停用 */
    STOPPED("C", ResManager.loadKDString("已停用", "EffectStatusEnum_2", "pmgt-pmim-formplugin", new Object[0]));

    private final String value;
    /**
     * Holds text already localized by ResManager when each constant is created.
     */
    private final String name;

    EffectStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按值取枚举，无匹配时返回 null */
    public static EffectStatusEnum getEnumByValue(String value) {
        // Linear scan over the constants. A null value is the argument of equals, so it matches
        // nothing and null is returned.
        for (EffectStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
