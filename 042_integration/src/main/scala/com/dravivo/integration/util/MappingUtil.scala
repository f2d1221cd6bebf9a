package com.dravivo.integration.util

import com.dravivo.integration.model.mappings.ModelMappingDocument
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.util.StringUtil.RichString

object MappingUtil {
  implicit class RichMapping(val mapping: ModelMappingDocument) extends AnyVal {
    /** JSON for a JSON structure, XML for an XML schema or web service, both for a message definition. */
    def supportedContentTypes: Vector[ModelContentType] =
      if (!mapping.jsonStructure.isNullOrEmpty) Vector(ModelContentType.JSON)
      else if (!mapping.xmlSchema.isNullOrEmpty || !mapping.importedWebService.isNullOrEmpty) Vector(ModelContentType.XML)
      else Vector(ModelContentType.XML, ModelContentType.JSON)
  }
}
