// Stand-in for the sirius.kernel settings object: the config built at start.
package sirius.kernel.settings;

import com.typesafe.config.Config;

public class Settings {

    private final Config config;

    public Settings(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }
}
