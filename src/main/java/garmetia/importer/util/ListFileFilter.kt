/*
 * Rejects hidden entries and accepts every visible directory. Visible files pass if their name
 * ends with a listed suffix, or always if the list is empty.
 */
package garmetia.importer.util

import java.io.File
import java.io.FileFilter

class ListFileFilter(private val whitelist: List<String>) : FileFilter {
    override fun accept(file: File): Boolean {
        if (file.isHidden) return false
        if (file.isDirectory) return true

        return if (whitelist.isNotEmpty()) {
            whitelist.any { file.name.endsWith(it) }
        } else true
    }

}
