package jp.dordenex.methings.start

object HostCameras : HostPart
