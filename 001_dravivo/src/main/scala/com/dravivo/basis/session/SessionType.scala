/*
 * Lists three session kinds, and the SessionType alias names their value type.
 */
package com.dravivo.basis.session

object SessionType extends Enumeration {
  type SessionType = Value
  val UserSession, PersistentSession, SystemSession = Value
}
