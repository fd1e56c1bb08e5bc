/*
 * Lists the ways a program can be triggered, each with a stored id and a display label.
 */
package jp.dordenex.methings.program

enum class ProgramTrigger(val id: String, val label: String) {
    MANUAL("manual", "Manual (1回実行)"),
    PERIODIC("periodic", "Periodic (定期ループ)");

    companion object {
        /**
         * An unknown or null id falls back to MANUAL.
         */
        fun fromId(id: String?): ProgramTrigger =
            entries.find { it.id == id } ?: MANUAL
    }
}
