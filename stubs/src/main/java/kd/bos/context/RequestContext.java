// Stand-in for the host platform's request context: the current user, org, tenant and account, set by the host's part.
package kd.bos.context;

public class RequestContext {
    /**
     * One context here is shared by every thread, whereas the host keeps a separate context for
     * each request thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
