/*
 * Stores license values in the Java user Preferences under a fixed node, running each access as a
 * privileged action. save returns the value in a Try; read emits one Option and then completes.
 */
package com.dravivo.basis.util.license.callhome

import java.security._
import java.util.prefs.Preferences

import com.dravivo.m2ee.api.AdminException
import com.dravivo.util.scalasecurity.ScalaSecurityImplicits._
import io.reactivex.Observable

import scala.util.{Failure, Try}

case object PersistentLicenseStore extends LicenseStore {

  private val LicensePreferencesNode = "/com/dravivo/core"

  override def save(key: String, value: String): Try[String] = {
    Try {
      AccessController.doPrivileged((() => {
        val preferences = Preferences.userRoot.node(LicensePreferencesNode)
        preferences.put(key, value)
        // flush pushes the change to the backing store before value is returned.
        preferences.flush()
        value
      }): PrivilegedExceptionAction[String])
    } recoverWith {
      // Only PrivilegedActionException is wrapped in AdminException; other failures pass through
      // unchanged.
      case cause: PrivilegedActionException =>
        Failure(new AdminException(s"License Store: Failed while storing key: $key", cause))
    }
  }

  override def read(key: String): Observable[Option[String]] = {
    Observable.create(observer => {
      AccessController.doPrivileged((() => {
        val preferences = Preferences.userRoot.node(LicensePreferencesNode)
        // A missing key yields the null default, emitted as None.
        observer.onNext(Option(preferences.get(key, null)))
        observer.onComplete()
      }): PrivilegedAction[Unit])
    })
  }
}
