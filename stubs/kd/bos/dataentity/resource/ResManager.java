/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：多语言资源，这里直接返回原文。
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... params) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String systemType, Object... params) {
        return text;
    }
}
