/*
 * Holds the settings of a REST call action: HTTP configuration, request handling, result handling,
 * how an error result is handled, a timeout expression, a proxy type with its configuration, and
 * the microflow error handling. Nested elements such as ModelResultHandling and
 * ModelProxyConfiguration are read whole from ModelData under their own keys. requestHandling has
 * the ModelRequestHandling trait as its type, so either a ModelMappingRequestHandling or a
 * ModelSimpleRequestHandling can fill it.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.integration.model.rest.ModelRequestHandling

case class ModelRestCallAction(id: UUID,
                               @ModelProperty(name = "HttpConfiguration") httpConfiguration: ModelHttpConfiguration,
                               @ModelProperty(name = "RequestHandling") requestHandling: ModelRequestHandling,
                               @ModelProperty(name = "ResultHandling") resultHandling: ModelResultHandling,
                               @ModelProperty(name = "ErrorResultHandlingType") errorResultHandlingType: ModelErrorResultHandlingType,
                               @ModelProperty(name = "TimeOutExpression") requestTimeOutExpression: String,
                               @ModelProperty(name = "ProxyType") requestProxyType: ModelRequestProxyType,
                               @ModelProperty(name = "ProxyConfiguration") proxyConfiguration: ModelProxyConfiguration,
                               @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                               container: LazyContainer) extends ModelMicroflowAction

object ModelRestCallAction {
  /**
   * The key TimeOutExpression fills requestTimeOutExpression and ProxyType fills requestProxyType,
   * because the Scala names differ from the stored ones.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestCallAction = new ModelRestCallAction(id,
    data[ModelHttpConfiguration]("HttpConfiguration"), data[ModelRequestHandling]("RequestHandling"), data[ModelResultHandling]("ResultHandling"), data[ModelErrorResultHandlingType]("ErrorResultHandlingType"), data[String]("TimeOutExpression"), data[ModelRequestProxyType]("ProxyType"), data[ModelProxyConfiguration]("ProxyConfiguration"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}
