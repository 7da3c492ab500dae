/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：应用参数服务，按应用、组织、参数名存放在内存中。
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    private static String key(String appNumber, long orgId, String key) {
        return appNumber + "/" + orgId + "/" + key;
    }

    /**
     * 未设置时返回 null
     */
    public static Object loadAppParameterFromCache(String appNumber, long orgId, String key) {
        return PARAMETERS.get(key(appNumber, orgId, key));
    }

    public static void saveAppParameter(String appNumber, long orgId, String key, Object value) {
        if (value == null) {
            PARAMETERS.remove(key(appNumber, orgId, key));
        } else {
            PARAMETERS.put(key(appNumber, orgId, key), value);
        }
    }
}
