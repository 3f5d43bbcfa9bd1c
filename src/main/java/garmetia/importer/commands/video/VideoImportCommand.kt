/*
 * Uploads the file at absoluteFile to the video service, handing this command to rest.post
 * together with the file.
 */
package garmetia.importer.commands.video

import garmetia.importer.commands.Command
import sirius.kernel.di.std.Register

@Register(classes = [VideoImportCommand::class, Command::class])
class VideoImportCommand : Command() {

    override fun doWork() {
        rest.post(this, absoluteFile)
    }

    override fun getName(): String = "video"

    override fun getService(): String = "video"

    override fun getParamPrefix(): String = "video."
}
