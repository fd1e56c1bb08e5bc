/*
 * Suspend wrapper delegating Termux download and install to the app's bootstrap helper.
 */
package jp.dordenex.methings.ui

import jp.dordenex.methings.MethingsApp

internal suspend fun downloadAndInstallTermux(app: MethingsApp) {
    app.termuxBootstrap.downloadAndInstallTermux()
}
