/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：查询服务，基于内存 ORM；
 * query 返回只含所选字段的平铺行，基础资料给出主键。
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.query(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.get(entityName, pk) != null;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject dataEntity : ORM.query(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = dataEntity.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }
}
