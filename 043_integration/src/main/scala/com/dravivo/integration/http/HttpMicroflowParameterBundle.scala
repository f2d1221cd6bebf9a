package com.dravivo.integration.http

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants.{HTTP_REQUEST, HTTP_RESPONSE}
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IContext

/** The values for a microflow's System.HttpRequest and System.HttpResponse parameters, and that response once filled. */
case class HttpMicroflowParameterBundle(parameters: Map[String, Option[DravivoValue]], httpResponse: Option[HttpResponse])

object HttpMicroflowParameterBundle {
  /** The request object carries URI, version, headers and the content, which is read only when the microflow takes that object. */
  def apply(integration: InternalIntegration, context: IContext, microflowName: String, request: IMxRuntimeRequest,
            content: => String = ""): HttpMicroflowParameterBundle = {
    val objectTypes = integration.microflowEngine.getMicroflowInputParameterTypes(microflowName).map { case (n, t) => n -> t.getObjectType }
    lazy val requestObject = HttpRequest.from(request).get.toHttpRequestObject(integration.core, context, content)
    val responseObject = Option.when(objectTypes.values.exists(_ == HTTP_RESPONSE))(integration.core.instantiate(context, HTTP_RESPONSE))
    val parameters = objectTypes.collect {
      case (name, HTTP_REQUEST) => name -> Some(ObjectValue(requestObject))
      case (name, HTTP_RESPONSE) => name -> responseObject.map(ObjectValue(_))
    }
    HttpMicroflowParameterBundle(parameters, responseObject.map(new HttpResponse(_, context, integration)))
  }
}
