/*
 * Checks two helpers directly: how Command turns a config entry into query text, and which files
 * ListFileFilter lets through.
 */
package garmetia.importer

import com.typesafe.config.ConfigFactory
import garmetia.importer.commands.Command
import garmetia.importer.util.ListFileFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RulesTest {

    @Test
    fun `a list becomes repeated pairs and the token is sent hashed`() {
        val config = ConfigFactory.parseString("document.ids = [1, 2]\ngarmetia.token = plain")
        assertEquals("ids=1&ids=2", Command.entryToParamString(config.entrySet().first { it.key == "document.ids" }))
        val token = Command.entryToParamString(config.entrySet().first { it.key == "garmetia.token" })
        assertTrue(token.matches(Regex("token=[0-9a-f]{32}")), token)
    }

    @Test
    fun `file filter keeps hidden files out and folders in`(@TempDir dir: File) {
        val pdfs = ListFileFilter(listOf(".pdf"))
        assertFalse(pdfs.accept(File(dir, ".hidden.pdf").apply { writeText("h") }))
        // A folder passes whatever its name, while a plain file needs a listed ending and no
        // leading dot.
        assertTrue(pdfs.accept(File(dir, "folder.txt").apply { mkdir() }))
        assertFalse(pdfs.accept(File(dir, "a.txt").apply { writeText("t") }))
        // An empty list accepts any file, even one that was never created.
        assertTrue(ListFileFilter(emptyList()).accept(File(dir, "a.txt")))
    }
}
