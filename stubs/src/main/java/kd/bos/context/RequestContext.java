// Stand-in for the host platform: the request context; every getter reads the settings (system properties) live.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext SHARED = new RequestContext();

    protected RequestContext() {
    }

    /**
     * One shared instance for every thread here; the platform binds a context to each request.
     */
    public static RequestContext get() {
        return SHARED;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    private static String setting(String key, String def) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserId() {
        return setting("kd.user.id", "1");
    }

    public String getTenantId() {
        return setting("kd.tenant.id", "tenant");
    }

    public String getAccountId() {
        return setting("kd.account.id", "acc1");
    }

    public Lang getLang() {
        return Lang.from(setting("kd.lang", "zh_CN"));
    }
}
