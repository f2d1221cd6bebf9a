/*
 * Turns a stored model document that describes a published OData service into an immutable Scala
 * value. The companion's apply reads each property from a ModelData by a string key and passes the
 * UUID and LazyContainer through as given. The case class repeats the same keys in @ModelProperty
 * annotations on its fields. Every key used in apply equals the annotation name on the field it
 * fills, so renaming a key in one place means renaming it in the other.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelPublishedODataService {
  /**
   * Only id and container come from the arguments rather than from data. Every other field is
   * looked up by its annotated key, so authenticationTypes is read from
   * AuthenticationTypesRuntime, not from a key matching its own name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataService =
    new ModelPublishedODataService(
      id = id,
      namespace = data("NamespaceName"),
      path = data("Path"),
      allowedUserRoles = data("AllowedUserRoles"),
      resources = data("Resources"),
      microflows = data("Microflows"),
      enumerations = data("Enumerations"),
      publishAssociations = data("PublishAssociations"),
      version = data("Version"),
      authenticationMicroflow = data("AuthenticationMicroflow"),
      authenticationTypes = data("AuthenticationTypesRuntime"),
      replaceIllegalChars = data("ReplaceIllegalChars"),
      useGeneralization = data("UseGeneralization"),
      oDataVersion = data("ODataVersion"),
      contract = data("Contract"),
      name = data("Name"),
      qualifiedName = data("QualifiedName"),
      container = container
    )
}

/**
 * The elementType on each IndexedSeq property records the element class, for example
 * ModelPublishedODataMicroflow for Microflows. Type erasure removes that class from the sequence's
 * runtime type, so the annotation is the only place it is kept.
 */
case class ModelPublishedODataService(id: UUID,
                                 @ModelProperty(name = "NamespaceName") namespace: String,
                                 @ModelProperty(name = "Path") path: String,
                                 @ModelProperty(name = "AllowedUserRoles", elementType = classOf[String]) allowedUserRoles: IndexedSeq[String],
                                 @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestResource]) resources: IndexedSeq[ModelPublishedRestResource],
                                 @ModelProperty(name = "Microflows", elementType = classOf[ModelPublishedODataMicroflow]) microflows: IndexedSeq[ModelPublishedODataMicroflow],
                                 @ModelProperty(name = "Enumerations", elementType = classOf[ModelPublishedODataEnumeration]) enumerations: IndexedSeq[ModelPublishedODataEnumeration],
                                 @ModelProperty(name = "PublishAssociations") publishAssociations: Boolean,
                                 @ModelProperty(name = "Version") version: String,
                                 @ModelProperty(name = "AuthenticationMicroflow") authenticationMicroflow: String,
                                 @ModelProperty(name = "AuthenticationTypesRuntime", elementType = classOf[ModelRestAuthenticationType]) authenticationTypes: IndexedSeq[ModelRestAuthenticationType],
                                 @ModelProperty(name = "ReplaceIllegalChars") replaceIllegalChars: Boolean,
                                 @ModelProperty(name = "UseGeneralization") useGeneralization: Boolean,
                                 @ModelProperty(name = "ODataVersion") oDataVersion: ModelPublishedODataVersion,
                                 @ModelProperty(name = "Contract") contract: ModelPublishedODataContract,
                                 @ModelProperty(name = "Name") name: String,
                                 @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                 container: LazyContainer) extends ModelDocument {
}
