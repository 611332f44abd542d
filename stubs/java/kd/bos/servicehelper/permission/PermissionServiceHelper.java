// Stand-in of the platform (kd.bos) for running the plugins here: permission checks: 1 (granted) unless the host's part denied the item.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static final Set<String> DENIED = new HashSet<>();

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return DENIED.contains(permItemId) ? 0 : 1;
    }

    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
                                      String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** Stand-in internal: every check of this permission item answers 0. */
    public static void deny(String permItemId) {
        DENIED.add(permItemId);
    }

    /** Stand-in internal. */
    public static void reset() {
        DENIED.clear();
    }
}
