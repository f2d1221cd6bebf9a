/*
 * An unchecked exception for web UI errors, optionally wrapping a cause.
 */
package com.dravivo.webui

class WebUIException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  /**
   * Passes a null cause, so getCause returns null.
   */
  def this(message: String) = this(message, null)
}
