/*
 * Turns a generic keyed property store into a typed record for a published REST service. The
 * companion's apply reads each field from ModelData by string key and passes the values, with the
 * id and container, to the case class constructor. The keys it reads match the ones named in the
 * field annotations.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelPublishedRestService {
  def apply(
    id: java.util.UUID,
    container: LazyContainer,
    data: ModelData): ModelPublishedRestService =
  // This call goes to the case class's own apply, since it takes fifteen arguments, so the values
  // must follow constructor order. The field authenticationTypes is read from the key
  // "AuthenticationTypesRuntime".
  apply(
    id,
    data[String]("Path"),
    data[String]("ServiceName"),
    data[String]("Version"),
    data[IndexedSeq[ModelRestAuthenticationType]]("AuthenticationTypesRuntime"),
    data[Option[String]]("AuthenticationMicroflow"),
    data[Option[ModelCorsConfiguration]]("CorsConfiguration"),
    data[IndexedSeq[String]]("AllowedUserRoles"),
    data[IndexedSeq[ModelPublishedRestServiceResource]]("Resources"),
    data[String]("OpenApi2Schema"),
    data[String]("OpenApi3Schema"),
    data[IndexedSeq[ModelRestOperationParameter]]("Parameters"),
    data[String]("Name"),
    data[String]("QualifiedName"),
    container
  )
}

/**
 * Only id and container carry no ModelProperty annotation. Sequence fields also name their element
 * class in the annotation.
 */
case class ModelPublishedRestService(id: java.util.UUID,
  @ModelProperty(name = "Path")
  path: String,
  @ModelProperty(name = "ServiceName")
  serviceName: String,
  @ModelProperty(name = "Version")
  version: String,
  @ModelProperty(name = "AuthenticationTypesRuntime", elementType = classOf[ModelRestAuthenticationType])
  authenticationTypes: IndexedSeq[ModelRestAuthenticationType],
  @ModelProperty(name = "AuthenticationMicroflow")
  authenticationMicroflow: Option[String],
  @ModelProperty(name = "CorsConfiguration")
  corsConfiguration: Option[ModelCorsConfiguration],
  @ModelProperty(name = "AllowedUserRoles", elementType = classOf[String])
  allowedUserRoles: IndexedSeq[String],
  @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestServiceResource])
  resources: IndexedSeq[ModelPublishedRestServiceResource],
  @ModelProperty(name = "OpenApi2Schema")
  openApi2Schema: String,
  @ModelProperty(name = "OpenApi3Schema")
  openApi3Schema: String,
  @ModelProperty(name = "Parameters", elementType = classOf[ModelRestOperationParameter])
  parameters: IndexedSeq[ModelRestOperationParameter],
  @ModelProperty(name = "Name")
  name: String,
  @ModelProperty(name = "QualifiedName")
  qualifiedName: String,
  container: LazyContainer
) extends com.dravivo.model.projects.ModelDocument
