/*
 * Contract for saving and reading license values by key. clear throws
 * UnsupportedOperationException unless a store overrides it.
 */
package com.dravivo.basis.util.license.callhome

import io.reactivex.Observable
import scala.util.Try

trait LicenseStore {
  def save(key: String, value: String): Try[String]
  def read(key: String): Observable[Option[String]]
  def clear(): Unit = throw new UnsupportedOperationException()
}
