package com.dravivo.http

import akka.http.scaladsl.model.ContentType
import org.apache.http.entity.AbstractHttpEntity

object ContentTypeUtil {

  implicit class RichAbstractHttpEntity(val entity: AbstractHttpEntity) extends AnyVal {

    def setContentType(contentType: ContentType): Unit = {
      // The charset is added to the content-type field as a parameter; without a charset, only the
      // media type is set.
      entity.setContentType(contentType.charsetOption.fold(contentType.mediaType.value)(charset =>
        contentType.mediaType.value + "; charset=" + charset.value))
    }
  }
}
