/*
 * Defines a closed set of queue task states, each a singleton case object carrying its display
 * name.
 */
package com.dravivo.modules.queue

/**
 * Being sealed, matches on Status can be checked for exhaustiveness, and toString prints
 * Status.Retrying as "Retrying".
 */
sealed abstract class Status(val name: String) {
  override def toString: String = name
}
object Status {
  private[queue] val Enumeration = "System.QueueTaskStatus"
  case object Idle extends Status("Idle")
  case object Running extends Status("Running")
  case object Completed extends Status("Completed")
  case object Failed extends Status("Failed")
  case object Retrying extends Status("Retrying")
  case object Aborted extends Status("Aborted")
  case object Incompatible extends Status("Incompatible")
}
