/*
 * Mirrors a local directory tree to a remote service through RESTHelper, using a JSON history file
 * kept in a folder inside the synced directory. sync resets the per-run state and loads the
 * history. It then walks the tree with syncFiles and syncFile, which post new or changed files and
 * fill fileNames and newHistory. Next, syncDeleted posts deletions for history paths not seen in
 * this walk. Last, newHistory overwrites the history file. All of this state lives in instance
 * fields, so overlapping calls to sync would share it.
 */
package garmetia.importer.util

import com.fasterxml.jackson.core.type.TypeReference
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import garmetia.importer.commands.SyncCommand
import sirius.kernel.commons.Hasher
import sirius.kernel.commons.Json
import sirius.kernel.commons.Strings
import sirius.kernel.di.std.ConfigValue
import sirius.kernel.di.std.Part
import sirius.kernel.di.std.Register
import sirius.kernel.health.Exceptions
import sirius.kernel.health.Log

@Register(classes = [SyncHelper::class])
class SyncHelper {

    @Part
    private lateinit var rest: RESTHelper

    @ConfigValue("mode")
    private var mode: String? = null

    /**
     * Entries loaded from disk for the current run; newHistory collects the entries that will be
     * written back at the end.
     */
    private var history: MutableList<HistoryElement> = ArrayList()

    private val newHistory: MutableList<HistoryElement> = ArrayList()
    private val fileNames: MutableList<String> = ArrayList()
    /**
     * Extensions added through include accumulate across calls and are never cleared; each sync
     * builds a fresh ListFileFilter from them.
     */
    private val whitelist: MutableList<String> = ArrayList()

    private var addedCount: Int = 0
    private var deletedCount: Int = 0
    private var upToDateCount: Int = 0

    private lateinit var syncDir: File
    private var filter: ListFileFilter? = null

    /**
     * On Windows the folder name has no leading dot, so readHistory hides it with a file attribute
     * instead.
     */
    private val historyFolder: String by lazy { if (OS.currentOS == OS.WINDOWS) HISTORY_FOLDER_WIN else HISTORY_FOLDER_UNIX }

    fun include(extensions: List<String>) {
        whitelist.addAll(extensions)
    }

    fun sync(cmd: SyncCommand) {
        history.clear()
        newHistory.clear()
        fileNames.clear()
        addedCount = 0
        deletedCount = 0
        upToDateCount = 0

        filter = ListFileFilter(whitelist)
        syncDir = cmd.absoluteFile

        if (!syncDir.isDirectory) {
            LOG.SEVERE("Provided sync path does not point to a directory.")
            return
        }

        // For example, syncDir /data and command name shop on Unix give
        // /data/.oxcli/history-shop.json.
        val path = syncDir.getPath() + "/" + historyFolder + "/" + HISTORY_PREFIX + cmd.getName() + HISTORY_SUFFIX
        // readHistory returns null on failure, and then sync stops before posting anything or
        // rewriting the history.
        history.addAll(readHistory(path) ?: return)

        syncFiles(syncDir, cmd)
        // Must run after syncFiles, because it decides deletions from the fileNames that the walk
        // collected.
        syncDeleted(cmd)

        LOG.INFO("$upToDateCount files were already up to date.")
        LOG.INFO("$addedCount files were added.")
        LOG.INFO("$deletedCount files were deleted.")

        // Files whose post failed have no entry in newHistory, so the next run sees them as new
        // again.
        writeHistory(path, newHistory)
    }


    private fun syncFiles(directory: File, command: SyncCommand) {
        // process files
        directory.listFiles(filter)?.forEach {
            if (it.isDirectory) {
                // directory -> recursive call
                syncFiles(it, command)
            } else {
                syncFile(it, command)
            }
        }
    }

