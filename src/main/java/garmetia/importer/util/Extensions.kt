/*
 * Path-string helpers: one trims leading forward and back slashes, the other returns the part
 * after the last forward slash.
 */
package garmetia.importer.util

import com.google.common.base.CharMatcher
import sirius.kernel.commons.Strings

fun CharSequence.withoutLeadingSlashes(): CharSequence = CharMatcher.anyOf("/\\").trimLeadingFrom(this)

fun String.baseName(): String {
    val tuple = Strings.splitAtLast(this, "/")
    // Without a slash the whole string is returned.
    return if (tuple.second != null) {
        tuple.second
    } else {
        tuple.first
    }
}
