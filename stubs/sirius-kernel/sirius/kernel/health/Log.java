// Stand-in for the sirius.kernel logger: java.util.logging underneath.
package sirius.kernel.health;

import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log get(String name) {
        return new Log(Logger.getLogger(name));
    }

    public void FINE(String message) {
        logger.fine(message);
    }

    public void INFO(String message) {
        logger.info(message);
    }

    public void WARN(String message) {
        logger.warning(message);
    }

    public void SEVERE(String message) {
        logger.severe(message);
    }
}
