/*
 * Asks the catalog service to delete one document by posting a URL-encoded filename parameter,
 * passed through getParameters, to the service's delete endpoint. Only the base name is sent, so
 * any folders in filePath are dropped.
 */
package garmetia.importer.commands.catalog

import garmetia.importer.commands.Command
import garmetia.importer.util.baseName
import sirius.kernel.commons.Strings
import sirius.kernel.di.std.Register

@Register(classes = [DocumentDeleteCommand::class, Command::class])
class DocumentDeleteCommand : Command() {

    override fun doWork() {
        // For example, docs/2/a b.pdf gives base name a b.pdf, which is then URL-encoded.
        val encodedFileName = Strings.urlEncode(filePath.baseName())
        val parameters = getParameters("filename=$encodedFileName")
        rest.post(parameters, getService(), "delete")
    }

    override fun getName(): String = "document-delete"

    override fun getService(): String = "catalog"

    override fun getParamPrefix(): String = "document."
}
