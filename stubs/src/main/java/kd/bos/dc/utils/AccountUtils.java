// Stand-in for the host platform: accounts of the tenant, from the settings kd.accounts / kd.account.<id>.*.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public final class AccountUtils {
    private AccountUtils() {
    }

    /** Accounts listed in kd.accounts (default: the current account); none for another tenant. */
    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> result = new ArrayList<>();
        RequestContext ctx = RequestContext.get();
        if (tenantId == null || !tenantId.equals(ctx.getTenantId())) {
            return result;
        }
        String ids = System.getProperty("kd.accounts");
        if (ids == null || ids.trim().isEmpty()) {
            ids = ctx.getAccountId();
        }
        for (String id : ids.split(",")) {
            String accountId = id.trim();
            if (!accountId.isEmpty()) {
                result.add(new Account(accountId));
            }
        }
        return result;
    }

    /** Database settings of the account ("url" = kd.account.<id>.db.url), or null when it has none. */
    public static Properties getTenantDBInfo(Account account) {
        String url = System.getProperty("kd.account." + account.getAccountId() + ".db.url");
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        Properties p = new Properties();
        p.setProperty("url", url.trim());
        return p;
    }
}
