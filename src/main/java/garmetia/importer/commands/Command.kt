/*
 * Base for named commands: each subclass supplies a parameter prefix, a service and doWork, and
 * execute wraps doWork with start and finish logging and a timing. Subclasses build query strings
 * through getParameters, which puts the config-derived parameters in front of their own. The
 * injected fields are read only lazily, so filePath, absoluteFile and parameters are resolved on
 * first use after injection.
 */
package garmetia.importer.commands

import com.google.common.base.Charsets
import com.google.common.hash.Hashing

import java.io.File
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors

import garmetia.importer.util.RESTHelper
import garmetia.importer.util.withoutLeadingSlashes

import sirius.kernel.Sirius
import sirius.kernel.commons.Strings
import sirius.kernel.commons.Watch
import sirius.kernel.di.std.ConfigValue
import sirius.kernel.di.std.Named
import sirius.kernel.di.std.Part
import sirius.kernel.health.Log

abstract class Command : Named {

    companion object {
        val LOG = Log.get("command")

        /**
         * Turns one config entry into "key=value" pairs. A list gives one pair per element under
         * the same key, so ["a","b"] under "garmetia.ids" becomes "ids=a&ids=b". A token value is
         * cast to String, so a non-string token fails here.
         */
        internal fun entryToParamString(entry: Map.Entry<String, com.typesafe.config.ConfigValue>): String {
            // Drops everything up to the first dot, so "garmetia.token" becomes "token"; a key
            // without a dot stays whole because indexOf returns -1.
            val key = Strings.urlEncode(entry.key.substring(entry.key.indexOf(".") + 1))
            val value = entry.value.unwrapped()

            if (Strings.equalIgnoreCase(key, "token")) {
                return key + "=" + getTokenHash(value as String)
            }

            return when (value) {
                is ArrayList<*> -> value.stream().map({ key + "=" + Strings.urlEncode(it.toString()) }).collect(Collectors.joining("&"))
                else -> key + "=" + Strings.urlEncode(value.toString())
            }
        }

        // The token is never sent as is, only hashed together with the current day number.
        private fun getTokenHash(token: String): String {
            // This is MD5 over the UTF-8 token followed by the decimal count of whole UTC days
            // since the epoch, printed as hex, so the result changes at each UTC midnight.
            return Hashing.md5().newHasher().putString(token, Charsets.UTF_8).putString(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()).toString(), Charsets.UTF_8).hash().toString()
        }
    }

    @Part
    protected lateinit var rest: RESTHelper

    @ConfigValue("filePath")
    private lateinit var configuredFilePath: String

    val filePath by lazy {
        // An empty configured path falls back to the current directory.
        if("".equals(configuredFilePath, false) ){
            "."
        }else{
            configuredFilePath
        }
    }

    val absoluteFile by lazy {
        if (Paths.get(filePath).isAbsolute) {
            File(filePath)
        } else {
            // Relative paths are joined to the user.dir system property rather than left to File's
            // own resolution.
            File(System.getProperty("user.dir") + "/" + filePath.withoutLeadingSlashes())
        }
    }

    /**
     * Built once per command from every config entry under paramPrefix or "garmetia.", joined with
     * "&".
     */
    private val parameters by lazy {
        // Entries keep the config's iteration order. A key matching both prefixes is still one
        // entry and appears once.
        Sirius.getSettings().getConfig().entrySet()
                .stream()
                .filter { it.key.startsWith(getParamPrefix()) || it.key.startsWith("garmetia.") }
                .map { entryToParamString(it) }.collect(Collectors.joining("&"))
    }

    abstract fun getParamPrefix(): String
    abstract fun getService(): String

    /**
     * If doWork throws, the exception propagates and the finished line is not logged.
     */
    fun execute() {
        val watch = Watch.start()
        LOG.INFO("started " + name)
        doWork()
        LOG.INFO("finished " + name + ", took " + watch.duration() + ".")
    }

    abstract fun doWork()

    /**
     * With parameters "token=abc" and addition "page=2", this gives "token=abc&page=2". Empty
     * parameters give just "page=2", so there is no leading "&".
     */
    fun getParameters(addition: String) =
            when (parameters.isNotEmpty()) {
                true -> parameters + "&" + addition
                false -> addition
            }
}
