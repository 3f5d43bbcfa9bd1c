/*
 * Uploads the file at absoluteFile to the catalog service, handing the command itself to rest.post
 * alongside it; the overrides give its name, service and document. prefix.
 */
package garmetia.importer.commands.catalog

import garmetia.importer.commands.Command
import sirius.kernel.di.std.Register

@Register(classes = [DocumentImportCommand::class, Command::class])
class DocumentImportCommand : Command() {

    override fun doWork() {
        rest.post(this, absoluteFile)
    }

    override fun getName(): String = "document"

    override fun getService(): String = "catalog"

    override fun getParamPrefix(): String = "document."
}
