/*
 * A model element that exposes a published data entity through dataEntity.
 */
package com.dravivo.integration.model.webservices
import com.dravivo.modelstorage.ModelElement

trait ModelPublishedResource extends ModelElement {
  def dataEntity: ModelDataEntity
}
