/*
 * Represents the certificate part of the project settings as only an identifier and lazy
 * container, built from stored model data through the companion's three-argument apply.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData

case class ModelCertificateSettings(val id: UUID,
                                    val container: LazyContainer)
    extends ModelProjectSettingsPart

object ModelCertificateSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCertificateSettings = {
    ModelCertificateSettings(id, container)
  }
}
