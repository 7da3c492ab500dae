/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：业务异常，操作失败时抛出。
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
