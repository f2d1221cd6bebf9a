/*
 * Keeps an in-memory user session in step with its stored row by re-reading it once a validation
 * timeout has passed. A SessionValidator holds a deadline, and revalidate answers true without any
 * query until that deadline is overdue. After that it refreshes under a lock. loadSession runs a
 * parameterised OQL query, and applyChangesToSessionAndUser copies activity times, language, time
 * zone and roles onto the session and its user. A successful refresh moves the deadline forward,
 * while a missing row marks the session invalid. Interrupts and SQL timeouts are retried a bounded
 * number of times.
 */
package com.dravivo.basis.session

import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.core.internal.ICore
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import java.sql.SQLTimeoutException
import java.util.Date
import scala.concurrent.duration.{Deadline, Duration, FiniteDuration}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

private[session] class SessionValidator(core: ICore,
                                session: UserSession,
                                sessionValidationTimeout: FiniteDuration,
                                logger: ILogNode) {

  /**
   * Volatile so that the unlocked overdue check in revalidate sees deadlines written inside the
   * lock by other threads.
   */
  @volatile private var revalidationDeadline: Deadline = determineNewDeadline()
  /**
   * Once set false it is never reset here, so every later overdue call returns false without
   * querying again.
   */
  private var sessionStillValid: Boolean = true

  private def determineNewDeadline(): Deadline = sessionValidationTimeout.fromNow

  @annotation.tailrec
  final def revalidate(timeout: Duration, times: Int = 10): Boolean = {
    if (!revalidationDeadline.isOverdue()) {
      true
    } else if (times <= 0) {
      logger.error(s"Couldn't retrieve session due to time out ($timeout).")
      false
    } else {
      synchronized {
        // Checked again after taking the lock, because another thread may have refreshed while
        // this one waited, which saves a second query.
        if (!revalidationDeadline.isOverdue()) {
          Some(true)
        } else if (!sessionStillValid) {
          Some(false)
        } else {
          refreshSessionIfExists(timeout) match {
            case Success(result) =>
              Some(result)
            case Failure(_: InterruptedException | _: SQLTimeoutException) =>
              None
            case Failure(e) =>
              throw e
          }
        }
      } match {
        case Some(result) => result
        // Recursing after the synchronized expression has produced its value keeps the call in
        // tail position, as @tailrec requires.
        case None => revalidate(timeout, times - 1) // Invoke outside of synchronized block
      }
    }
  }

  /**
   * Wrapping the work in Try lets revalidate tell retryable failures from fatal ones. One system
   * context serves both the query and the updates.
   */
  private[session] def refreshSessionIfExists(timeout: Duration): Try[Boolean] = Try {
    val systemContext = core.createSystemContext()

    SessionValidator.loadSession(core, systemContext, session.getDravivoObject.getId, timeout) match {
      case Some(data) =>
        SessionValidator.applyChangesToSessionAndUser(systemContext, session, data)
        revalidationDeadline = determineNewDeadline()
        true
      case None =>
        sessionStillValid = false
        false
    }
  }
}

object SessionValidator {
  private def applyChangesToSessionAndUser(context: IContext, session: UserSession, data: SessionData): Unit = {
    val sessionObject = session.getDravivoObject.asInstanceOf[DravivoObject]

    // Update lastActive
    if (session.getLastActive.before(data.lastActive)) {
      session.setLastActive(context, data.lastActive)
    }

    // Update lastActionExecution preventing changes made by other threads in this jvm at the same time to be overwritten
    data.lastActionExecution.foreach { lastActionExecutionFromDb =>
      // The database value is written only if the in-memory one is not later. For example, a local
      // 10:05 beats a stored 10:00 and is kept.
      if (!session.lastActionExecution.exists(_.after(lastActionExecutionFromDb))) {
        sessionObject.setValue(context, "LastActionExecution", lastActionExecutionFromDb)
      }
    }

    // Update userData
    session.asInstanceOf[Session].getUser.foreach { user =>
      val userObject = user.getDravivoObject
      userObject.setValue(context, "System.User_Language", data.userLanguage)
      // The session time zone is reset only when the user's zone actually changes. It becomes null
      // if the user has no time zone object.
      if (userObject.getValue[IDravivoIdentifier](context, "System.User_TimeZone") != data.userTimezone) {
        userObject.setValue(context, "System.User_TimeZone", data.userTimezone)
        session.setTimeZone(user.timeZoneObject.orNull)
      }

      // Update user roles
      user.clearUserRoles(context)
      data.userRoles.foreach { role =>
        user.addUserRole(context, role)
      }

      userObject.asInstanceOf[DravivoObject].setInitialState()
    }

    sessionObject.setInitialState()
  }

