/*
 * Describes CORS settings as a model element whose annotated fields name stored properties; the
 * companion rebuilds it from model data using those names.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelCorsConfiguration(id: UUID,
                                  @ModelProperty(name = "AllowedOrigins") allowedOrigins: Option[String],
                                  @ModelProperty(name = "AllowAuthentication") allowAuthentication: Boolean,
                                  @ModelProperty(name = "MaxAge") maxAge: Option[String],
                                  container: LazyContainer) extends com.dravivo.modelstorage.ModelElement

object ModelCorsConfiguration {
  /**
   * AllowedOrigins and MaxAge are read as Option[String], so either may be absent, while
   * AllowAuthentication is read as a plain Boolean with no Option.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCorsConfiguration = new ModelCorsConfiguration(id,
    data[Option[String]]("AllowedOrigins"),
    data[Boolean]("AllowAuthentication"),
    data[Option[String]]("MaxAge"),
    container)
}
