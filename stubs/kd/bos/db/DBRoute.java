/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：数据库路由；这里只有一个库，路由不起作用。
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