    private fun syncFile(file: File, command: SyncCommand) {
        // The relative path is the history key, e.g. /data/a/b.txt becomes a/b.txt using the
        // platform separator.
        val relPath = syncDir.toPath().relativize(file.toPath()).toString()
        fileNames.add(relPath)

        // create checksum and check history
        val checksum = Hasher.md5().hashFile(file).toHexString()

        // A linear search of the loaded history for each file; the first entry with a matching
        // path wins.
        val element = history.firstOrNull { it.path == relPath }
        val state = HistoryState.determine(element, checksum)

        // In force mode, up-to-date files are posted again instead of being skipped.
        if (state == HistoryState.UP_TO_DATE && MODE_FORCE != mode) {
            LOG.INFO("File still up to date: $relPath")
            // Reuses the old entry, so its date and size are kept unchanged.
            element?.let { newHistory.add(it) }
            upToDateCount++
            return
        }

        if (state == HistoryState.NEW) {
            LOG.INFO("Added file needs to be synchronized: $relPath")
        } else {
            LOG.INFO("Changed file needs to be synchronized: $relPath")
        }

        // post request
        if (rest.post(command, file)) {
            // Only a successful post records the new checksum, the current timestamp and the file
            // size.
            newHistory.add(HistoryElement(checksum, relPath, DATE_FORMAT.format(Date()), file.length()))
            addedCount++
            LOG.INFO("File synchronized: $relPath")
        }
    }

    private fun syncDeleted(command: SyncCommand) {
        // Paths present in the old history but not found during this run's walk.
        val removed = history.filterNot { fileNames.contains(it.path) }
        removed.forEach {
            val path = it.path
            LOG.INFO("Removed file needs to be synchronized: $path")

            val encodedPath = Strings.urlEncode(path)

            val parameters = command.getParameters("filename=$encodedPath")
            // post request
            if (rest.post(parameters, command.getService(), "delete")) {
                deletedCount++
                LOG.INFO("File deleted: $path")
            } else {
                // A failed delete keeps its entry, so the deletion is tried again on the next run.
                newHistory.add(it)
                LOG.INFO("Failed to delete file: $path")
            }
        }
    }

    private fun readHistory(path: String): List<HistoryElement>? {
        val history: MutableList<HistoryElement> = ArrayList()
        val file = File(path)

        val created: Boolean
        try {
            val parentFile: File = file.parentFile
            // The folder is hidden only when mkdirs actually created it here; an existing folder
            // is left as it is.
            if (parentFile.mkdirs() && OS.currentOS == OS.WINDOWS) hideFile(parentFile)
            created = file.createNewFile()
        } catch (exception: IOException) {
            Exceptions.handle()
                .to(LOG)
                .error(exception)
                .withSystemErrorMessage("History file '" + file.getAbsolutePath() + "' could not be created.")
                .handle()
            return null
        }

        // A file that was just created, or one that is empty, yields an empty history, so every
        // file counts as new.
        if (!created && file.length() > 0) {
            try {
                FileReader(path).use { reader ->
                    val elements: List<HistoryElement> = Json.MAPPER.readValue(
                        reader,
                        object : TypeReference<List<HistoryElement>>() {})
                    for (element in elements) {
                        LOG.FINE("Loading history entry: " + element.date + " | " + element.size + " | " + element.path)
                        history.add(element)
                    }
                }
            } catch (exception: IOException) {
                Exceptions.handle(exception)
                LOG.SEVERE("History could not be properly loaded.")
                // Jackson parse errors are IOExceptions too, so a malformed history also aborts
                // the sync.
                return null
            }
        }
        LOG.INFO("Loaded history with " + history.size + " entries.")
        return history
    }

    private fun hideFile(parentFile: File) {
        try {
            Files.setAttribute(parentFile.toPath(), "dos:hidden", true)
        } catch (ignored: UnsupportedOperationException) {
            Exceptions.ignore(ignored)
        } catch (ignored: IOException) {
            Exceptions.ignore(ignored)
        }
    }

    private fun writeHistory(path: String, history: List<HistoryElement>) {
        try {
            FileWriter(path).use { writer ->
                for (element in history) {
                    LOG.FINE("Saving history entry: " + element.date + " | " + element.size + " | " + element.path)
                }
                // Replaces the whole file with the full list; entries that were dropped from
                // newHistory are lost.
                Json.MAPPER.writeValue(writer, history)
                LOG.INFO("Saved history with " + history.size + " entries.")
            }
        } catch(exception: IOException) {
            Exceptions.handle(exception)
        }
    }

    companion object {
        private val LOG = Log.get("sync")

        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        private const val HISTORY_FOLDER_WIN = "oxcli"
        private const val HISTORY_FOLDER_UNIX = ".oxcli"
        private const val HISTORY_PREFIX = "history-"
        private const val HISTORY_SUFFIX = ".json"
        private const val MODE_FORCE = "force"
    }
}
