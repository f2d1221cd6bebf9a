/*
 * Declares a read-only mapping document: root mapping elements plus string references to its
 * schema, JSON structure, web service, operation and message.
 */
package com.dravivo.integration.model.mappings

import com.dravivo.model.projects.ModelDocument

trait ModelMappingDocument extends ModelDocument {
  def rootMappingElements: IndexedSeq[ModelObjectMappingElement]

  def xmlSchema: String

  def jsonStructure: String

  def rootElementName: String

  def importedWebService: String

  def serviceName: String

  def operationName: String

  def messageDefinition: String
}
