package jp.dordenex.methings.start

object HostNotifications : HostPart
