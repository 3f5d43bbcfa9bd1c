/*
 * Classifies a file against its stored history: no entry means NEW, an equal checksum UP_TO_DATE,
 * otherwise CHANGED.
 */
package garmetia.importer.util

enum class HistoryState {
    NEW,
    CHANGED,
    UP_TO_DATE;

    companion object {
        fun determine(element: HistoryElement?, checksum: String): HistoryState =
            when {
                element == null -> NEW
                element.checksum == checksum -> UP_TO_DATE
                else -> CHANGED
            }
    }
}
