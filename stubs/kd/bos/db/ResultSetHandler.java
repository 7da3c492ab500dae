/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：查询结果处理。
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
