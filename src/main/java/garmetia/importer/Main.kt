/*
 * Starts the Sirius kernel from the command-line arguments with WARNING as the default log level,
 * then looks up the Command part named by the "task" config value and runs it. The injected ctx
 * and task are only usable once Sirius.start has run. Any exception goes to Exceptions.handle, and
 * the kernel is stopped on every path.
 */
package garmetia.importer

import java.util.logging.Level

import kotlin.jvm.JvmStatic

import garmetia.importer.commands.Command
import garmetia.importer.util.CustomSetup

import sirius.kernel.Sirius
import sirius.kernel.di.GlobalContext
import sirius.kernel.di.std.ConfigValue
import sirius.kernel.di.std.Part
import sirius.kernel.health.Exceptions
import sirius.kernel.health.Log
import sirius.kernel.info.Product

object Main {
    private val LOG = Log.get("main")

    @Part
    private lateinit var ctx: GlobalContext

    @ConfigValue("task")
    private var task: String? = null

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // Set before Sirius.start so that startup reads garmetia.conf as its production config.
            System.setProperty("sirius_prod_conf", "garmetia.conf")
            val setup = CustomSetup(args)
            setup.withDefaultLogLevel(Level.WARNING)
            Sirius.start(setup)
            LOG.INFO("started OXCLI")
            LOG.INFO(Product.getProduct().details)
            // If task is unset, the whole block is skipped and the program ends without running
            // anything and without an error. A name with no matching Command throws instead.
            task?.let { task: String ->
                ctx.getPart(task, Command::class.java)?.also {
                    it.execute()
                }
                ?: kotlin.run {
                    throw RuntimeException("Command was not found. Please set a valid command with parameter 'task'.")
                }
            }
        } catch (e: Exception) {
            Exceptions.handle(e)
        } finally {
            LOG.INFO("finished OXCLI")
            // This runs even when startup or the command failed.
            Sirius.stop()
        }
    }
}
