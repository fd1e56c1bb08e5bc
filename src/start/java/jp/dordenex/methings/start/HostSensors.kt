package jp.dordenex.methings.start

object HostSensors : HostPart
