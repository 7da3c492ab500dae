/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：数据库路由；这里只有一个库。
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
