/*
 * Runs a REST call as a microflow step and turns the reply into a microflow Result. Each execution
 * evaluates the model's expressions for location, timeout, proxy and client certificate, then
 * fetches a cached HTTP client keyed by those settings. It sends a request with the model's
 * headers and an optional body. The reply is first stored in the scope as the latest HTTP
 * response, then a non-success status raises a MicroflowException, otherwise ServiceCallResult
 * maps the body. The companion object supplies the factory that builds one action per model.
 */
package com.dravivo.integration.actions.microflow

import java.io.IOException
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.http.{ApacheHttpRequest, HttpClientBuilder, HttpExecutor, HttpHeaders, HttpLocation, HttpResponseImpl, LoggableHttpClientCacheImpl}
import com.dravivo.integration.IntegrationConstants.RestConsumeLogNodeName
import com.dravivo.integration.actions.ServiceCallResult
import com.dravivo.integration.http.{HttpBody, ProxyConfiguration}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.MicroflowActionConstants.LATEST_HTTP_RESPONSE
import com.dravivo.integration.model.constants.SystemModuleConstants.HTTP_RESPONSE
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression, TypedActionFactory}
import com.dravivo.integration.model.microflows.{ModelErrorResultHandlingType, ModelRestCallAction}
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.PrivilegedUtil
import com.dravivo.integration.util.StringUtil._
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.client.CircularRedirectException
import org.apache.http.client.methods.HttpRequestBase

import scala.util.Try

class RestCallAction(integration: InternalIntegration, restCallAction: ModelRestCallAction, clientBuilder: HttpClientBuilder) extends MicroflowAction {

  private val component = integration.component
  private val parser = new ExpressionParser(component)

  private val resultHandling = restCallAction.resultHandling

  private val bodyFactory = HttpBody.fromRequestHandling(restCallAction.requestHandling, parser, integration)

  private val logger = integration.core.getLogger(RestConsumeLogNodeName)
  /**
   * Clients are cached per (host, timeout, proxy, SSL context) tuple, so executions with equal
   * settings share one client; idle cleanup uses the configured interval.
   */
  private val clients = new LoggableHttpClientCacheImpl(clientBuilder, integration.http.configuration.getCleanupAfter, logger)

  override def name: String = "CallRest"

  override def outputVariableName: Option[String] =
    // A name in the model is ignored unless result handling stores into a variable.
    if (resultHandling.storeInVariable) resultHandling.outputVariableName.toOption else None

  override def execute(microflow: Microflow): Result = try {
    val uri = locationFactory(microflow).toUri
    val host = uri.getHost
    // Evaluated on every execution; the trailing get throws if evaluation fails, and the value is
    // later narrowed with toInt, so values beyond Int range wrap.
    val timeout = new MicroflowExpression(restCallAction.requestTimeOutExpression, parser).evaluateToLong(Some(microflow)).get
    val proxyConfiguration = ProxyConfiguration(integration, restCallAction.requestProxyType, restCallAction.proxyConfiguration)(microflow)
    // without a client certificate expression, the SSL context is looked up by host
    val sslContextId = restCallAction.httpConfiguration.clientCertificate.toOption match {
      case None             => Some(host)
      // An expression that evaluates to None leaves the request without an SSL context.
      case Some(expression) => new MicroflowExpression(expression, parser).evaluateToString(Some(microflow))
    }
    // An id with no configured context also yields None.
    val sslContext = sslContextId.flatMap(integration.http.configuration.sslContext(_))
    // The trailing get rethrows any failure from building or fetching the client.
    val httpClient = PrivilegedUtil.withPrivileged(
      clients.get((host, timeout.toInt, proxyConfiguration, sslContext))).get

    // The handler's Try is unwrapped here, so a failed response mapping, including the status
    // check, propagates out of execute.
    HttpExecutor.request(httpClient, prepareRequest(uri, microflow)) { response =>
      Try(new Result(DravivoValue(handleResponse(microflow, response).javaValue)))
    }.get
  } catch {
    // Only these four exception types are wrapped with the generic message; any other exception
    // leaves execute unchanged.
    case e @ (_: IOException | _: IllegalStateException | _: CircularRedirectException | _: DravivoRuntimeException) =>
      throw new MicroflowException(microflow.getContext, "Error calling REST service", e)
  }

  private def locationFactory(microflow: Microflow) = HttpLocation.fromStringTemplate(restCallAction.httpConfiguration.customLocationTemplate, parser, Some(microflow))
  private def headersFactory(microflow: Microflow) = HttpHeaders(restCallAction.httpConfiguration, parser, Some(microflow))

  private def prepareRequest(uri: java.net.URI, microflow: Microflow): HttpRequestBase = {
    val request = ApacheHttpRequest(restCallAction.httpConfiguration.newHttpMethod, uri)
    val specifiedHeaders = headersFactory(microflow)

    val headers = bodyFactory(microflow) match {
      case Some(httpBody) =>
        // The entity is attached only when the request type can carry one; for a method without an
        // entity the body is not sent.
        request.as[HttpEntityEnclosingRequest] foreach (_.setEntity(httpBody.toEntity))
        // set content type header from the body, if it has one
        httpBody.contentType.fold(specifiedHeaders)(specifiedHeaders.set(HttpHeaders.`Content-Type`, _))
      case None           => specifiedHeaders
    }
    // Headers are added one by one rather than replaced, so repeated names all go out.
    headers foreach request.addHeader

    request
  }

  private def handleResponse(microflow: Microflow, response: HttpResponseImpl): Try[Option[DravivoValue]] = {
    // The latest response is stored before the status check so it is already in scope when a
    // non-success status throws.
    val (latestHttpResponse, newResponse) = setLatestHttpResponse(microflow, response)
    checkStatusCode(microflow.getContext, newResponse)
    ServiceCallResult(integration, microflow, resultHandling, Some(latestHttpResponse), newResponse.getStream)
  }

  private def setLatestHttpResponse(microflow: Microflow, response: HttpResponseImpl): (IDravivoObject, HttpResponseImpl) = {
    // Content is read only when a stored body is needed: a success with an HTTP_RESPONSE result
    // variable, or a failure with HTTPRESPONSE error handling; a 404 under any other error
    // handling skips it.
    val storeSuccessBody = response.isSuccess && resultHandling.variableType == HTTP_RESPONSE
    val storeErrorBody = !response.isSuccess && restCallAction.errorResultHandlingType == ModelErrorResultHandlingType.HTTPRESPONSE
    val isContentRequired = storeSuccessBody || storeErrorBody
    // The returned response is used from here on instead of the original, since reading the
    // content may have used up the first stream.
    val (latestHttpResponse, newResponse) = LatestHttpResponse(integration, microflow.getContext, isContentRequired, response)
    microflow.getScope.setVariable(LATEST_HTTP_RESPONSE, ObjectValue.of(latestHttpResponse))
    (latestHttpResponse, newResponse)
  }

  /**
   * The message joins code and reason, for example "404: Not Found".
   */
  private def checkStatusCode(context: IContext, response: HttpResponseImpl): Unit =
    if (!response.isSuccess) throw new MicroflowException(context,
      s"${response.statusCode}: ${response.reasonPhrase}")

}

object RestCallAction {
  def apply(integration: InternalIntegration, httpClientBuilder: HttpClientBuilder): TypedActionFactory[ModelRestCallAction] =
    new TypedActionFactory[ModelRestCallAction] {
      // Each model gets its own action, and with it its own client cache.
      override protected def doCreate(model: ModelRestCallAction): MicroflowAction =
        new RestCallAction(integration, model, httpClientBuilder)
    }
}
