package com.dravivo.modules.debugger

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * errMessage is passed unchanged to DravivoRuntimeException as the message.
 */
class DebuggerException(errMessage: String) extends DravivoRuntimeException(errMessage) {
  private final val serialVersionUID = 8425459964684998613L
}
