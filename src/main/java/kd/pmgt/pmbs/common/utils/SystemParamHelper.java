/*
 * Reads one organisation's app parameter from the platform's parameter cache, taking the key
 * first, unlike the service.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {

    /**
     * @description 取应用参数，未设置时为 null
     */
    public static Object getSystemParameter(String key, String appNumber, long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(appNumber, orgId, key);
    }
}
