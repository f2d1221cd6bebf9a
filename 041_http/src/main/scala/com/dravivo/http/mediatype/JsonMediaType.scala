/*
 * Extractors recognising JSON in media ranges and content types, including "+json" suffixed types.
 */
package com.dravivo.http.mediatype

import akka.http.scaladsl.model.{ContentType, ContentTypes, MediaRange}

object JsonMediaType {

  val supportedContentTypes = Vector(ContentTypes.`application/json`)

  /**
   * A range such as application/vnd.api+json yields application/json, the first supported type.
   */
  def unapply(mediaRange: MediaRange): Option[ContentType] = {
    supportedContentTypes.collectFirst {
      case charset if mediaRange.matches(charset.mediaType) => charset
    }.orElse(if (mediaRange.value.endsWith("+json")) {
        supportedContentTypes.headOption
      } else {
        None
      })
  }

  /**
   * Compares media types only, so charset is ignored.
   */
  def unapply(contentType: ContentType): Boolean = {
    supportedContentTypes.exists(_.mediaType == contentType.mediaType) ||
      contentType.mediaType.value.endsWith("+json")
  }

}
