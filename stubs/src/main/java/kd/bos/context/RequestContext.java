// Stand-in for the host platform: the request context; every getter reads the settings (system properties) live.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext SHARED = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    protected RequestContext() {
    }

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? SHARED : c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Runs the thread with the given context (null clears it). Values are read live, so any context reads the same settings. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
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

    @Override
    public String toString() {
        return "RequestContext[tenant=" + getTenantId() + ", account=" + getAccountId() + ", user=" + getUserId()
                + ", lang=" + getLang() + "]";
    }
}
