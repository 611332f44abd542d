package kd.pmgt.pmbs.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /** 取表单权限项，未配置时返回 null */
    public static Map<String, Object> getPermObj(String formId, String permItemNumber) {
        // 权限项按编码查找（各表单共用同一套权限项）
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number,name", new QFilter[]{new QFilter("number", "=", permItemNumber)});
        if (permItem == null) {
            return null;
        }
        Map<String, Object> permObj = new HashMap<>(4);
        permObj.put("id", permItem.getPkValue().toString());
        permObj.put("number", permItem.getString("number"));
        permObj.put("name", permItem.getString("name"));
        return permObj;
    }

    /** 取有权限的项目，排除指定项目状态 */
    public static DynamicObject[] getPermProjectByStatusAndOrg(Long orgId, boolean flag, String entityNumber, String permItem, String[] excludeStatusIds) {
        // 无该实体查看权限时不返回任何项目（权限项按编码取主键，未配置时用传入值）
        Map<String, Object> permObj = getPermObj(entityNumber, permItem);
        String permItemId = permObj == null ? permItem : (String) permObj.get("id");
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(Long.valueOf(userId), orgId,
                "pmas", entityNumber, permItemId) != 1) {
            return new DynamicObject[0];
        }
        // flag 为 true 时包含下级组织（组织结构中上级为该组织的）
        java.util.List<Long> orgIds = new java.util.ArrayList<>();
        orgIds.add(orgId);
        for (int i = 0; flag && i < orgIds.size(); i++) {
            DynamicObject[] children = BusinessDataServiceHelper.load("bos_org", "id",
                    new QFilter[] {new QFilter("structure.viewparent", "=", orgIds.get(i))});
            for (DynamicObject child : children) {
                Long childId = Long.valueOf(child.getPkValue().toString());
                if (!orgIds.contains(childId)) {
                    orgIds.add(childId);
                }
            }
        }
        DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project",
                "id,name,number,prostatus,pmascreateorg",
                new QFilter[] {new QFilter("pmascreateorg", "in", orgIds)});
        // 排除指定项目状态
        java.util.List<String> excluded = excludeStatusIds == null ? new java.util.ArrayList<>()
                : java.util.Arrays.asList(excludeStatusIds);
        java.util.List<DynamicObject> result = new java.util.ArrayList<>();
        for (DynamicObject project : projects) {
            DynamicObject status = project.getDynamicObject("prostatus");
            if (status == null || !excluded.contains(status.getPkValue().toString())) {
                result.add(project);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
