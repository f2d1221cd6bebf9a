/*
 * Keeps license values in a process-local mutable map, meeting the save/read/clear store contract
 * without persistence.
 */
package com.dravivo.basis.util.license.callhome

import io.reactivex.Observable

import scala.collection.mutable
import scala.util.Try

class InMemoryLicenseStore extends LicenseStore {
  private val store = mutable.HashMap.empty[String, String]

  override def save(key: String, value: String): Try[String] = Try {
    store.put(key, value)
    value
  }

  override def read(key: String): Observable[Option[String]] = {
    // The lookup happens when read is called, not on subscription; a missing key emits None.
    Observable.just(store.get(key))
  }

  override def clear(): Unit = store.clear()
}
