/*
 * Defines a producer of typed HTTP responses and an adapter that lets a producer serve as a
 * RestQueryHandler, writing the produced response to the runtime response through RestResult.
 */
package com.dravivo.integration.odata.publish.query

import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.HttpResponse._
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.integration.rest.publish.{ResponseType, RestResult}
import com.dravivo.m2ee.api.IMxRuntimeResponse

trait RestResultProducer {

	def produce(context: Context): HttpResponse[ResponseType]

	def asQueryHandler(logContext: LogContext): RestQueryHandler =
		new RestResultProducerQueryHandler(this, logContext)

}

class RestResultProducerQueryHandler(val inner: RestResultProducer, logContext: LogContext) extends RestQueryHandler {

	override def handle(context: Context, request: HttpRequest, response: IMxRuntimeResponse): HttpResponse[Unit] =
		// The request is not used; mapBoth passes the produced content, the runtime response and
		// the log context to RestResult.
		inner.produce(context).mapBoth(RestResult(_, response)(logContext))

}
