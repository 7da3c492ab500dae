/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：查询条件，条件之间为“且”。
 * 比较同数据库：基础资料按主键，布尔按 "1"/"0"；= != <> in 按文本，> 按大小（日期、数值）。
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public boolean test(DynamicObject dataEntity) {
        for (Object[] condition : conditions) {
            if (!test(dbValue(dataEntity.get((String) condition[0])), (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object left, String cp, Object value) {
        if (left == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return left.toString().equals(String.valueOf(dbValue(value)));
            case "!=":
            case "<>":
                return !left.toString().equals(String.valueOf(dbValue(value)));
            case "in":
                return ((Collection<?>) value).stream().anyMatch(it -> left.toString().equals(String.valueOf(dbValue(it))));
            case ">":
                return compare(left, dbValue(value)) > 0;
            // Only =, !=, <>, in and > are handled here; any other operator throws, though the
            // platform's QFilter also accepts others such as < and like.
            default:
                throw new IllegalArgumentException(cp);
        }
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(String.valueOf(right));
    }

    private static Object dbValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }
}
