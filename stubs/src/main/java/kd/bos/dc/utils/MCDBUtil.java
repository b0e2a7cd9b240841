// Stand-in for the host platform: plain JDBC connection to an account's own database.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public final class MCDBUtil {
    private MCDBUtil() {
    }

    /**
     * A new autocommit connection to the URL in the properties (AccountUtils.getTenantDBInfo); not part
     * of any transaction; the caller closes it. Like every URL, a database used first here gets the schema.
     */
    public static Connection getConnection(Account account, Properties dbInfo) throws SQLException {
        String url = dbInfo == null ? null : dbInfo.getProperty("url");
        if (url == null) {
            throw new SQLException("account " + (account == null ? null : account.getAccountId()) + " has no database url");
        }
        return DB.openConnection(url);
    }
}
