package com.dravivo.integration.requesthandlers

import com.dravivo.basis.action.Context
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/** Hands the runtime request and response of the call being handled to a context, for the microflows run in it. */
case class SetRequestResponse(request: IMxRuntimeRequest, response: IMxRuntimeResponse) extends (Context => Unit) {
  override def apply(context: Context): Unit = {
    context.setRuntimeRequest(request)
    context.setRuntimeResponse(response)
  }
}
