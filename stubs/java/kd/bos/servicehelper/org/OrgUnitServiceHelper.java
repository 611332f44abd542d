// Stand-in of the platform (kd.bos) for running the plugins here: organization services (root org seeded by the host's part).
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static final long DEFAULT_ROOT = 1L;
    private static long rootOrgId = DEFAULT_ROOT;

    public static long getRootOrgId() {
        return rootOrgId;
    }

    /** Stand-in internal: seeds the root org id (default 1). */
    public static void setRootOrgId(long id) {
        rootOrgId = id;
    }

    /** Stand-in internal. */
    public static void reset() {
        rootOrgId = DEFAULT_ROOT;
    }
}
