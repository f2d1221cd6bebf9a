/*
 * Base for runtime sessions. It keeps the id, user, last activity, stored session object, time
 * zone, user agent and interactive flag in volatile fields read across threads, and hands out
 * contexts bound to itself. Subclasses supply cleanup and the read-only hash key. destroy runs
 * cleanup while the runtime is running and the session is not yet destroyed.
 */
package com.dravivo.basis.session

import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicBoolean
import java.util.{Date, TimeZone, UUID}

import com.dravivo.basis.action.{Context, ContextImpl}
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.CoreException
import com.dravivo.core.internal.ICore
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core._

import scala.util.control.NonFatal

object Session {
  /**
   * The offset is in minutes with its sign inverted: 60 gives an offset of -01:00, and -120 gives
   * +02:00.
   */
  private def calculateTimeZone(timezoneOffset: Integer): TimeZone = {
    TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(-timezoneOffset * 60))
  }
}

abstract class Session protected (protected val component: LocalComponent,
                                  initialId: UUID,
                                  val isSystemSession: Boolean)
    extends ISession {
  /**
   * Set by destroy so that cleanup does not run concurrently or again after it has succeeded.
   */
  private val isDestroyed = new AtomicBoolean(false)
  protected val core: ICore = component.core
  protected val logger: ILogNode = component.core.getLogger("Core")
  @volatile protected[session] var id: UUID = initialId
  @volatile protected var user: User = _
  @volatile protected var lastActive: Date = new Date
  @volatile protected var sessionObject: IDravivoObject = _
  @volatile private var timeZone: TimeZone = _
  @volatile private var userAgent: String = _
  @volatile private var interactive = true
  private[session] def setInteractive(isInteractive: Boolean): Unit = {
    interactive = isInteractive
  }

  override def getId(): UUID = id

  private[session] def createSudoContext(): Context =
    new ContextImpl(this, component.configuration, true, false)

  private[session] def createSudoContext(executionType: ExecutionType): Context =
    new ContextImpl(
      this,
      component.connectionBus,
      component.configuration,
      true,
      executionType,
      false
    )

  /**
   * System sessions always get a sudo context here; other sessions get an ordinary context.
   */
  override def createContext(): Context =
    if (isSystemSession) createSudoContext()
    else new ContextImpl(this, component.configuration)

  /**
   * Here the sudo flag simply follows isSystemSession.
   */
  override def createContext(executionType: ExecutionType): Context =
    new ContextImpl(
      this,
      component.connectionBus,
      component.configuration,
      isSystemSession,
      executionType,
      false
    )

  @throws[CoreException]
  override def keepAlive(): Unit = {
    lastActive = new Date
  }

  override def getTimeZone(): TimeZone = timeZone

  override def setTimeZone(timezoneOffset: Integer): Unit = {
    timeZone = Session.calculateTimeZone(timezoneOffset)
  }

  override def setTimeZone(timezoneId: String): Unit = {
    timeZone = TimeZone.getTimeZone(timezoneId)
  }

  override def getUserAgent(): String = userAgent

  override def setUserAgent(agent: String): Unit = {
    userAgent = agent
  }

  override def isInteractive(): Boolean = {
    interactive
  }

  protected def cleanup(): Unit

  /**
   * compareAndExchange returns the old value, so only the caller that switches the flag from false
   * to true runs cleanup. If cleanup throws a non-fatal error, the flag is reset so a later
   * destroy can retry. Outside the RUNNING state nothing happens.
   */
  def destroy(): Unit = {
    if (component.runtime.getStatus() == RuntimeState.RUNNING && !isDestroyed
          .compareAndExchange(false, true)) {
      try cleanup()
      catch {
        case NonFatal(e) =>
          isDestroyed.set(false)
          throw e
      }
    }
  }

  override def getDravivoObject(): IDravivoObject = sessionObject

  /**
    * Returns the last Active date of the session, meaning the date of the last activity.
    * @return The date of last activity.
    */
  override def getLastActive(): Date = lastActive

  /**
   * Writes the stored object before the field, so sessionObject must already be set.
   */
  private[session] def setLastActive(context: IContext, date: Date): Unit = {
    sessionObject.setValue(context, "LastActive", date)
    lastActive = date
  }

  def getUser: Option[User] = Option(user)

  /**
   * Sessions are equal when their ids match, whatever the subclass, and hashCode uses the same id.
   */
  override def equals(that: Any): Boolean = {
    that match {
      case s: Session =>
        id == s.id
      case _ => false
    }
  }
  override def hashCode(): Int = id.##

  override def toString(): String = s"Session [$id]"

  def getReadOnlyHashKey: String
  def getComponent: LocalComponent = component

  def setTimeZone(timeZone: TimeZone): Unit = {
    this.timeZone = timeZone
  }

  def setTimeZone(timeZoneObject: IDravivoObject): Unit = {
    // The "Code" attribute is used as the zone id; an unknown code gives GMT.
    // A null object clears the time zone, which disables time zone conversion.
    val tz = Option(timeZoneObject).map(_.getValue(createSudoContext(), "Code").asInstanceOf[String])
    timeZone = tz.map(TimeZone.getTimeZone).orNull
  }

  /**
   * The base session reports itself as short-lived.
   */
  def isLongLived: Boolean = false
}
