/*
 * Keyed string property access; None marks an absent value and Try carries failures.
 */
package com.dravivo.basis.connectionbus

import scala.util.Try

trait SystemPropertyManager {
  def get(key: String): Try[Option[String]]

  def set(key: String, value: Option[String]): Try[Unit]
}
