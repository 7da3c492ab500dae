/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：日志工厂。
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
