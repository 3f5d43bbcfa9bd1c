/*
 * Synchronises video files with the video service: doWork restricts the shared sync helper to
 * common video suffixes, then runs it for this command.
 */
package garmetia.importer.commands.video

import garmetia.importer.commands.Command
import garmetia.importer.commands.SyncCommand
import sirius.kernel.di.std.Register

@Register(classes = [VideoSyncCommand::class, SyncCommand::class, Command::class])
class VideoSyncCommand : SyncCommand() {

    override fun doWork() {
        with(sync) {
            // Matching is by name suffix, so a file named clip.MP4 would not match .mp4.
            include(listOf(".mkv", ".avi", ".mpeg", ".mpg", ".mpeg4", ".mp4", ".mov", ".wmv", ".flv", ".m4v"))
        }
        sync.sync(this)
    }

    override fun getName(): String = "video-sync"

    override fun getService(): String = "video"

    override fun getParamPrefix(): String = "video."
}
