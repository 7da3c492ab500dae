/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：通过 JDBC 执行 SQL。
 * 连接系统属性 kd.db.url 所指的数据库，默认为按 schema.sql 建表的 H2 内存库。
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.exception.KDBizException;

public class DB {

    private static final String DEFAULT_URL =
            "jdbc:h2:mem:pmgt;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
    }

    /**
     * Ignores the route: every call connects to the one configured database, where the platform
     * picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            return statement.execute(sql);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
