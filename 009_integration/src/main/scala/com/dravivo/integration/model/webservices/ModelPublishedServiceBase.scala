/*
 * A model document that lists its versioned services as an indexed sequence.
 */
package com.dravivo.integration.model.webservices
import com.dravivo.model.projects.ModelDocument

trait ModelPublishedServiceBase extends ModelDocument {
  def versionedServices: IndexedSeq[ModelVersionedService]
}
