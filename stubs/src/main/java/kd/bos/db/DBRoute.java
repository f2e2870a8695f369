// Stand-in for the host platform's API: a database route; every route leads to the one in-memory H2 database.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
