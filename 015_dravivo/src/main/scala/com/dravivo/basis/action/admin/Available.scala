/*
 * Status with the message "Available"; it does not override code, so it keeps what ActionStatus
 * gives.
 */
package com.dravivo.basis.action.admin

private[admin] case object Available extends ActionStatus {
  override val message: String = "Available"
}
