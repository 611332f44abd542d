// Stand-in of the platform (kd.bos) for running the plugins here: the current user and organization (seeded by the host's part).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long orgId = 1L;
    private long currUserId = 1L;

    public static RequestContext get() {
        return current;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Stand-in internal: seeds the current org (default 1). */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** Stand-in internal: seeds the current user (default 1). */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** Stand-in internal: back to the defaults. */
    public static void reset() {
        current = new RequestContext();
    }
}
