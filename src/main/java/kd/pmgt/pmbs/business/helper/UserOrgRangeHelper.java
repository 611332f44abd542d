/*
 * Collects the distinct department ids from a user's entry rows, in the order they are first seen.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户组织范围帮助类
 */
public class UserOrgRangeHelper {

    /**
     * 取用户所属部门（bos_user.entryentity.dpt）的 id；用户不存在或无部门时为空列表
     */
    public static List<Long> getUserOrgRanges(long userId) {
        List<Long> ranges = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return ranges;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            // The contains check keeps a department once when several rows name it. The primary
            // key is cast to Long.
            if (dpt != null && !ranges.contains((Long) dpt.getPkValue())) {
                ranges.add((Long) dpt.getPkValue());
            }
        }
        return ranges;
    }
}
