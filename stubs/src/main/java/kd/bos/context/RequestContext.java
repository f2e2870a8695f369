// Stand-in for the host platform's API: who calls, in which org and language; the runner sets it.
package kd.bos.context;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static RequestContext global = new RequestContext();
    /**
     * Every context starts with these fixed values (user 1 named admin, org 1, zh_CN, loopback
     * IP), unlike the host, whose request context carries the signed-in session's caller.
     */
    private String userId = "1";
    private long orgId = 1L;
    private String lang = "zh_CN";
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String traceId = "trace";
    private String userName = "admin";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String queryString;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc == null ? global : rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Sets the context every thread sees unless it set its own. */
    public static void setGlobal(RequestContext rc) {
        global = rc;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The query string of the page request, set by the runner. */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
