package kd.bos.license;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.ConsoleHost;

/**
 * Each test gets a fresh in-memory database (the schema scripts run on its first use) and a console
 * host that drives the module's forms.
 */
public abstract class HostTestBase {

    protected ConsoleHost host;

    /**
     * Runs before every test, so no data survives between tests.
     */
    @BeforeEach
    void freshDatabase() {
        // A random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it alive between
        // connections; MSSQLServer mode accepts top 1 and DATEADD.
        String url = "jdbc:h2:mem:t" + UUID.randomUUID().toString().replace("-", "") + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        // The default route and account acc1 point at the same database.
        System.setProperty("kd.db.url", url);
        System.setProperty("kd.account.id", "acc1");
        System.setProperty("kd.accounts", "acc1");
        System.setProperty("kd.account.acc1.db.url", url);
        System.setProperty("kd.user.id", "1");
        System.setProperty("kd.lang", "zh_CN");
        // System properties are JVM-wide, so switches set by earlier tests are cleared here.
        System.clearProperty("license.highavailability");
        System.clearProperty("license.pubtenanttype");
        // Created after the properties are set, because the host reads them; tests that change
        // kd.lang build a new host.
        host = new ConsoleHost();
    }

    /**
     * Each statement runs on its own on the base route.
     */
    protected static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.base, statement);
        }
    }
}
