/*
 * Runtime exception for expression failures that records the source line and position where the
 * failure started. The cause-only constructor reuses the cause's message, or null without a cause.
 */
package com.dravivo.languages.expressions

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

@SerialVersionUID(2248963950905010198L)
class ExpressionException private (
    start: SourceRef,
    message: String,
    cause: Throwable
) extends DravivoRuntimeException(message, cause) {

  def this(start: SourceRef, message: String) =
    this(start, message, null)

  def this(start: SourceRef, cause: Throwable) =
    // Option guards against a null cause before reading its message.
    this(start, Option(cause).map(_.getMessage).orNull, cause)

  def startLine: Int = start.line
  def startPosition: Int = start.position
}
