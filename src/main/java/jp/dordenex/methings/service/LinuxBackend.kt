/*
 * Names the two Linux backends, each with a lowercase string id.
 */
package jp.dordenex.methings.service

enum class LinuxBackend(val id: String) {
    TERMUX("termux"),
    LINUX_TERMINAL("linux_terminal");
}
