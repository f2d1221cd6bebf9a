/*
 * Runs a microflow action that calls one operation of an imported SOAP web service and returns its
 * result as a microflow value. At construction the action resolves its service and operation from
 * the WSDL description and throws when either name is unknown. `execute` builds the request info,
 * parses the location into a URI and builds the SOAP envelope. It then picks an SSL context,
 * fetches a cached HTTP client and posts the request. A validated response is either mapped by an
 * import mapping, reduced to a single primitive value or dropped, and failures are turned into
 * microflow or web service exceptions.
 */
package com.dravivo.integration.actions.microflow

import java.io.IOException
import java.net.URI
import javax.xml.stream.XMLStreamException
import com.dravivo.basis.value.{DravivoValue, ObjectValue, PrimitiveValue}
import com.dravivo.http.{HttpExecutor, HttpHeaders, HttpLocation, HttpResponseImpl, SslContext}
import com.dravivo.integration.actions.ServiceCallResult
import com.dravivo.integration.http.ProxyConfiguration
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.constants.MicroflowActionConstants
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression, TypedActionFactory}
import com.dravivo.integration.model.microflows.ModelWebServiceCallAction
import com.dravivo.integration.model.webservices.{ModelOperationInfo, ModelServiceInfo, ModelWsdlDescription}
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.{DravivoValueUtil, PrivilegedUtil}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.webservices.call.{ConsumedWebserviceModule, ImportedService, SoapRequestInfo, UsingAddressing, WebserviceHttpPost, WebserviceResponse, WebserviceValidator}
import com.dravivo.integration.xml.{XmlFormat, XmlUtil}
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.logging.ILogNode
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import jakarta.xml.ws.soap.SOAPFaultException
import org.apache.axiom.om.OMXMLBuilderFactory

import scala.util.{Failure, Success, Try, Using}

/**
 * `webserviceModule` is by-name, so it is evaluated again on each access; `execute` calls `.get`
 * on it, which throws when no module is present.
 */
