/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：日志，基于 java.util.logging。
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }
}
