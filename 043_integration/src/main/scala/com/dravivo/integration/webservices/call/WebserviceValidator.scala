/*
 * Turns a non-success HTTP response into a Failure. It tries to read the body as a SOAP message of
 * the service's version. A fault inside fails with a SOAPFaultException; otherwise the failure is
 * a WebserviceException with the status and reason.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.http.{HttpHeaders, HttpResponseImpl}
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.model.webservices.ModelSoapVersion
import jakarta.xml.soap.{MessageFactory, MimeHeaders, SOAPConstants}
import jakarta.xml.ws.soap.SOAPFaultException

import scala.util.{Failure, Success, Try}

/** A response with an error status fails: with its SOAP fault when it carries one, else with the status. */
object WebserviceValidator {
  def validate(response: HttpResponseImpl, soapVersion: ModelSoapVersion): Try[Unit] =
    if (response.isSuccess) Success(())
    else {
      // A response without content, or one that does not parse, falls back to the status failure.
      val fault = response.getStream.flatMap { stream =>
        Try {
          // Every version other than SOAP12 is parsed as SOAP 1.1.
          val protocol = if (soapVersion == ModelSoapVersion.SOAP12) SOAPConstants.SOAP_1_2_PROTOCOL else SOAPConstants.SOAP_1_1_PROTOCOL
          val mimeHeaders = new MimeHeaders
          // The response's Content-Type is passed on so the message factory reads the body as the
          // type it was declared.
          response.headers.getFirst(HttpHeaders.`Content-Type`).foreach(mimeHeaders.addHeader(HttpHeaders.`Content-Type`, _))
          val body = MessageFactory.newInstance(protocol).createMessage(mimeHeaders, stream).getSOAPBody
          if (body.hasFault) Some(body.getFault) else None
        }.toOption.flatten
      }
      // For example, status 404 with reason "Not Found" and no fault fails with the message "404:
      // Not Found".
      Failure(fault.fold[Exception](new WebserviceException("Server", s"${response.statusCode}: ${response.reasonPhrase}"))(new SOAPFaultException(_)))
    }
}
