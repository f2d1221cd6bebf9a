/*
 * Records profiling events for database queries and runtime requests by passing them to the core's
 * profiler on a background thread pool. Every public method goes through submit, which reads the
 * current time on the calling thread and queues the profiler call. Submit returns None when
 * getProfiler is null or queuing throws. The enter methods return the queued future, or null. The
 * exit methods take that future back, and their task waits on it for the entry result.
 */
package com.dravivo.basis.util

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.Session
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.shared.util.MiscUtils
import com.dravivo.systemwideinterfaces.core.{IContext, IProfiler}
import org.json.JSONObject
import com.dravivo.util.NamedThreads

import java.util.concurrent._

object ProfileUtil {

	/**
	 * Created on first use. A cached pool adds threads on demand, so exit tasks blocked in get do
	 * not hold up queued enter tasks.
	 */
	lazy private val executor = Executors.newCachedThreadPool(new NamedThreads.Factory("ProfileUtil", true))

	def logEnterDatabase(context: IContext, query: String): Future[AnyRef] = {
		submit(context)((profiler, now) => {
			val requestId = context.getExecutionId
			val sessionId = String.valueOf(context.getSession.getId)
			(for {
				// A null or empty execution id makes the task yield null, so no database entry is
				// recorded.
				rId <- Option(requestId)
				if rId.nonEmpty
			} yield {
				profiler.enterDatabase(sessionId, rId, query, now)
			}).orNull
		}).orNull
	}

	def logExitDatabase(context: IContext, profileFuture: Future[AnyRef]): Unit = {
		MiscUtils.ignoreResult(submit(context)((profiler, now) => {
			Option(profileFuture).foreach(f => {
				// Blocks this pool thread until the entry task finishes; its result may be null.
				profiler.finishDatabase(f.get(), now)
			})
			()
		}))
	}

	def logEnterRuntime(request: IMxRuntimeRequest, jsonRequest: JSONObject, session: com.dravivo.basis.session.Session): Future[AnyRef] = {
		submit(session)((profiler, now) => {
			val requestId = request.getHeader("X-Mx-ReqToken")
			val sessionId = request.getCookie(session.getComponent.configuration.getSessionIdCookieName, true)
			val username = session.getUserName
			(for {
				rId <- Option(requestId)
				if rId.nonEmpty
				sId <- Option(sessionId)
				if sId.nonEmpty
			} yield {
				profiler.enterRuntime(sId, rId, username, session.getUserRolesNames, jsonRequest, now)
			}).orNull
		}).orNull
	}

	def logExitRuntime(session: Session, profileFuture: Future[AnyRef]): Unit = {
		MiscUtils.ignoreResult(submit(session)((profiler, now) => {
			Option(profileFuture).foreach(f => {
				profiler.finishRuntime(f.get(), now)
			})
			()
		}))
	}

	def logClientData(session: Session, jsonRequest: JSONObject): Unit = {
		MiscUtils.ignoreResult(
			submit(session)((profiler, now) => {
				if (jsonRequest.has("profiledata")) {
					profiler.logClientData(jsonRequest.getJSONObject("profiledata"), String.valueOf(session.getId))
				}
			}))
	}

	private def submit[T](context: IContext)(action: (IProfiler, Long) => T): Option[Future[T]] = {
		submit(context.asInstanceOf[Context].getSession())(action)
	}

	private def submit[T](session: Session)(action: (IProfiler, Long) => T): Option[Future[T]] = {
		val core = session.getComponent.core
		try {
			Option(core.getProfiler).map(profiler => {
				// get the time now, as soon as possible, then do the rest of the processing async
				val now = System.currentTimeMillis
				executor.submit(new Callable[T] {
					override def call(): T = action(profiler, now)
				})
			})
		} catch {
			case e: Exception =>
				core.getLogger("Core").trace("Error profiling request: ", e)
				None
		}
	}
}
