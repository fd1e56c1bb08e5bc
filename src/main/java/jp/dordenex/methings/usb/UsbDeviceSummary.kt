/*
 * Summarizes one USB device: its ids, vendor and product codes, optional names and driver, and
 * whether permission is held.
 */
package jp.dordenex.methings.usb

data class UsbDeviceSummary(
    val deviceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val productName: String?,
    val manufacturerName: String?,
    val driverName: String?,
    val hasPermission: Boolean,
)
