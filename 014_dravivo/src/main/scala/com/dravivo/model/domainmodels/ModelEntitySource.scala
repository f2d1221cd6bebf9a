/*
 * Model elements that act as entity sources, each naming its source document and source type.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{EntitySourceCapabilities, ModelElement}

trait ModelEntitySource
    extends ModelElement
    with EntitySourceCapabilities {
  def sourceDocumentName: String
  def sourceType: String
}
