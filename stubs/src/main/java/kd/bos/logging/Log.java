// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void warn(String message, Throwable error) {
        logger.log(Level.WARNING, message, error);
    }
}
