/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：内存中的 ORM 存储，
 * 按实体名与主键存放。读出的是副本（分录行复制，引用的基础资料共用），只有保存会改动存储。
 */
package kd.bos.orm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static Map<String, DynamicObject> rows(String entityName) {
        return STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    public static synchronized void save(DynamicObject dataEntity) {
        rows(dataEntity.getDataEntityType().getName()).put(String.valueOf(dataEntity.getPkValue()), dataEntity.copy());
    }

    public static synchronized DynamicObject get(String entityName, Object pk) {
        DynamicObject dataEntity = rows(entityName).get(String.valueOf(pk));
        return dataEntity == null ? null : dataEntity.copy();
    }

    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        return rows(entityName).values().stream()
                .filter(dataEntity -> filters == null || Stream.of(filters).allMatch(filter -> filter.test(dataEntity)))
                .map(DynamicObject::copy)
                .collect(Collectors.toList());
    }
}
