/*
 * Defines the retrieval request contract: the request exposes its retrieval schema and takes
 * settings for result type, security, access rights and row locking. The companion holds an access
 * right flag and the lock modes passed to setLockType.
 */
package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.basis.connectionbus.requests.{ ResultType, RetrievalSchema }
import com.dravivo.basis.connectionbus.requests.types.GetRequest.LockType
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest

object GetRequest {
  val ReadAccess = 1 << 0

  sealed trait LockType {
    def lockForUpdate: Boolean = false
    def skipsLocksIfPossible: Boolean = false
  }
  case object NoLocking extends LockType
  /**
   * lockForUpdate is always true here, while skipping locks is opt-in and false by default;
   * NoLocking leaves both flags false.
   */
  case class LockForUpdate(override val skipsLocksIfPossible: Boolean = false) extends LockType {
    override def lockForUpdate: Boolean = true
  }
}

trait GetRequest extends IGetRequest {

  def getRetrievalSchema(): RetrievalSchema
  def setResultType(resultType: ResultType): Unit
  def setSecurityDisabled(securityDisabled: Boolean): Unit
  def setAccessRightsToRetrieve(accessRights: Int): Unit
  def setRetrieveOnlyRights(retrieveOnlyRights: Boolean): Unit
  def setLockType(lockType: LockType): Unit
}
