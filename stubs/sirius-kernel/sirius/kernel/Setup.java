// Stand-in for the sirius.kernel start-up settings: mode, class loader, log level and the
// hook that lays the environment over the loaded config.
package sirius.kernel;

import com.typesafe.config.Config;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Setup {

    public enum Mode {
        PROD
    }

    private final ClassLoader classLoader;

    public Setup(Mode mode, ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * From now on only records of the given level or above are printed, one line each.
     */
    public Setup withDefaultLogLevel(Level level) {
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(level);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return record.getLevel() + " [" + record.getLoggerName() + "] " + record.getMessage()
                           + System.lineSeparator();
                }
            });
        }
        return this;
    }

    public Config applyEnvironment(Config config) {
        return config;
    }
}
