/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：组织服务。
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return 100000L;
    }
}
