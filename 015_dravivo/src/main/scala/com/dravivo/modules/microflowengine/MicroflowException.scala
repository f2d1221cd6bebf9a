/*
 * Builds runtime exceptions for microflows whose message has the context's action stack trace
 * appended. Each public constructor passes its arguments through the companion's buildMessage
 * before reaching the private primary constructor.
 */
package com.dravivo.modules.microflowengine

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.Exceptions

object MicroflowException extends Serializable {
  // We need a companion object so we can build the stringified context
  // before starting the actual exception
  private def buildMessage(context: IContext, message: String, cause: Throwable) = {
    // An explicit message wins over the cause's message; with neither, the text starts empty.
    val msg = if (message != null) message else if (cause != null && cause.getMessage != null) cause.getMessage else ""
    // A null context leaves the action stack part empty.
    val stack: String = Option(context).fold("")(c => Exceptions.buildActionStacktrace(c.getActionStack))
    // The message ends with an "Advanced stacktrace:" label on its own line.
    s"$msg${System.lineSeparator()}$stack${System.lineSeparator()}Advanced stacktrace:"
  }
}

@SerialVersionUID(-1864802581253644968L)
class MicroflowException private(message: String, cause: Throwable) extends DravivoRuntimeException(message, cause) {
  def this(context: IContext, message: String) = {
    this(MicroflowException.buildMessage(context, message, null), null)
  }

  def this(context: IContext, cause: Throwable) = {
    this(MicroflowException.buildMessage(context, null, cause), cause)
  }

  def this(context: IContext, message: String, cause: Throwable) = {
    this(MicroflowException.buildMessage(context, message, cause), cause)
  }
}
