package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.webservices.publish.handling.{WebServiceCallBodyProcessor, WebServiceCallHeaderProcessor, XMLStreamReaderFactoryImpl}
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.apache.axiom.om.OMXMLBuilderFactory

import scala.util.Try

/**
 * Answers SOAP 1.1 calls of the published web services at ws/<service name>[/<version>] (no version: the highest).
 * The header picks the session, the body runs the operation's microflow; failures are answered as SOAP faults.
 */
class WebServiceRequestHandler(integration: InternalIntegration) extends RequestHandler {
  private val logNode = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)
  private val readers = XMLStreamReaderFactoryImpl(integration)
  private val headerProcessor = new WebServiceCallHeaderProcessor(integration)
  private val bodyProcessor = new WebServiceCallBodyProcessor(integration)

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    val segments = path.split('/').filter(_.nonEmpty)
    val service = segments.headOption.flatMap(integration.model.publishedVersionsByService.get).flatMap { versions =>
      segments.lift(1).fold(versions.maxByOption(_._1).map(_._2))(_.toIntOption.flatMap(versions.get))
    }
    service match {
      case None => response.setStatus(404)
      case Some(publishedService) =>
        try {
          val envelope = Try {
            val e = OMXMLBuilderFactory.createStAXSOAPModelBuilder(readers.create(request.getInputStream)).getSOAPEnvelope
            e.build(); e
          }.fold(e => throw WebserviceException("Client", "Invalid SOAP request", e), identity)
          headerProcessor.withAuthentication(publishedService, Option(envelope.getHeader)) { context =>
            SetRequestResponse(request, response)(context)
            bodyProcessor.executeOperation(response, envelope.getBody, publishedService, context)
          }
        } catch {
          case e: WebserviceException => writeFault(response, e.faultCode, e.message)
          case e: Exception =>
            logNode.error("An error occurred processing the webservice request", e)
            writeFault(response, "Server", "Internal server error")
        }
    }
  }

  private def writeFault(response: IMxRuntimeResponse, code: String, message: String): Unit = {
    response.getHttpServletResponse.resetBuffer()
    response.setStatus(500)
    response.setContentType("text/xml; charset=UTF-8")
    response.getWriter.write(<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><soap:Fault>
      <faultcode>soap:{code}</faultcode><faultstring>{message}</faultstring></soap:Fault></soap:Body></soap:Envelope>.toString)
  }
}
