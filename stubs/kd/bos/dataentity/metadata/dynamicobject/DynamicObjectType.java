/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：实体类型，
 * 由 EntityMetadataCache 从 metadata/<实体>.properties 读出；分录行与单据共用。
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {

    private final String name;
    private final Properties metadata;

    public DynamicObjectType(String name, Properties metadata) {
        this.name = name;
        this.metadata = metadata;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the fixed "pmgt" for every entity in this stub, while the platform's type reports the
     * route key from the entity's own metadata.
     */
    public String getDBRouteKey() {
        return "pmgt";
    }

    public PropertyCollection getProperties() {
        return new PropertyCollection();
    }

    /**
     * 实体的操作插件类名（元数据 plugins=，逗号分隔）
     */
    public List<String> getPlugins() {
        List<String> plugins = new ArrayList<>();
        for (String plugin : metadata.getProperty("plugins", "").split(",")) {
            if (!plugin.trim().isEmpty()) {
                plugins.add(plugin.trim());
            }
        }
        return plugins;
    }

    public class PropertyCollection {

        public Property get(String key) {
            return new Property(metadata.getProperty(key, key));
        }
    }

    public static class Property {

        private final LocaleString displayName;

        Property(String displayName) {
            this.displayName = new LocaleString(displayName);
        }

        public LocaleString getDisplayName() {
            return displayName;
        }
    }
}
