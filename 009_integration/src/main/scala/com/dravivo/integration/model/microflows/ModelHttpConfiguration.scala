/*
 * Models the HTTP settings of a call: a custom location template, a client certificate, the HTTP
 * method, header entries and optional HTTP authentication credentials. apply reads all seven
 * properties from ModelData in constructor order under their @ModelProperty keys.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.integration.model.services.ModelHttpMethod

/**
 * Some field names differ from their keys: newHttpMethod is stored under HttpMethod,
 * useAuthentication under UseHttpAuthentication, and authenticationPassword under
 * HttpAuthenticationPassword. A rename must keep the keys in apply and in the annotations alike.
 */
case class ModelHttpConfiguration(id: UUID,
                                  @ModelProperty(name = "CustomLocationTemplate") customLocationTemplate: ModelStringTemplate,
                                  @ModelProperty(name = "ClientCertificate") clientCertificate: String,
                                  @ModelProperty(name = "HttpMethod") newHttpMethod: ModelHttpMethod,
                                  @ModelProperty(name = "HeaderEntries", elementType = classOf[ModelHttpHeaderEntry]) headerEntries: IndexedSeq[ModelHttpHeaderEntry],
                                  @ModelProperty(name = "UseHttpAuthentication") useAuthentication: Boolean,
                                  @ModelProperty(name = "HttpAuthenticationUserName") httpAuthenticationUserName: String,
                                  @ModelProperty(name = "HttpAuthenticationPassword") authenticationPassword: String,
                                  container: LazyContainer) extends ModelElement

object ModelHttpConfiguration {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHttpConfiguration = new ModelHttpConfiguration(id,
    data[ModelStringTemplate]("CustomLocationTemplate"), data[String]("ClientCertificate"), data[ModelHttpMethod]("HttpMethod"), data[IndexedSeq[ModelHttpHeaderEntry]]("HeaderEntries"), data[Boolean]("UseHttpAuthentication"), data[String]("HttpAuthenticationUserName"), data[String]("HttpAuthenticationPassword"), container)
}
