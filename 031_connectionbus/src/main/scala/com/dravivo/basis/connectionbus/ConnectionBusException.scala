/*
 * The connection bus's own failure, with an optional cause.
 */
package com.dravivo.basis.connectionbus

import com.dravivo.systemwideinterfaces.DravivoException

class ConnectionBusException(message: String, cause: Throwable) extends DravivoException(message, cause) {
  def this(message: String) = this(message, null)
}
