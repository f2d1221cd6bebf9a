/*
 * Chooses how much OData JSON metadata to send, based on the request's Accept header. The implicit
 * classes add an accept(version) fallback, used when the header is absent. They also add a
 * .metadata reader that turns an optional Accept into a ControlInformation level, defaulting to
 * minimal.
 */
package com.dravivo.integration.odata.publish

import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.model.{MediaRange, MediaType, MediaTypes}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.representation.ControlInformation
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.m2ee.api.IMxRuntimeRequest

object ODataAccept {

  /**
   * Lookup table in fixed order, so earlier entries win when a range matches several, e.g.
   * application/json;metadata=full maps to FullMetadata.
   */
  private val mediaTypeControlInformation: List[(MediaType, ControlInformation)] = List(
    "minimal" -> ControlInformation.MinimalMetadata,
    "full" -> ControlInformation.FullMetadata,
    "none" -> ControlInformation.NoMetadata,
  )
    .map { case (input, parsed) =>
      MediaTypes.`application/json`.withParams(Map("metadata" -> input)) -> parsed
    }

  private def matchMediaRange(mediaRanges: Seq[MediaRange]): Option[ControlInformation] = {
    mediaRanges.firstDefined { mediaRange =>
      mediaTypeControlInformation.collectFirst {
        case (mediaType, controlInformation) if mediaRange.matches(mediaType) =>
          controlInformation
      }
    }
  }

  final implicit class RichAcceptHeader(val accept: Option[Accept]) extends AnyVal {
    def metadata: ControlInformation = {
      // Both a missing header and a header whose ranges match no table entry fall back to
      // MinimalMetadata.
      accept.flatMap(accept => matchMediaRange(accept.mediaRanges))
        .getOrElse(ControlInformation.MinimalMetadata)
    }
  }

  private def defaultAccept(oDataVersion: ModelPublishedODataVersion): Accept = {
    // OData 4 defaults to JSON and OData 3 to XML, each as a single range with quality 1.
    val `type` = oDataVersion match {
      case ModelPublishedODataVersion.ODATA4 => MediaTypes.`application/json`
      case ModelPublishedODataVersion.ODATA3 => MediaTypes.`application/xml`
    }
    Accept(MediaRange.One(`type`, 1))
  }

  final implicit class RichHttpHeaders(val httpHeaders: HttpHeaders) extends AnyVal {
    def accept(oDataVersion: ModelPublishedODataVersion): Accept = {
      // A header sent by the client always takes precedence, and the version default is only used
      // when no Accept header is present.
      httpHeaders.accept.getOrElse(defaultAccept(oDataVersion))
    }
  }

  final implicit class RichMxRuntimeRequest(val request: IMxRuntimeRequest) extends AnyVal {
    def accept(oDataVersion: ModelPublishedODataVersion): Accept =
      // The explicit HttpHeaders conversion reads the Accept header straight from the runtime
      // request, then applies the same version default.
      HttpHeaders.RichMxRuntimeRequest(request).accept.getOrElse(defaultAccept(oDataVersion))
  }
}
