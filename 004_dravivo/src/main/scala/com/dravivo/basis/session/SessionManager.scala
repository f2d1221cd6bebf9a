/*
 * Tracks user sessions in an in-memory cache keyed by UUID and backs it with System.Session rows
 * read and written through XPath queries. Login goes through initializeSession, which may kill the
 * user's other sessions, records a login metric, and then either upgrades the caller's anonymous
 * session or creates a new persistent one. Lookups check the cache first and fall back to the
 * database, while expiry, destruction and post-deployment cleanup remove sessions from the cache,
 * the database, or both. Privileged queries run in short-lived SystemSession instances created per
 * operation. All mutable state lives in concurrent TrieMaps: user roles, cached sessions,
 * keep-alive objects and the times of killed sessions.
 */
package com.dravivo.basis.session

import com.dravivo.basis.action.{Context => BasisContext}
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.event.EventConstants.{SessionKilledTopic, User => userParam}
import com.dravivo.basis.value.EmptyValue
import com.dravivo.core.conf.Configuration
import com.dravivo.core.internal.ICore
import com.dravivo.core.{CoreException, CoreRuntimeException}
import com.dravivo.datastorage.XPathQuery
import com.dravivo.implicits._
import com.dravivo.logging.ILogNode
import com.dravivo.metrics.InternalMetrics
import com.dravivo.shared.util.MiscUtils.{calculateHash, ignoreResult}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, ISession}
import com.dravivo.util.timezone.TimeZoneUtil

import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.UUID
import scala.annotation.nowarn
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.Failure
import scala.util.Try
import scala.util.Using

