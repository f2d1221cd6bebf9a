/*
 * Holds the settings of an action that calls an operation of an imported web service, named by
 * service and operation and sent to a location expression. Headers and body each have their own
 * ModelRequestHandling, so one can be a mapping and the other simple parameter mappings. Timeout,
 * proxy, HTTP configuration, result handling and error handling have the same shape as in
 * ModelRestCallAction.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.integration.model.rest.ModelRequestHandling

/**
 * The key LocationExpression fills location. Like the timeout and proxy type, the Scala name
 * differs from the stored key.
 */
case class ModelWebServiceCallAction(id: UUID,
                                     @ModelProperty(name = "ImportedWebService") importedWebService: String,
                                     @ModelProperty(name = "ServiceName") serviceName: String,
                                     @ModelProperty(name = "OperationName") operationName: String,
                                     @ModelProperty(name = "LocationExpression") location: String,
                                     @ModelProperty(name = "HttpConfiguration") httpConfiguration: ModelHttpConfiguration,
                                     @ModelProperty(name = "RequestHeaderHandling") requestHeaderHandling: ModelRequestHandling,
                                     @ModelProperty(name = "RequestBodyHandling") requestBodyHandling: ModelRequestHandling,
                                     @ModelProperty(name = "ResultHandling") resultHandling: ModelResultHandling,
                                     @ModelProperty(name = "TimeOutExpression") requestTimeOutExpression: String,
                                     @ModelProperty(name = "ProxyType") requestProxyType: ModelRequestProxyType,
                                     @ModelProperty(name = "ProxyConfiguration") proxyConfiguration: ModelProxyConfiguration,
                                     @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     container: LazyContainer) extends ModelMicroflowAction

object ModelWebServiceCallAction {
  /**
   * Reads twelve values in the constructor's order, so a new property must be added both to the
   * annotated parameters and to this list at the same position.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebServiceCallAction = new ModelWebServiceCallAction(id,
    data[String]("ImportedWebService"), data[String]("ServiceName"), data[String]("OperationName"), data[String]("LocationExpression"), data[ModelHttpConfiguration]("HttpConfiguration"), data[ModelRequestHandling]("RequestHeaderHandling"), data[ModelRequestHandling]("RequestBodyHandling"), data[ModelResultHandling]("ResultHandling"), data[String]("TimeOutExpression"), data[ModelRequestProxyType]("ProxyType"), data[ModelProxyConfiguration]("ProxyConfiguration"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
