/*
 * Builds an immutable record of a consumed OData service from a generic property store. The
 * companion factory reads each value out of a ModelData by its string key and typed accessor, then
 * pairs the values with the caller's id and LazyContainer. The case class keeps those values, tags
 * each with the store key it comes from, and counts as a remote entity source document.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.microflows.{ModelHttpConfiguration, ModelRequestProxyType}
import com.dravivo.model.domainmodels.ModelRemoteEntitySourceDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * This apply overloads the case class's generated one and is told apart from it by its (UUID,
 * LazyContainer, ModelData) parameter list.
 */
object ModelConsumedODataService {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConsumedODataService = {
    // Arguments are positional in declaration order. Many neighbouring fields are Strings, so
    // swapping two of them, such as ProxyHost and ProxyPort, still compiles; any field change must
    // be mirrored here in the same order.
    ModelConsumedODataService(
      id,
      data[ModelRequestProxyType]("ProxyType"),
      data[String]("ProxyHost"),
      data[String]("ProxyPort"),
      data[String]("ProxyUsername"),
      data[String]("ProxyPassword"),
      data[ModelHttpConfiguration]("HttpConfiguration"),
      data[String]("HeadersMicroflow"),
      data[String]("TimeoutExpression"),
      data[ModelODataVersion]("ODataVersion"),
      data[String]("LastUpdated"),
      data[Boolean]("UseQuerySegment"),
      data[String]("ErrorHandlingMicroflow"),
      data[String]("Metadata"),
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
  }

}

case class ModelConsumedODataService(
                                      id: UUID,
                                      @ModelProperty(name = "ProxyType")
                                      proxyType: ModelRequestProxyType,

                                      @ModelProperty(name = "ProxyHost")
                                      proxyHost: String,

                                      @ModelProperty(name = "ProxyPort")
                                      proxyPort: String,

                                      @ModelProperty(name = "ProxyUsername")
                                      proxyUsername: String,

                                      @ModelProperty(name = "ProxyPassword")
                                      proxyPassword: String,

                                      @ModelProperty(name = "HttpConfiguration")
                                      httpConfiguration: ModelHttpConfiguration,

                                      @ModelProperty(name = "HeadersMicroflow")
                                      headersMicroflow: String,

                                      @ModelProperty(name = "TimeoutExpression")
                                      timeoutExpression: String,

                                      @ModelProperty(name = "ODataVersion")
                                      oDataVersion: ModelODataVersion,

                                      @ModelProperty(name = "LastUpdated")
                                      lastUpdated: String,

                                      @ModelProperty(name = "UseQuerySegment")
                                      useQuerySegment: Boolean,

                                      @ModelProperty(name = "ErrorHandlingMicroflow")
                                      errorHandlingMicroflow: String,

                                      @ModelProperty(name = "Metadata")
                                      metadata: String,

                                      @ModelProperty(name = "Name")
                                      name: String,

                                      @ModelProperty(name = "QualifiedName")
                                      qualifiedName: String,

                                      container: LazyContainer

                                    ) extends ModelRemoteEntitySourceDocument {

}
