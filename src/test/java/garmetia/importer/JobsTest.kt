package garmetia.importer

import com.sun.net.httpserver.HttpServer
import com.typesafe.config.ConfigFactory
import garmetia.importer.util.CustomSetup
import importserver.ImportServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import sirius.kernel.commons.Json
import java.io.File
import java.nio.file.Path

/**
 * Each job run as its users run it, through Main, against the stand-in import server.
 */
class JobsTest {

    companion object {
        private const val TOKEN = "s3cret"
    }

    @TempDir
    lateinit var store: Path

    @TempDir
    lateinit var dir: File

    private lateinit var server: HttpServer
    /**
     * This is a getter, so the port is read only after startServer has bound port 0 to a free one.
     */
    private val host get() = "http://127.0.0.1:" + server.address.port

    @BeforeEach
    fun startServer() {
        server = ImportServer.start(0, store, TOKEN)
    }

    @AfterEach
    fun stopServer() = server.stop(0)

    /**
     * Extra arguments come after the defaults, so a test can repeat --garmetia.token; the
     * refused-request test expects the later value to take effect.
     */
    private fun run(task: String, path: File, vararg more: String) =
        Main.main(arrayOf("--task", task, "--filePath", path.path, "--server.host", host, "--garmetia.token", TOKEN, *more))

    private fun stored(service: String, name: String) = store.resolve(service).resolve(name).toFile()

    private fun file(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Counts the top-level entries of history-<task>.json, for example 2 after the first sync of
     * two PDFs.
     */
    private fun historyOf(task: String) = Json.MAPPER.readTree(File(dir, ".oxcli/history-$task.json")).size()

    @Test
    fun `document uploads the file to catalog`() {
        val pdf = file("upload.pdf", "a document")
        run("document", pdf, "--document.language", "de")
        assertArrayEquals(pdf.readBytes(), stored("catalog", "upload.pdf").readBytes())
    }

    @Test
    fun `document-delete removes the stored file of the base name`() {
        val kept = file("kept.pdf", "old").copyTo(stored("catalog", "kept.pdf"), true)
        // This local path lies elsewhere and does not exist, so the delete is expected to go by
        // the base name kept.pdf alone.
        run("document-delete", File(dir, "sub/kept.pdf"))
        assertFalse(kept.exists())
    }

    @Test
    fun `document-sync uploads new and changed pdfs, deletes removed ones and forces with mode force`() {
        val first = file("first.pdf", "one")
        val second = file("sub/second.pdf", "two")
        // This file is not a PDF, so it must not reach catalog, while second.pdf from the
        // subfolder lands flat beside first.pdf.
        file("notes.txt", "not a pdf")
        run("document-sync", dir)
        assertEquals(setOf("first.pdf", "second.pdf"), store.resolve("catalog").toFile().list()!!.toSet())
        assertEquals(2, historyOf("document-sync"))

        // The copy is edited only on the server, so an unchanged local file should be skipped and
        // the server copy should survive.
        stored("catalog", "first.pdf").writeText("server copy")
        run("document-sync", dir)
        assertEquals("server copy", stored("catalog", "first.pdf").readText())

        // A changed checksum and a file gone from disk should give one upload and one delete.
        first.writeText("changed")
        second.delete()
        run("document-sync", dir)
        assertEquals("changed", stored("catalog", "first.pdf").readText())
        assertFalse(stored("catalog", "second.pdf").exists())

        stored("catalog", "first.pdf").writeText("server copy")
        run("document-sync", dir, "--mode", "force")
        assertEquals("changed", stored("catalog", "first.pdf").readText())
    }

    @Test
    fun `video uploads the file to video`() {
        val movie = file("clip.mp4", "a video")
        run("video", movie, "--video.channel", "news")
        assertArrayEquals(movie.readBytes(), stored("video", "clip.mp4").readBytes())
    }

    @Test
    fun `video-delete removes the stored video`() {
        val old = file("old.mov", "old").copyTo(stored("video", "old.mov"), true)
        run("video-delete", File(dir, "old.mov"))
        assertFalse(old.exists())
    }

    @Test
    fun `video-sync uploads videos and leaves other files alone`() {
        file("a.mkv", "mkv")
        file("deep/b.m4v", "m4v")
        file("c.pdf", "pdf")
        run("video-sync", dir)
        assertTrue(stored("video", "a.mkv").exists() && stored("video", "b.m4v").exists())
        assertFalse(stored("video", "c.pdf").exists())
    }

    @Test
    fun `arguments win over system properties, which win over garmetia conf`() {
        val fromProperty = file("property.pdf", "p").copyTo(stored("catalog", "property.pdf"), true)
        val fromArgument = file("argument.pdf", "a").copyTo(stored("catalog", "argument.pdf"), true)
        val conf = File("garmetia.conf")
        // Port 1 on loopback is expected to be unreachable, so the delete succeeds only if the
        // system property host overrides this conf value.
        conf.writeText("server.host = \"http://127.0.0.1:1\"\ngarmetia.token = $TOKEN\n")
        System.setProperty("server.host", host)
        System.setProperty("filePath", fromProperty.path)
        try {
            Main.main(arrayOf("--task", "document-delete", "--filePath", fromArgument.path, "stray.pdf"))
        } finally {
            // Cleanup runs even on failure, because the conf in the working folder and the
            // properties would otherwise reach later tests.
            conf.delete()
            System.clearProperty("server.host")
            System.clearProperty("filePath")
        }
        assertFalse(fromArgument.exists())
        assertTrue(fromProperty.exists())

        // Only --filePath is expected to be taken, with the word after it; --other, the extra
        // b.pdf and the valueless --document.y add no keys.
        val config = CustomSetup(arrayOf("--other", "x", "--filePath", "a.pdf", "b.pdf", "--document.y"))
            .applyEnvironment(ConfigFactory.empty())
        assertEquals(setOf("filePath"), config.root().keys)
        assertEquals("a.pdf", config.getString("filePath"))
    }

    @Test
    fun `an unknown task sends nothing and ends quietly`() {
        run("nope", file("never.pdf", "never"))
        assertFalse(stored("catalog", "never.pdf").exists())
    }

    @Test
    fun `refused requests are sent again on the next sync`() {
        val pdf = file("refused.pdf", "refused")
        run("document-sync", dir, "--garmetia.token", "wrong")
        assertEquals(0, historyOf("document-sync"))
        assertFalse(stored("catalog", "refused.pdf").exists())

        run("document-sync", dir)
        assertTrue(stored("catalog", "refused.pdf").exists())

        pdf.delete()
        // The delete is refused too, so the server copy and its one history entry stay for a later
        // retry.
        run("document-sync", dir, "--garmetia.token", "wrong")
        assertEquals(1, historyOf("document-sync"))
        assertTrue(stored("catalog", "refused.pdf").exists())
    }

    @Test
    fun `document sends nothing for a missing or empty file`() {
        run("document", File(dir, "missing.pdf"))
        run("document", file("empty.pdf", ""))
        assertFalse(stored("catalog", "missing.pdf").exists() || stored("catalog", "empty.pdf").exists())
    }
}
