package jp.dordenex.methings.agent

import java.io.File

// Orders files by name, as script_lib_list lists the js_lib modules.
class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
}
