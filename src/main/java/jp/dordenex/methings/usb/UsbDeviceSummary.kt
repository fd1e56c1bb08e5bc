/*
 * Summarizes one USB device: its ids, vendor and product codes, optional names and driver, and
 * whether permission is held.
 */
package jp.dordenex.methings.usb

import org.json.JSONObject

data class UsbDeviceSummary(
    val deviceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val productName: String?,
    val manufacturerName: String?,
    val driverName: String?,
    val hasPermission: Boolean,
) {
    /** The device as serial_list and the web UI's device list show it. */
    fun toJson(): JSONObject = JSONObject().put("device_id", deviceId).put("device_name", deviceName)
        .put("vendor_id", vendorId).put("product_id", productId)
        .put("product_name", productName ?: JSONObject.NULL).put("manufacturer_name", manufacturerName ?: JSONObject.NULL)
        .put("driver", driverName ?: JSONObject.NULL).put("has_permission", hasPermission)
}
