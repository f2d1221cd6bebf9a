/*
 * Builds a request-handling model element that carries no settings of its own.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

object ModelNoRequestHandling {
  /**
   * Nothing is read from data, so only the id and container are kept.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) : ModelNoRequestHandling = {
    ModelNoRequestHandling(id, container)
  }
}

case class ModelNoRequestHandling(id: UUID,
                                  container: LazyContainer) extends ModelRequestHandling
