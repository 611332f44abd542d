package kd.pmgt.pmbs.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /** 取表单权限项，未配置时返回 null */
    public static Map<String, Object> getPermObj(String formId, String permItemNumber) {
        throw new UnsupportedOperationException("getPermObj: issue 9");
    }

    /** 取有权限的项目，排除指定项目状态 */
    public static DynamicObject[] getPermProjectByStatusAndOrg(Long orgId, boolean flag, String entityNumber, String permItem, String[] excludeStatusIds) {
        throw new UnsupportedOperationException("getPermProjectByStatusAndOrg: issue 12");
    }
}
