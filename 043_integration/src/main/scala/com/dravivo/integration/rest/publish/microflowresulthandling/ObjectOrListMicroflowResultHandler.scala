/*
 * Turns a microflow result that has an export mapping into a serialized body. It picks a media
 * type and the matching mapping format, runs the export mapping into a binary value, and returns
 * it with that Content-Type. The media type comes from the first of three sources that applies:
 * the Content-Type header of the microflow's own HTTP response, then the request's Accept header,
 * then the mapping's first supported format.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import akka.http.scaladsl.model.ContentType
import com.dravivo.basis.value.BinaryValue
import com.dravivo.http.HttpHeaders
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.http.mediatype.{JsonMediaType, XmlMediaType}
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.rest.publish.ResponseType
import com.dravivo.integration.util.MappingUtil.RichMapping

object ObjectOrListMicroflowResultHandler extends RestMicroflowResultHandler {
  /**
   * Yields None when no export mapping is set, so the dispatcher falls through to the next
   * handler.
   */
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] = {
    r.exportMapping map { mapping =>
      val (contentType, modelContentType) = getContentType(r, mapping)
      val exportedValue = BinaryValue.of(
        r.integration.doExportToStream(r.context, mapping.qualifiedName, r.value, false, Some(modelContentType))
      )
      getValueResponse(Some(exportedValue), r.httpResponse, new HttpHeaders(Vector(HttpHeaders.`Content-Type` -> contentType.value)))
    }
  }

  private def getContentType(r: MicroflowExecutionResult, mapping: ModelExportMapping): (ContentType, ModelContentType) = {
    val modelContentTypes = mapping.supportedContentTypes

    // An explicit response Content-Type outranks Accept, because the microflow chose it on
    // purpose. Accept is used only when it names a format the mapping supports.
    contentTypeFromHeader(r, modelContentTypes) orElse supportedContentTypeFromAccept(r, modelContentTypes) getOrElse supportedContentTypeFromMapping(modelContentTypes)
  }

  private def contentTypeFromHeader(r: MicroflowExecutionResult, modelContentTypes: Vector[ModelContentType]): Option[(ContentType, ModelContentType)] = for {
    response <- r.httpResponse
    contentType <- response.headers.contentType
  } yield contentType match {
    case XmlMediaType() => (contentType, ModelContentType.XML)
    case JsonMediaType() => (contentType, ModelContentType.JSON)
    // A Content-Type that is neither XML nor JSON is still sent as is, but the export uses the
    // mapping's first supported format.
    case _ => (contentType, modelContentTypes.head)
  }

  private def supportedContentTypeFromAccept(r: MicroflowExecutionResult, modelContentTypes: Vector[ModelContentType]): Option[(ContentType, ModelContentType)] =
    r.request.accept flatMap { accept =>
      // the first supported media range wins; q factors are ignored
      accept.mediaRanges collectFirst {
        // Example: with Accept "application/xml, application/json" and a JSON-only mapping, the
        // XML range fails its guard and the JSON range is chosen.
        case XmlMediaType(contentType) if modelContentTypes contains ModelContentType.XML => (contentType, ModelContentType.XML)
        case JsonMediaType(contentType) if modelContentTypes contains ModelContentType.JSON => (contentType, ModelContentType.JSON)
      }
    }

  /**
   * Last resort: the default media type of the mapping's first format, with anything other than
   * XML treated as JSON.
   */
  private def supportedContentTypeFromMapping(modelContentTypes: Vector[ModelContentType]) = modelContentTypes.head match {
    case ModelContentType.XML =>
      (XmlMediaType.supportedContentTypes.head, ModelContentType.XML)
    case _ =>
      (JsonMediaType.supportedContentTypes.head, ModelContentType.JSON)
  }
}
