package garmetia.importer.util

/**
 * One synchronised file as kept in a sync history; the defaults give Jackson the empty
 * constructor it reads the history back with.
 */
data class HistoryElement(
    val checksum: String = "",
    val path: String = "",
    val date: String = "",
    val size: Long = 0
)
