/*
 * Detects the host operating system once, on first access, by substring checks on the lowercased
 * os.name property.
 */
package garmetia.importer.util

import java.util.Locale

enum class OS {
    WINDOWS,
    UNIX,
    SOLARIS,
    MAC,
    UNKNOWN;

    companion object {
        internal val OS_NAME: String = System.getProperty("os.name").lowercase(Locale.getDefault())
        val currentOS by lazy {
            // Checks run in this order, and the first match wins.
            return@lazy when {
                OS_NAME.contains("win") -> WINDOWS
                OS_NAME.contains("mac") -> MAC
                OS_NAME.contains("sunos") -> SOLARIS
                // For example, linux matches through nux, and names matching none of the checks
                // give UNKNOWN.
                OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix") -> UNIX
                else -> UNKNOWN
            }
        }
    }
}