class SessionManager(
    private val component: LocalComponent,
    configuration: Configuration,
    scheduledEventSession: SystemSession,
    internalMetrics: InternalMetrics,
) {
  /**
   * User roles are indexed both by identifier and by their "Name" attribute; initializeUserRoles
   * fills both maps together.
   */
  private val userRolesOnId: TrieMap[IDravivoIdentifier, IDravivoObject] =
    TrieMap.empty[IDravivoIdentifier, IDravivoObject]
  private val userRolesOnName: TrieMap[String, IDravivoObject] =
    TrieMap.empty[String, IDravivoObject]
  /**
   * Entries are added on session creation, database load and anonymous-session reuse, and removed
   * by expire, destroy, killExistingSessions or a failed revalidation.
   */
  private[session] val sessionCache: TrieMap[UUID, UserSession] = TrieMap.empty[UUID, UserSession]
  /**
   * Filled by keepAlive, drained by getSessionsToBeKeptAliveAndClearCurrentEntries, and cleared
   * per id by expire and by a completed destroy.
   */
  private val sessionObjectsToBeKeptAlive = TrieMap.empty[UUID, IDravivoObject]

  /**
   * Maps the ids of sessions deleted because the same user logged in again to the time they were
   * killed, so isSessionKilledByNewLogin can tell them apart until expireKilledSessions prunes
   * them.
   */
  private val killedSessions = TrieMap.empty[UUID, Date]

  private val core: ICore = component.core

  private val logger: ILogNode = core.getLogger("Core")

  /**
   * Picks the configured non-empty usernameSalt, else the licensed company (Option guards against
   * null), else the deployment id with a warning; encodedUserFrom prepends it to user names before
   * hashing.
   */
  private val usernameSalt = {
    val salt = component.runtimeConfiguration.usernameSalt.filter(_.nonEmpty).orElse(Option(component.licenseUtil.getCompany))
    salt match {
      case Some(salt) =>
        logger.debug("Using the configured salt for user names when reporting user logins")
        salt
      case None =>
        val salt = component.projectStore.getProject.deploymentID
        logger.warn("Could not determine salt value for user name, using the deployment id as salt when reporting user logins.")
        salt
    }
  }

  /**
   * A single counter tagged "Anonymous" serves every anonymous login, so it is built once, on
   * first use, instead of per login like the hashed per-user counters.
   */
  private lazy val anonymousUserCounter = internalMetrics
    .createCounter(
      "mx.runtime.user.login",
      InternalMetrics.NameCheck.internalPrefixCheck,
    )
    .withTag("user", "Anonymous")
    .build()

  /**
   * Returns None for a non-anonymous session so the caller creates a fresh one; synchronizing on
   * the session serializes concurrent upgrades of the same session.
   */
  @throws[CoreException]
  private[session] def reuseAnonymousSession(
      authenticatedUser: User,
      session: UserSession,
  ): Option[UserSession] =
    session.synchronized {
      if (!session.isAnonymous) {
        None
      } else {
        authenticatedUser.timeZoneObject foreach {
          session.setTimeZone(_)
        }

        // The user is read before associateWithUser, so oldUser is still the anonymous user that
        // is deleted further down.
        val sudoContext = session.createContext().createSudoClone
        val oldUser     = session.getUser(sudoContext)
        session.associateWithUser(authenticatedUser)

        val oldSessionId = session.getId

        // Reloads the authenticated user by name through the sudo context; the lookup failing
        // aborts the upgrade with a RuntimeException.
        @nowarn
        val loadedUser = User
          .findUser(component, sudoContext, authenticatedUser.getName)
          .getOrElse(throw new RuntimeException("Cannot find authenticated user."))
        session.setUser(loadedUser)
        // After the id changes, the cache is re-keyed so the pre-login id no longer resolves to
        // this now authenticated session.
        session.regenerateId()
        logger.trace(s"Changed Id of session '$oldSessionId' to '${session.getId}'")
        sessionCache.remove(oldSessionId)
        sessionCache.put(session.getId, session)

        val sessionObject = session.getDravivoObject

        // In a throwaway system session, the anonymous user object is deleted and the session
        // object is committed with its new user.
        Using.resource(createSystemSession()) { systemSession =>
          val systemContext = systemSession.createContext()
          if (oldUser.isAnonymous) {
            core.delete(systemContext, oldUser.getDravivoObject)
            core.commit(systemContext, sessionObject)
          } else {
            throw new IllegalStateException(
              s"Trying to delete the previous user of the anonymous session, but the user is not anonymous! (User: ${loadedUser.getName})"
            )
          }
        }

        if (logger.isTraceEnabled) {
          logger.trace(
            s"Reusing anonymous session '${session.getId}' for user ${loadedUser.getName} "
              + s"(Number of concurrent sessions: ${core.getNumberConcurrentSessions})."
          )
        }
        Some(session)
      }
    }

  /**
   * The SessionKilledTopic event is sent before any row is deleted. Because initializeSession
   * calls this before reusing an anonymous session, that session still belongs to the anonymous
   * user and is not matched by this query.
   */
  private def killExistingSessions(user: User): Unit = {
    Using.resource(createSystemSession()) { systemSession =>
      val systemContext = systemSession.createContext()
      component.runtime.sendEvent(SessionKilledTopic, userParam -> user)
      val existingSessionsForThisUser = core
        .createXPathQuery("//System.Session[System.Session_User=$mendixuser]")
        .setVariable("mendixuser", user.getDravivoObject)
        .execute(systemContext)
      if (!existingSessionsForThisUser.isEmpty) {
        logger.info(
          s"Killing old session for user ${user.getName} because new session is created."
        )
      }
      existingSessionsForThisUser forEach { existingSessionForThisUser =>
        core.delete(systemContext, existingSessionForThisUser)

        // SessionId is stored as a string, so it is parsed back into the UUID that keys the cache
        // and killedSessions.
        val oldSessionId: UUID =
          UUID.fromString(
            existingSessionForThisUser.getValue(systemContext, "SessionId").asInstanceOf[String]
          )
        sessionCache.remove(oldSessionId)

        rememberKilledSession(oldSessionId)
      }
    }
  }

  /**
   * A cached system session is returned without checks; a cached PersistentSession only if
   * revalidate passes. Any other cached entry is evicted and yields None without a database
   * fallback. A cache miss loads the row and caches a new PersistentSession.
   */
  def getSessionById(sessionId: UUID, forceRevalidate: Boolean = false): Option[UserSession] = {
    sessionCache.get(sessionId) match {
      case Some(cachedSession) if cachedSession.isSystemSession =>
        Some(cachedSession)
      case Some(persistentSession: PersistentSession) if persistentSession.revalidate(forceRevalidate) =>
        Some(persistentSession)
      case Some(_) =>
        sessionCache.remove(sessionId)
        None
      case None =>
        retrieveUserSessionFromDatabase(sessionId).map { sessionForId =>
          val newSession = createPersistentSession(sessionForId)
          sessionCache.put(newSession.getId, newSession)
          newSession

        }
    }
  }

  private def retrieveUserSessionFromDatabase(sessionId: UUID): Option[IDravivoObject] =
    Using.resource(createSystemSession()) { systemSession =>
      val context = systemSession.createContext()
      val sessionsForId = core
        .createXPathQuery("//System.Session[SessionId=$sessionId]")
        .setVariable("sessionId", sessionId.toString)
        .execute(context)
        .asScala
        .toSeq

      // Exactly one row yields a session; with several matches none is chosen, and their ids are
      // logged instead.
      sessionsForId match {
        case Seq(session) =>
          Some(session)
        case Seq() =>
          None
        case sessions =>
          val ids = sessions.map(_.getId.toLong).mkString(", ")
          logger.error(s"Multiple sessions found using session id $sessionId, the Dravivo ids are: $ids")
          None
      }
    }

  /** @return the sessions in the current in-memory cache
    */
  def getCachedSessions: collection.Iterable[UserSession] = sessionCache.values

  /**
   * Throws for unknown names, including any lookup before initializeUserRoles has run.
   */
  def getUserRole(userRole: String): IDravivoObject =
    userRolesOnName.getOrElse(
      userRole,
      throw new CoreRuntimeException(s"No UserRole with name '$userRole' exists"),
    )
  def getUserRole(id: IDravivoIdentifier): IDravivoObject =
    userRolesOnId.getOrElse(
      id,
      throw new CoreRuntimeException(s"No UserRole with id '$id' exists"),
    )
  /**
   * One-shot: a second call throws once either map holds entries, though a call with no roles
   * leaves the maps empty and allows another. Roles sharing a name keep only the last one in the
   * name map.
   */
  def initializeUserRoles(userRoles: collection.Iterable[IDravivoObject]): Unit = {
    if (userRolesOnId.nonEmpty || userRolesOnName.nonEmpty) {
      throw new CoreRuntimeException("UserRoles can only be initialized once")
    }
    val context = createSystemContext()
    userRoles foreach { userRole =>
      userRolesOnId.put(userRole.getId, userRole)
      userRolesOnName.put(userRole.getValue(context, "Name"), userRole)
    }
  }

  /**
   * Each call creates a new SystemSession and returns its sudo context.
   */
  def createSystemContext(): BasisContext =
    createSystemSession().createSudoContext()

  /**
   * The Boolean is concatenated into the query, so anonymous = true produces "IsAnonymous=true()".
   * Using closes the system session; a CoreException becomes a CoreRuntimeException and any other
   * failure is rethrown by get.
   */
  def getConcurrentUserCount(anonymous: Boolean): Long =
    Using(createSystemSession()) { systemSession =>
      core
        .createXPathQuery(
          "COUNT(//System.Session[System.Session_User/System.User/IsAnonymous=" +
            anonymous + "()])"
        )
        .executeAggregateLong(systemSession.createContext())
    }.recover {
      case _: CoreException =>
        throw new CoreRuntimeException("Failed to retrieve number of concurrent users")
    }.get

  private def createSystemSession(): SystemSession = new SystemSession(component)

  private[session] def createPersistentSession(session: IDravivoObject): PersistentSession =
    new PersistentSession(
      component,
      session,
    )

  /**
   * A null or blank id means there is no existing session, so a new one is created.
   */
  def initializeSession(user: User, currentSessionId: String): UserSession =
    initializeSession(user, getExistingSession(currentSessionId))

  /** Sets the time zone used by the scheduled event session.
    *
    * @param timeZoneCode
    *   Code of the time zone. Should not be null.
    * @throws IllegalArgumentException
    *   if TimeZone is null.
    */
  def setScheduledEventTimeZone(timeZoneCode: String): Unit = {
    // require throws IllegalArgumentException when the code is null.
    require(timeZoneCode != null, "TimeZone should not be null")

    // when returned timeZone is null then timeZone conversion is disabled
    val timeZone =
      TimeZoneUtil
        .findTimeZoneObject(
          createSystemContext(),
          this.component.core,
          timeZoneCode,
        )
        .orNull
    scheduledEventSession.setTimeZone(timeZone)
  }

  def getScheduledEventSession: ISession = scheduledEventSession

  /**
   * Other sessions are killed unless multiple sessions are allowed and the license has concurrent
   * user restrictions. The license is only consulted when multiple sessions are allowed, so with
   * allowUserMultipleSessions = true and no license restriction, the warning is logged and the old
   * sessions are killed.
   */
  private[session] def initializeSession(
      user: User,
      existingSession: Option[UserSession],
  ): UserSession = {
    user.loginSuccessful(true)
    if (!component.projectStore.getProjectSettings.modelSettings.allowUserMultipleSessions ||
      !hasConcurrentUserRestrictions
    ) {
      killExistingSessions(user)
    }

    // The login counts as an upgrade when the session being replaced is anonymous.
    reportLogin(user, sessionUpgraded = existingSession.exists(_.isAnonymous))

    // reuseAnonymousSession yields None for a non-anonymous existing session, which falls through
    // to createSession.
    existingSession
      .flatMap(reuseAnonymousSession(user, _))
      .getOrElse(createSession(user))
  }

  /**
   * Named users get a counter built per login, tagged with a salted hash rather than the raw name
   * and with whether an anonymous session was upgraded.
   */
  private def reportLogin(user: User, sessionUpgraded: Boolean): Unit = {
    if (user.isAnonymous) {
      anonymousUserCounter.increment()
    } else {
      internalMetrics
        .createCounter("mx.runtime.user.login", InternalMetrics.NameCheck.internalPrefixCheck)
        .withTag("user", encodedUserFrom(user))
        .withTag("anonymous.upgrade", sessionUpgraded.toString)
        .build()
        .increment()

    }
  }

  private def encodedUserFrom(user: User): String = {
    // Hashes salt followed by name, so salt "abc" and name "user1" hash the UTF-8 bytes of
    // "abcuser1".
    calculateHash("SHA3-256", (usernameSalt + user.getName).getBytes(StandardCharsets.UTF_8))
  }

  /**
   * The license check runs first, so if it throws, nothing is created or cached.
   */
  private[session] def createSession(user: User): UserSession = {
    component.licenseUtil.checkSession(user)
    val newSession = new PersistentSession(
      component,
      user,
    )
    sessionCache.put(newSession.getId, newSession)
    newSession
  }

  /**
   * Reads at most one matching row and wraps it in a new PersistentSession without consulting or
   * filling the cache.
   */
  def getSession(userName: String): Option[UserSession] =
    component.core
      .createXPathQuery(
        "//System.Session[System.Session_User/System.User/Name = $userName]"
      )
      .setVariable("userName", userName)
      .setAmount(1)
      .execute(createSystemContext())
      .asScala
      .map(createPersistentSession)
      .headOption

  /**
   * Wraps every session row linked to a user; the results are not cached.
   */
  def getSessions: collection.Seq[UserSession] =
    component.core
      .retrieveXPathQuery(
        createSystemContext(),
        "//System.Session[System.Session_User/System.User]",
      )
      .asScala
      .map(createPersistentSession)

  /**
   * Long-lived sessions are measured against longLivedSessionTimeout, others against the
   * configured session timeout, and web service users are skipped. With now = 1,000,000 and a
   * timeout of 600,000, non-long-lived rows with LastActive below 400,000 are selected.
   */
  def cleanupPersistentSessions(implicit context: IContext): Unit = {
    val currentTime          = System.currentTimeMillis
    val expirationTime       = currentTime - configuration.getSessionTimeout
    val longLivedTimeoutSpam = currentTime - component.runtimeConfiguration.longLivedSessionTimeout.toMillis

    val xpath =
      s"""//System.Session[(
         |   (LongLived = true() and LastActive < $longLivedTimeoutSpam)
         |   or (LongLived = false() and LastActive < $expirationTime)
         | ) and System.Session_User/System.User/WebServiceUser = false()
         | ]""".stripMargin
    component.core.retrieveXPathQuery(context, xpath).asScala.foreach(destroySession)
  }

  def isSessionKilledByNewLogin(sessionId: UUID): Boolean =
    killedSessions.contains(sessionId)

  /**
   * Keeps only kills newer than now minus timeout.
   */
  def expireKilledSessions(timeout: FiniteDuration): Unit = {
    val expirationTime = new Date().getTime - timeout.toMillis
    killedSessions.filterInPlace { case (_, killTime) => killTime.getTime > expirationTime }
  }

  /**
   * Only cached sessions are checked; expire drops them from memory but leaves their database
   * rows.
   */
  def expireUserSessions(): Unit = {
    val currentTime     = System.currentTimeMillis
    val expiredSessions = getCachedSessions.filter(_.expired(currentTime))
    expiredSessions foreach expire
  }

  private def rememberKilledSession(sessionId: UUID): Unit = {
    killedSessions += (sessionId -> new Date())
  }

  /**
   * Rows without a SessionId, such as those cleared by invalidateSessions, are deleted directly;
   * the others go through destroy with the cluster manager query timeout.
   */
  private def destroySession(sessionObject: IDravivoObject)(implicit context: IContext): Unit = {
    if (sessionObject.getTyped[String]("SessionId").isEmpty) {
      ignoreResult(component.core.delete(context, sessionObject))
    } else {
      val session = createPersistentSession(sessionObject)

      destroy(session, configuration.getClusterManagerQueryTimeout)
    }
  }

  /**
   * Counts an execution with no recorded thread as running elsewhere, because forall on None is
   * true.
   */
  private def hasRunningExecutionsInOtherThreads(session: ISession): Boolean = {
    val currentThreadId = Thread.currentThread.getId
    component.runtime
      .getCurrentExecutions(session.getId)
      .exists { context =>
        Option(context.getExecutionThread).forall {
          _.getId != currentThreadId
        }
      }
  }

  /**
   * Destruction is deferred while another thread runs actions for the session, or while its last
   * action lies within the timeout. With a timeout of 600,000, now = 1,000,000 and a last action
   * at 500,000, 500,000 ≥ 400,000, so the session is only made non-interactive.
   */
  def destroy(session: UserSession, queryTimeout: Int): Unit = {
    val expirationTime              = System.currentTimeMillis - session.timeout
    val executionsRunningOnThisNode = hasRunningExecutionsInOtherThreads(session)
    val lastActiveTimeNotExpired    = session.lastActionExecution.exists(_.getTime >= expirationTime)
    if (executionsRunningOnThisNode || lastActiveTimeNotExpired) {
      session.setInteractive(false)
      logger.debug(
        s"Not removing session '${session.getId}' for user '${session.getUserName}' because there may be some actions " +
          s"that are still running for this session or the session might not be expired yet" +
          s"(threads: $executionsRunningOnThisNode, lastActiveExpired: $lastActiveTimeNotExpired). " +
          s"Client access has been disabled. Session will be attempted to be removed again in ${configuration.getClusterManagerActionInterval / 1000} seconds."
      )
    } else {
      sessionObjectsToBeKeptAlive.remove(session.getId)
      logger.trace(s"Session with id '${session.getId}' has been removed'")
      try {
        // Storage deletion precedes in-memory teardown; a failure in either is logged and the
        // session is still removed from the cache below.
        session.deleteFromStorage(session.createSudoContext(), queryTimeout)
        session.destroy()
      } catch {
        case e: Exception =>
          logger.error(
            s"Failed to destroy session '${session.getId}', probably caused by a lock or running transaction on the database.",
            e,
          )
      }
      ignoreResult(sessionCache.remove(session.getId))
    }
  }

  /**
   * Uses a query timeout of zero.
   */
  def destroy(session: UserSession): Unit = destroy(session, queryTimeout = 0)

  /**
   * A later call for the same id replaces the earlier object.
   */
  private[basis] def keepAlive(sessionId: UUID, sessionObject: IDravivoObject): Unit = {
    sessionObjectsToBeKeptAlive.put(sessionId, sessionObject)
  }

  /**
   * Ids removed meanwhile by expire or destroy yield None from remove and are skipped by flatMap.
   */
  def getSessionsToBeKeptAliveAndClearCurrentEntries: collection.Iterable[IDravivoObject] = {
    // Each entry is removed one by one, so a keepAlive that lands meanwhile stays for the next call.
    sessionObjectsToBeKeptAlive.keys.toList.flatMap(sessionObjectsToBeKeptAlive.remove)
  }

  /**
   * Only in-memory state is cleared; the database row stays.
   */
  def expire(session: UserSession): Unit = {
    val sessionId = session.getId
    sessionCache.remove(sessionId)
    sessionObjectsToBeKeptAlive.remove(sessionId)
  }

  /**
   * Deletes every row that is not long-lived. If that fails and invalidateSessionWhenDeletionFails
   * is set, the same query is reused to clear their ids and tokens instead, and success there
   * yields Success. Otherwise a DravivoRuntimeException wraps the failure.
   */
  def deleteNonLongedLivedSessionRowsInDatabase(implicit context: IContext): Try[Unit] = {
    val sessionQuery = component.core.createXPathQuery("//System.Session[LongLived = false()]")

    Try {
      deleteSessions(sessionQuery)(context)
    } recoverWith { case ex: Exception =>
      logger.error(SessionManager.SessionDeletionExceptionMessage, ex)
      if (component.runtimeConfiguration.invalidateSessionWhenDeletionFails) {
        Try {
          invalidateSessions(sessionQuery)(context)
        } recoverWith { case ex: Exception =>
          logger.error(SessionManager.SessionInvalidationExceptionMessage, ex)
          Failure(new DravivoRuntimeException(SessionManager.SessionInvalidationExceptionMessage, ex))
        }
      } else {
        Failure(new DravivoRuntimeException(SessionManager.SessionDeletionExceptionMessage, ex))
      }
    }
  }

  /**
   * Logs the warning on each call that finds no restriction.
   */
  private def hasConcurrentUserRestrictions = {
    if (component.licenseUtil.hasConcurrentUserRestrictions) {
      true
    } else {
      logger.warn(
        "Signing in multiple times with the same user is only allowed when the license supports this."
      )
      false
    }
  }

  /**
   * A non-blank string that is not a UUID makes UUID.fromString throw.
   */
  private[session] def getExistingSession(sessionId: String): Option[UserSession] =
    Option(sessionId)
      .filterNot(_.isBlank)
      .flatMap(id => getSessionById(UUID.fromString(id)))

  private def deleteSessions(sessionQuery: XPathQuery)(implicit context: IContext): Unit = {

    logger.debug("Deleting sessions after deployment...")
    val sessions = sessionQuery.execute(context)
    if (!sessions.isEmpty) {
      component.core.delete(context, sessions)
    }
    // The logged count is the size of the list retrieved before the delete.
    logger.debug(s"Completed deleting ${sessions.size} sessions.")
  }

  /**
   * All rows are cleared and then committed together; cleanupPersistentSessions later deletes such
   * rows because their SessionId is empty.
   */
  private def invalidateSessions(sessionQuery: XPathQuery)(implicit context: IContext): Unit = {
    logger.debug("Invalidating sessions by removing session ids and csrf tokens...")
    val sessions = sessionQuery.execute(context)
    if (!sessions.isEmpty) {
      sessions forEach { item =>
        item.set("CSRFToken", EmptyValue)(context)
        item.set("SessionId", EmptyValue)(context)
      }
      component.core.commit(context, sessions)
    }
    logger.debug(s"Invalidated ${sessions.size()} sessions by removing session ids and csrf tokens.")
  }
}

/**
 * Each message is used both for the log entry and for the exception that reports the same failure.
 */
object SessionManager {
  private val SessionDeletionExceptionMessage =
    "An exception occurred while deleting sessions after deployment."
  private val SessionInvalidationExceptionMessage =
    "An exception occurred while invalidating sessions after deployment."
}
