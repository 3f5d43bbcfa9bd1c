/*
 * Builds the production kernel configuration by layering two filtered sources over the loaded
 * config: JVM system properties and --key value command-line pairs. Command arguments override
 * system properties, which override the base config. Keys from both sources pass the same
 * whitelist check.
 */
package garmetia.importer.util

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import garmetia.importer.Main
import sirius.kernel.Setup

class CustomSetup(private val args: Array<String>) : Setup(Mode.PROD, Main::class.java.classLoader) {

    private val rootProperties = listOf("task", "filePath", "mode", "server.host")
    private val parentProperties = listOf("garmetia", "document", "video")

    override fun applyEnvironment(config: Config): Config {
        val systemProperties = System.getProperties().asSequence()
            .filter { isValidProperty(it.key.toString()) }
            .associate { it.key.toString() to it.value.toString() }
        val configWithProperties = ConfigFactory.parseMap(systemProperties, "System Properties").withFallback(config)

        // withFallback keeps the receiver's values, so for a key set in both places, --task x
        // beats -Dtask=y.
        return ConfigFactory.parseMap(parseArguments(args), "Command Arguments").withFallback(configWithProperties)
    }

    /**
     * Only the listed root keys or keys under garmetia., document. or video. pass; null or blank
     * never does.
     */
    private fun isValidProperty(key: String?): Boolean {
        if (key.isNullOrBlank()) return false
        if (rootProperties.contains(key)) return true

        return parentProperties.any { key.startsWith("$it.") }
    }

    /**
     * Pairs each --key flag with the next plain argument.
     */
    private fun parseArguments(args: Array<String>): Map<String, String> {
        val arguments = mutableMapOf<String, String>()
        var key: String? = null

        // With --mode prod --foo 1 --task, the result is mode=prod only: foo fails the whitelist
        // and a trailing flag has no value.
        for (arg in args) {
            if (arg.startsWith("--")) {
                key = arg.substring(2)
            } else {
                if (isValidProperty(key)) {
                    // isValidProperty is false for null, so key is non-null here.
                    arguments[key!!] = arg
                }
                // Clearing the key means a second bare value after one flag is ignored, not
                // assigned again.
                key = null
            }
        }

        return arguments
    }
}
