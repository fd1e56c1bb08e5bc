// Stand-in of usb-serial-for-android (no registry here serves it): the vendor/product table that
// picks a driver for a USB device.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class ProbeTable {
    private val products = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}

class UsbSerialProber(private val probeTable: ProbeTable) {
    /** A driver for [usbDevice] when its vendor and product are in the table, else null. */
    fun probeDevice(usbDevice: UsbDevice): UsbSerialDriver? =
        probeTable.findDriver(usbDevice.vendorId, usbDevice.productId)
            ?.getConstructor(UsbDevice::class.java)
            ?.newInstance(usbDevice)

    companion object {
        @JvmStatic
        fun getDefaultProbeTable(): ProbeTable = ProbeTable()
            .addProduct(0x0403, 0x6001, FtdiSerialDriver::class.java)
            .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java)
            .addProduct(0x1A86, 0x7523, Ch34xSerialDriver::class.java)
    }
}
