/*
 * Status code 4 for a mismatched job state; the message ends with the toString of expected, so
 * passing Available gives "Got: Available".
 */
package com.dravivo.basis.action.admin

private[admin] case class InconsistentState(expected: ActionStatus) extends ActionStatus {

  override val code: Int = 4
  override val message: String = "Unexpected job state: Status does not match expected running state. Got: " + expected

}
