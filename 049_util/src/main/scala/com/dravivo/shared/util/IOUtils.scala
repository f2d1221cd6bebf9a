/*
 * Closes resources and passes any IOException to a handler, which by default discards it. A null
 * resource is skipped.
 */
package com.dravivo.shared.util

import java.io.{Closeable, IOException}

object IOUtils {
  def closeQuietly(closeable: Closeable, handleError: IOException => Unit = _ => ()): Unit = {
    try {
      if (closeable != null) closeable.close()
    } catch {
      case ioe: IOException => handleError(ioe)
    }
  }

  /**
   * A value class that offers the same quiet close as a method on any Closeable.
   */
  implicit class CloseableOps(val closeable: Closeable) extends AnyVal {

    def closeQuietly(handleError: IOException => Unit = _ => ()): Unit = {
      IOUtils.closeQuietly(closeable, handleError)
    }

  }

}
