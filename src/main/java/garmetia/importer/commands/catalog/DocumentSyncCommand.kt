/*
 * Synchronises PDF files with the catalog service by configuring the shared sync helper and then
 * running it for this command.
 */
package garmetia.importer.commands.catalog

import garmetia.importer.commands.Command
import garmetia.importer.commands.SyncCommand
import sirius.kernel.di.std.Register

@Register(classes = [DocumentSyncCommand::class, SyncCommand::class, Command::class])
class DocumentSyncCommand : SyncCommand() {

    override fun doWork() {
        // The extension filter must be set before sync runs, or other file types could be picked
        // up.
        sync.include(listOf(".pdf"))
        sync.sync(this)
    }

    override fun getName(): String = "document-sync"

    override fun getService(): String = "catalog"

    override fun getParamPrefix(): String = "document."
}
