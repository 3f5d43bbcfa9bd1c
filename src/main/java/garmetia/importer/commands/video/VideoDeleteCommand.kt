/*
 * Asks the video service to delete one video by posting a URL-encoded filename parameter, passed
 * through getParameters, to its delete endpoint. Only the text after the last slash in filePath is
 * sent.
 */
package garmetia.importer.commands.video

import garmetia.importer.commands.Command
import garmetia.importer.util.baseName
import sirius.kernel.commons.Strings
import sirius.kernel.di.std.Register

@Register(classes = [VideoDeleteCommand::class, Command::class])
class VideoDeleteCommand : Command() {

    override fun doWork() {
        val encodedFileName = Strings.urlEncode(filePath.baseName())
        val parameters = getParameters("filename=$encodedFileName")
        rest.post(parameters, getService(), "delete")
    }

    override fun getName(): String = "video-delete"

    override fun getService(): String = "video"

    override fun getParamPrefix(): String = "video."
}
