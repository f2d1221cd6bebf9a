package com.dravivo.http

import akka.http.scaladsl.model.ContentType
import org.apache.http.entity.AbstractHttpEntity

object ContentTypeUtil {

  implicit class RichAbstractHttpEntity(val entity: AbstractHttpEntity) extends AnyVal {

    def setContentType(contentType: ContentType): Unit = {
      entity.setContentType(contentType.mediaType.value)
      // The charset goes into the content-encoding field; without a charset, that field is left
      // untouched.
      contentType.charsetOption.foreach(charset => entity.setContentEncoding(charset.value))
    }
  }
}