  case class SessionData(lastActive: Date,
                         lastActionExecution: Option[Date],
                         userLanguage: IDravivoIdentifier,
                         userTimezone: IDravivoIdentifier,
                         userRoles: Seq[IDravivoIdentifier])

  // =======================================
  // Retrieving the session data
  //

  private val LastActiveColumn = "LastActive"
  private val LastActionExecutionColumn = "LastActionExecution"
  private val LanguageIdColumn = "LanguageId"
  private val TimezoneIdColumn = "TimezoneId"
  private val RoleIdColumn = "RoleId"

  /**
   * The role join yields one row per role, repeating the other columns. The doubled dollar sign
   * leaves a literal $sessionId placeholder, which loadSession binds.
   */
  val sessionQuery: String =
    s"""
       |SELECT
       |  System.Session.LastActive $LastActiveColumn,
       |  System.Session.LastActionExecution $LastActionExecutionColumn,
       |  System.User/System.User_Language/System.Language.ID $LanguageIdColumn,
       |  System.User/System.User_TimeZone/System.TimeZone.ID $TimezoneIdColumn,
       |  System.User/System.UserRoles/System.UserRole.ID $RoleIdColumn
       |FROM
       |  System.Session
       |    LEFT OUTER JOIN System.Session/System.Session_User/System.User
       |    LEFT OUTER JOIN System.User/System.UserRoles/System.UserRole
       |    LEFT OUTER JOIN System.User/System.User_Language/System.Language
       |    LEFT OUTER JOIN System.User/System.User_TimeZone/System.TimeZone
       |WHERE
       |  System.Session.id = $$sessionId""".stripMargin

  private def loadSession(core: ICore, context: IContext, sessionId: IDravivoIdentifier, timeout: Duration): Option[SessionData] = {
    val getRequest = core.createOQLTextGetRequest
    getRequest.setQuery(sessionQuery)
    // The duration is converted to whole milliseconds as an Int, so 5 seconds becomes 5000.
    getRequest.setQueryTimeout(timeout.toMillis.toInt)

    val parameters: IParameterMap = getRequest.createParameterMap
    parameters.put("sessionId", sessionId)
    getRequest.setParameters(parameters)

    val dataTable = core.retrieveOQLDataTable(context, getRequest)
    // No rows means the session no longer exists in storage.
    if (dataTable.getRowCount == 0) {
      None
    } else {
      val rows = dataTable.getRows().asScala

      // Scalar values come from the first row, since every row repeats them. Roles are gathered
      // from all rows with nulls dropped, so a user without roles yields an empty Seq.
      Some(SessionData(
        rows.head.getValue(context, LastActiveColumn).asInstanceOf[Date],
        // left outer join can produce null values
        Option(rows.head.getValue[AnyRef](context, LastActionExecutionColumn)).asInstanceOf[Option[Date]],
        rows.head.getValue(context, LanguageIdColumn).asInstanceOf[IDravivoIdentifier],
        rows.head.getValue(context, TimezoneIdColumn).asInstanceOf[IDravivoIdentifier],
        rows.flatMap(row => Option(row.getValue[AnyRef](context, RoleIdColumn)).asInstanceOf[Option[IDravivoIdentifier]]).toSeq
      ))
    }
  }
}
