// Stand-in for the host platform: database route (every route uses the one base database, setting kd.db.url).
package kd.bos.db;

public final class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();

    private DBRoute() {
    }
}
