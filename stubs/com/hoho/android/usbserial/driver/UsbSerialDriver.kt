// Stand-in of usb-serial-for-android (no registry here serves it): the drivers that the app names.
// Whatever chip a driver is named for, its one port leads to the board stand-in (BoardSerialPort).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

open class BoardSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(BoardSerialPort(device))
}

class CdcAcmSerialDriver(device: UsbDevice) : BoardSerialDriver(device)
class Ch34xSerialDriver(device: UsbDevice) : BoardSerialDriver(device)
class Cp21xxSerialDriver(device: UsbDevice) : BoardSerialDriver(device)
class FtdiSerialDriver(device: UsbDevice) : BoardSerialDriver(device)
