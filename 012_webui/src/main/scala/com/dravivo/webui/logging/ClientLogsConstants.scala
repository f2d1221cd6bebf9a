package com.dravivo.webui.logging

/** The server log nodes that receive the logs of native clients; each carries the Prefix. */
object ClientLogsConstants {
  val Prefix = "Client_"
  val ClientLogNodes: Set[String] = Set("Core", "Offline", "Nanoflows", "Widgets", "Navigation", "Synchronization").map(Prefix + _)
  def withoutPrefix(logNode: String): String = logNode.stripPrefix(Prefix)
}
