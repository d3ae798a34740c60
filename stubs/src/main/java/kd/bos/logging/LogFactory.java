// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log(Logger.getLogger(owner.getName()));
    }
}
