/*
 * Looks up permission items by number and returns the projects the current user may see for an
 * org. getPermProjectByStatusAndOrg first checks the user's permission on the entity and item. It
 * then widens the org to its descendants when asked, loads the projects created by any of those
 * orgs, and drops those in excluded statuses.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /** 取表单权限项，未配置时返回 null */
    public static Map<String, Object> getPermObj(String formId, String permItemNumber) {
        // 权限项按编码查找（各表单共用同一套权限项）
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id", new QFilter[]{new QFilter("number", "=", permItemNumber)});
        if (permItem == null) {
            return null;
        }
        // The map holds only the item id, as a string under the key "id".
        Map<String, Object> permObj = new HashMap<>(1);
        permObj.put("id", permItem.getPkValue().toString());
        return permObj;
    }

    /** 取有权限的项目，排除指定项目状态 */
    public static DynamicObject[] getPermProjectByStatusAndOrg(Long orgId, boolean flag, String entityNumber, String permItem, String[] excludeStatusIds) {
        // 无该实体查看权限时不返回任何项目（权限项按编码取主键，未配置时用传入值）
        Map<String, Object> permObj = getPermObj(entityNumber, permItem);
        String permItemId = permObj == null ? permItem : (String) permObj.get("id");
        long userId = RequestContext.get().getCurrUserId();
        // Any result other than 1 from checkPermission is treated as no permission, and an empty
        // array is returned.
        if (PermissionServiceHelper.checkPermission(Long.valueOf(userId), orgId, "pmas", entityNumber, permItemId) != 1) {
            return new DynamicObject[0];
        }
        // flag 为 true 时包含下级组织（组织结构中上级为该组织的）
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // Breadth-first walk: the list grows while it is scanned, so children of newly added orgs
        // are visited too. The contains check stops an org from being added twice, so a cycle
        // cannot loop forever. Without flag the loop does not run.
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
        DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "id,prostatus",
                new QFilter[] {new QFilter("pmascreateorg", "in", orgIds)});
        // 排除指定项目状态
        List<String> excluded = Arrays.asList(excludeStatusIds);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject project : projects) {
            DynamicObject status = project.getDynamicObject("prostatus");
            // Projects with no status are always kept.
            if (status == null || !excluded.contains(status.getPkValue().toString())) {
                result.add(project);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
