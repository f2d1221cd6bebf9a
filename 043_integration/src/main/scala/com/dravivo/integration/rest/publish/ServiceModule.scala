package com.dravivo.integration.rest.publish

import com.dravivo.basis.session.{Languages, Session}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

import scala.util.Try

/** A published service that handles its requests itself; a Failure is answered by ServiceRequestHandler. */
trait ServiceModule {
  def integration: InternalIntegration
  def languages: Languages
  def logger: ILogNode
  def handle(request: IMxRuntimeRequest, response: IMxRuntimeResponse, activeSession: () => Option[Session]): Try[Any]
}
