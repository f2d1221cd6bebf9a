/*
 * Extractors recognising XML in media ranges and content types, including "+xml" suffixed types.
 */
package com.dravivo.http.mediatype

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, MediaRange, MediaTypes}

object XmlMediaType {

  /**
   * The first entry doubles as the fallback for "+xml" ranges.
   */
  val supportedContentTypes = Vector(
    ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`),
    ContentTypes.`text/xml(UTF-8)`
  )

  def unapply(mediaRange: MediaRange): Option[ContentType] = {
    supportedContentTypes.collectFirst {
      case charset if mediaRange.matches(charset.mediaType) => charset
    }.orElse(if (mediaRange.value.endsWith("+xml")) {
      supportedContentTypes.headOption
    } else {
      None
    })
  }

  /**
   * Charset is ignored; only the media type is compared.
   */
  def unapply(contentType: ContentType): Boolean = {
    supportedContentTypes.exists(_.mediaType == contentType.mediaType) ||
      contentType.mediaType.value.endsWith("+xml")
  }

}
