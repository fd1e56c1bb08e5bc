package jp.dordenex.methings.start

object HostAccessibility : HostPart