class WebServiceCallAction(integration: InternalIntegration,
                           webserviceModule: => Option[ConsumedWebserviceModule],
                           webserviceAction: ModelWebServiceCallAction,
                           wsdlInfo: ModelWsdlDescription,
                           parser: ExpressionParser) extends MicroflowAction {
  private val importedWebService = webserviceAction.importedWebService
  private val useHttpAuthentication: java.lang.Boolean = webserviceAction.httpConfiguration.useAuthentication
  private val resultHandling = webserviceAction.resultHandling
  private val logger: ILogNode = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)

  override def name: String = "CallWebservice"

  /**
   * `returnValueMapping.orNull` yields null when the action has no import mapping or that mapping
   * names none.
   */
  override def inputConstants: Map[String, Object] = Map(
    "wsdlFileName" -> importedWebService,
    "wsdlTargetNamespace" -> wsdlTargetNamespace,
    "useHttpAuthentication" -> useHttpAuthentication,
    "returnValueMapping" -> returnValueMapping.orNull)

  /**
   * Holds at most one name, taken only from the import mapping call's argument variable.
   */
  override def inputVariableNames: Set[String] = parameterVariableName.toSet

  /**
   * An output variable exists only when result handling stores into a variable and names one.
   */
  override def outputVariableName: Option[String] = if (resultHandling.storeInVariable) {
    resultHandling.outputVariableName.toOption
  } else None

  override def execute(microflow: Microflow): Result = {
    // These lazy values run only when a step of the for-comprehension below first uses them. That
    // happens inside the `Try` chain, so a failure at an earlier step means they are never
    // evaluated.
    lazy val location = HttpLocation.fromMicroflowExpression(locationExpression, parser, Some(microflow))
    lazy val importedWebserviceDefinition = webserviceModule.get.importedWebserviceDefinitions(importedWebService)

    lazy val proxyConfiguration = ProxyConfiguration(integration, webserviceAction.requestProxyType,
      webserviceAction.proxyConfiguration)(microflow)

    lazy val importService = importedWebserviceDefinition.services(webserviceAction.serviceName)

    // The timeout is part of the client cache key, so each distinct timeout value gets its own
    // cached client.
    lazy val timeout: Int = getTimeout(microflow, parser)

    lazy val headers = headersFactory(Some(microflow))

    // The response is first checked against the service's SOAP version, and only a valid one is
    // handled; a validation failure is passed through unchanged.
    def post(uri: URI, httpClient: HttpExecutor, soapEnvelope: org.apache.axiom.soap.SOAPEnvelope, requestInfo: SoapRequestInfo) =
      WebserviceHttpPost.soapRequest(httpClient, importService, uri, headers, operationInfo.soapAction, soapEnvelope) { response =>
        WebserviceValidator.validate(response, importService.soapVersion) match {
          case Success(_) => handleResponse(microflow, importService, requestInfo, response)
          case Failure(exception) => Failure(exception)
        }
      }

    val context = microflow.getContext

    // This lookup sits outside the `Try` chain, so a missing module throws straight out of
    // `execute`.
    val clientCache = webserviceModule.get.httpClientCache

    // The steps run in order, and the first `Failure` stops all later steps, including the HTTP
    // post.
    val result: Try[Option[DravivoValue]] = for {
      requestInfo <- SoapRequestInfo(integration, operationInfo, webserviceAction)

      // Both parts are evaluated against the microflow before the envelope is built; their return
      // values are discarded.
      _ = requestInfo.bodyPart.evaluate(microflow)
      _ = requestInfo.headerPart.evaluate(microflow)

      uri <- uri(location)

      usingAddressing = UsingAddressing(serviceInfo, operationInfo, uri)

      soapEnvelope <- SOAPEnvelope(requestInfo, webserviceAction, importedWebserviceDefinition, usingAddressing, logger)

      sslContext = getSslContext(importService.sslContext, uri.getHost, microflow)

      // Clients are cached per host, timeout, proxy and SSL context, so calls that differ in any
      // of these never share a client.
      httpClient <- PrivilegedUtil.withPrivileged(
        clientCache.get((uri.getHost, timeout, proxyConfiguration, sslContext)))

      result <- post(uri, httpClient, soapEnvelope, requestInfo)
    } yield result

    // Recovery runs in two stages. The first turns IO and XML stream errors into
    // `MicroflowException` and SOAP faults into `WebserviceException`. The second traces every
    // `Exception` left, including those just created, and keeps the failure.
    new Result(DravivoValue(result.recoverWith {
      case e: IOException => Failure(new MicroflowException(context, "Error calling webservice", e))
      case e: XMLStreamException => Failure(new MicroflowException(context, "Error calling webservice", e))
      case sfe: SOAPFaultException => handleSoapFault(sfe)
    }.recoverWith {
      case e: Exception =>
        logger.trace(e)
        Failure(e)
    }.javaValue))
  }

  /**
   * These vals are initialised in declaration order when the object is constructed, not when
   * `execute` runs.
   */
  private val wsdlTargetNamespace = wsdlInfo.targetNamespace

  private val locationExpression: String = webserviceAction.location

  private def headersFactory(microflow: Option[Microflow]) = HttpHeaders(webserviceAction.httpConfiguration, parser, microflow)

  /**
   * An unknown service name makes construction fail, so the factory throws before any call is
   * made.
   */
  private val serviceInfo: ModelServiceInfo = wsdlInfo.services.find(_.name == webserviceAction.serviceName)
    .getOrElse {
      throw new DravivoRuntimeException(s"Unknown service '${webserviceAction.serviceName}'")
    }

  private val operationInfo: ModelOperationInfo = serviceInfo.operations.find(_.name == webserviceAction.operationName)
    .getOrElse {
      throw new DravivoRuntimeException(s"Unknown operation '${webserviceAction.operationName}' of service '${webserviceAction.serviceName}'")
    }

  /**
   * `Option` turns a null import mapping call into `None`.
   */
  private val importMappingCall = Option(resultHandling.importMappingCall)
  private val parameterVariableName = importMappingCall.flatMap(_.mappingArgumentVariableName.toOption)
  private val returnValueMapping = importMappingCall.flatMap(_.mapping.toOption)

  // A client certificate set on the action wins over the service's own SSL context, which wins over the host's
  private def getSslContext(configured: Option[SslContext], host: String, microflow: Microflow): Option[SslContext] = {
    // Evaluates the client certificate expression to an id and looks that id up. If the expression
    // is absent, evaluates to nothing or names an unknown id, `specific` is `None` and the
    // fallbacks apply.
    val specific = for {
      expression <- webserviceAction.httpConfiguration.clientCertificate.toOption
      sslContextId = new MicroflowExpression(expression, parser).evaluateToString(Some(microflow))
      sslContext <- sslContextId.flatMap(integration.http.configuration.sslContext)
    } yield sslContext
    if (specific.isDefined) specific
    else if (configured.isDefined) configured
    else integration.http.configuration.sslContext(host)
  }

  /**
   * Any `Throwable` from `toUri` becomes a "Client" `WebserviceException` that quotes the raw
   * location.
   */
  private def uri(location: HttpLocation): Try[URI] = Try {
    location.toUri
  }.recoverWith {
    case e: Throwable =>
      Failure(new WebserviceException("Client", s"'${location.location}' is not a valid URL", e))
  }

  /**
   * The latest HTTP response is recorded before any branch. A defined import mapping takes
   * precedence over storing into a variable. The `WebserviceResponse` is closed by
   * `Using.resource` once the branch returns.
   */
  private def handleResponse(microflow: Microflow, importService: ImportedService, requestInfo: SoapRequestInfo, response: HttpResponseImpl) = {
    val newResponse = setLatestHttpResponse(microflow, response)

    Using.resource(WebserviceResponse(newResponse, importService)) { webserviceResponse =>
      if (importMappingCall.isDefined) {
        mapSoapResponse(microflow, webserviceResponse)
      } else {
        if (resultHandling.storeInVariable) storeSoapResponse(requestInfo, webserviceResponse)
        else Success(None)
      }
    }
  }

  /**
   * A sudo clone is created only when the context is not already sudo. The returned response is
   * the one used for all further processing.
   */
  private def setLatestHttpResponse(microflow: Microflow, response: HttpResponseImpl): HttpResponseImpl = {
    val microflowContext = microflow.getContext
    val sudoContext = if (microflowContext.isSudo) microflowContext else microflowContext.createSudoClone
    val (latestHttpResponse, newResponse) = LatestHttpResponse(integration, sudoContext, success = true, response)
    microflow.getScope.setVariable(MicroflowActionConstants.LATEST_HTTP_RESPONSE, ObjectValue.of(latestHttpResponse))

    newResponse
  }

  private def getTimeout(microflow: Microflow, parser: ExpressionParser): Int = {
    new MicroflowExpression(webserviceAction.requestTimeOutExpression, parser)
      .evaluateToLong(Some(microflow)).get.asInstanceOf[Int]
  }

  /**
   * A missing element at the return path gives `None`, as does an element whose nil attribute in
   * either namespace form equals "true". Otherwise the element's text is converted to the
   * operation's primitive return type. The body stream is closed after parsing.
   */
  private def storeSoapResponse(soapRequestInfo: SoapRequestInfo, response: WebserviceResponse): Try[Option[PrimitiveValue]] = {
    Using.resource(response.bodyResponse)(bodyStream => {
      val body = OMXMLBuilderFactory.createOMBuilder(bodyStream.getStream).getDocumentElement
      XmlUtil.getElementByPath(Path.fromFullPath(operationInfo.primitiveReturnPath), body, soapRequestInfo.namespaces) match {
        case Left(_) => Success(None)
        case Right(element) => if (element.getAttributeValue(XmlFormat.nil) == "true"
          || element.getAttributeValue(XmlFormat.nll) == "true") Success(None) else {
          val dataType = integration.core.createDataType(operationInfo.primitiveReturnType)
          DravivoValueUtil.fromString(Option(element.getText), dataType)
        }
      }
    })
  }

  /**
   * Passes `None` as the fourth argument; all mapping work is delegated to `ServiceCallResult`.
   */
  private def mapSoapResponse(microflow: Microflow, response: WebserviceResponse): Try[Option[DravivoValue]] =
    ServiceCallResult(integration, microflow, resultHandling, None, response)

  private def handleSoapFault(sfe: SOAPFaultException) = {
    val fault = sfe.getFault
    // For example, fault code "soap:Server" and reason "Timeout" give "Received SOAP fault, code:
    // soap:Server, reason: Timeout".
    val message = s"Received SOAP fault, code: ${fault.getFaultCode}, reason: ${fault.getFaultString}"
    Failure(new WebserviceException("Server", message, sfe))
  }
}

object WebServiceCallAction {
  def apply(integration: InternalIntegration, webserviceModule: => Option[ConsumedWebserviceModule])
  : TypedActionFactory[ModelWebServiceCallAction] =
    new TypedActionFactory[ModelWebServiceCallAction] {
      override def doCreate(model: ModelWebServiceCallAction): MicroflowAction = {
        // The WSDL description is looked up by the model's imported web service name, and each
        // created action gets its own `ExpressionParser`.
        val wsdlInfo = integration.model.consumedWebServices(model.importedWebService).wsdlDescription
        val parser = new ExpressionParser(integration.component)

        new WebServiceCallAction(integration, webserviceModule, model, wsdlInfo, parser)
      }
    }
}
