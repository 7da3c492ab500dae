/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：元数据缓存，
 * 读类路径上的 metadata/<实体>.properties（UTF-8）：plugins= 及 <字段>=<显示名>。
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String entityName) {
        Properties metadata = new Properties();
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + entityName + ".properties")) {
            if (in != null) {
                metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DynamicObjectType(entityName, metadata);
    }
}
