package jp.dordenex.methings.start

object HostPermissions : HostPart
