/*
 * Represents an immutable queue token that an owner id can hold until an expiry instant. Copies of
 * the token release, assign or extend that hold, and the companion object names the stored entity
 * and its attributes.
 */
package com.dravivo.modules.queue

import java.time.{Clock, Instant}

import com.dravivo.systemwideinterfaces.core.IDravivoObject

private[queue] case class Token(queueName: String, xasId: Option[String], validUntil: Option[Instant], origin: IDravivoObject)(implicit clock: Clock) {
  def withoutOwner() = copy(xasId = None, validUntil = None)
  def withOwner(newXasId: String, newValidUntil: Instant) = copy(xasId = Some(newXasId), validUntil = Some(newValidUntil))
  def extendedUntil(newValidUntil: Instant) = {
    // Fails with IllegalArgumentException unless the new expiry is strictly later than the current
    // one; a token with no expiry accepts any value.
    require(validUntil.forall(_.isBefore(newValidUntil)), s"'New Expiry Time=$newValidUntil' should be after 'Current Expiry Time=$validUntil'")
    copy(validUntil = Some(newValidUntil))
  }

  override def toString(): String = {
    val id = origin.getId.toLong
    def xasIdOrEmpty = xasId.getOrElse("empty")
    validUntil match {
      case None => s"Token '$id' '$queueName'"
      // Uses the implicit clock, so an expiry exactly equal to now still reads as not expired.
      case Some(instant) if instant.isBefore(Instant.now(clock)) => s"Token '$id' '$queueName/$xasIdOrEmpty' 'expired'"
      case Some(instant) => s"Token '$id' '$queueName/$xasIdOrEmpty' 'expires on $instant'"
    }
  }
}

object Token {
  private[queue] val Entity = "System.TaskQueueToken"
  private[queue] object Attr {
    val ID = "ID"
    val QueueName = "QueueName"
    val XASId = "XASId"
    val ValidUntil = "ValidUntil"
  }
}
