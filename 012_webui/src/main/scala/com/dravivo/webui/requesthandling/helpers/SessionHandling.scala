/*
 * Finds, creates and ends web sessions using a session-id cookie. Lookups parse the cookie as a
 * UUID and keep only interactive sessions; the safe variant also requires a CSRF token equal to
 * the session's. New sessions come from a validated login token or a guest login, and
 * writeSessionCookies sets the cookie with a lifetime from getSessionCookieExpiry. The vals below
 * read webUI during trait initialization, so the mixing class must have it set by then.
 */
package com.dravivo.webui.requesthandling.helpers

import java.util.UUID
import java.util.concurrent.TimeUnit

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.session.{Session, SessionManager, UserSession}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.actions.client.ClientActionConstants
import com.dravivo.webui.tokenhandling.TokenHandler
import com.dravivo.webui.internal.WebUI

import scala.util.Try

trait SessionHandling {
	protected val webUI: WebUI

	protected val core: InternalCore = webUI.getRuntime.getMainComponent.core
	protected val tokenHandler: TokenHandler = webUI.getTokenHandler
	private val sessionManager: SessionManager = webUI.getRuntime.getMainComponent.sessionManager

	private val sessionIdCookieName = webUI.getRuntime.getConfiguration.getSessionIdCookieName
	private val offlineLogoutCookieName = "OfflineLogout"

	/**
	 * Yields None if the cookie is absent, is not a UUID, is unknown to the manager, or belongs to
	 * a non-interactive session; no CSRF check happens here.
	 */
	protected def getSessionFromRequestUnsafe(request: IMxRuntimeRequest, forceRevalidate: Boolean = false): Option[Session] =
		for {
			cookie <- Option(request.getCookie(sessionIdCookieName, true))
			id <- Try(UUID.fromString(cookie)).toOption
			session <- sessionManager.getSessionById(id, forceRevalidate)
			if session.isInteractive
		} yield session

	protected def getSessionFromRequestSafe(request: IMxRuntimeRequest) =
		for {
			// The header takes precedence over the csrfToken parameter; with neither present the
			// result is None even for a valid cookie.
			csrfToken <- Option(request.getHeader("X-Csrf-Token")) orElse Option(request.getParameter("csrfToken"))
			session <- getSessionFromRequestUnsafe(request)
			if session.getCsrfToken == csrfToken
		} yield session

	protected def initializeSessionFromToken(token: String) =
		for {
			// The token is checked against the current time; the user must be active, unblocked,
			// not a webservice user and hold at least one role.
			userName <- tokenHandler.validateToken(token, System.currentTimeMillis)
			user <- Option(core.getUser(core.createSystemContext, userName))
			if user.isActive && !user.isBlocked && !user.isWebserviceUser && !user.getUserRoleNames.isEmpty
		} yield {
			core.initializeSession(user, "")
		}

	protected def initializeGuestSession(params: JSONObject): Option[Session] =
		// When guest login is disabled, params are not read.
		if (!core.getConfiguration.getEnableGuestLogin) {
			None
		}
		else {
			val preferredLanguages = ActionUtil.parseStringArray(params, "preferredLanguages")
			// With no matching language, null is passed to the core.
			val preferredLanguage = LanguageParsing.getPreferredLanguage(this.webUI, preferredLanguages).orNull
			Some(core.initializeGuestSession(preferredLanguage))
		}

	protected def sessionKilledByNewLogin(request: IMxRuntimeRequest) =
		(for {
			cookie <- Option(request.getCookie(sessionIdCookieName, true))
			sessionId <- Try(UUID.fromString(cookie)).toOption
		} yield sessionManager.isSessionKilledByNewLogin(sessionId)).getOrElse(false)

	protected def checkForOfflineLogout(session: Session, request: IMxRuntimeRequest, response: IMxRuntimeResponse) = {
		// Only the exact value "1" triggers logout; the cookies are then cleared with max-age 0.
		request.getCookie(offlineLogoutCookieName) match {
			case "1" =>
				core.logout(session)
				response.addCookie(offlineLogoutCookieName, "", "/", "", 0)
				response.addCookie(sessionIdCookieName, "", "/", "", 0, true, true)
				response.addCookie(sessionIdCookieName, "", "/", "", 0, true)
				None
			case _ =>
				Some(session)
		}
	}

	protected def writeSessionCookies(session: Session, response: IMxRuntimeResponse, useLongCookie: Boolean): Unit = {
		// The cast throws if the session is not a UserSession.
		val expiry = getSessionCookieExpiry(session.asInstanceOf[UserSession], useLongCookie)
		response.addCookie(sessionIdCookieName, session.getId.toString, "/", "", expiry.intValue(), true, true)
		response.addCookie(ClientActionConstants.XASID, "0." + core.getXASId, true)
	}

	// Cookie lifetime in seconds; -1 makes it a browser-session cookie
	private def getSessionCookieExpiry(session: UserSession, useLongCookie: Boolean): java.lang.Number = {
		// For example, a 1800000 ms timeout gives 1800; otherwise useLongCookie gives 31536000.
		if (session.isLongLived)
			TimeUnit.MILLISECONDS.toSeconds(session.timeout): java.lang.Number
		else if (useLongCookie)
			TimeUnit.DAYS.toSeconds(365)
		else
			-1: java.lang.Number
	}
}
