/*
 * Sorting with this puts the latest file first, and equal timestamps compare as zero.
 * Files that do not exist report zero from lastModified, so they sort last.
 */
package jp.dordenex.methings.service

import java.io.File

// Orders files newest first by last-modified time.
class DebugRouteFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
