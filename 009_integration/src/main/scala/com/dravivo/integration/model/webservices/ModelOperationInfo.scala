/*
 * Describes one SOAP web-service operation as a stored model element and builds it from model
 * data. The companion's apply looks up each property in the ModelData by a string key and passes
 * the results, in constructor order, to the case class, along with the id and the LazyContainer it
 * was given. The case class tags each stored field with the same key in a @ModelProperty
 * annotation.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

/**
 * Arguments are positional, so a new field needs its key added at the same place here as in the
 * constructor. Each key must match that field's annotation name. Each data(...) result must fit
 * the parameter type at its position.
 */
object ModelOperationInfo {
  // Reads each property from the stored model data by its model property name
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelOperationInfo = new ModelOperationInfo(id,
    data("Name"),
    data("SoapAction"),
    data("RequestHeaderRpcElement"),
    data("RequestBodyRpcElement"),
    data("ResponseBodyRpcElement"),
    data("RequestHeaderElementName"),
    data("RequestHeaderEncoded"),
    data("RequestHeaderPartEncoding"),
    data("RequestBodyEncoded"),
    data("RequestBodyElementName"),
    data("RequestBodyPartEncodings"),
    data("ResponseBodyElementName"),
    data("PrimitiveReturnPath"),
    data("PrimitiveReturnType"),
    container)
}

/**
 * id and container carry no annotation, so they are not looked up by key. The elementType on
 * requestBodyPartEncodings supplies the element class, which the erased IndexedSeq type does not
 * carry at runtime.
 */
case class ModelOperationInfo(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "SoapAction") soapAction: String,
                              @ModelProperty(name = "RequestHeaderRpcElement") requestHeaderRpcElement: ModelRpcOperationElement,
                              @ModelProperty(name = "RequestBodyRpcElement") requestBodyRpcElement: ModelRpcOperationElement,
                              @ModelProperty(name = "ResponseBodyRpcElement") responseBodyRpcElement: ModelRpcOperationElement,
                              @ModelProperty(name = "RequestHeaderElementName") requestHeaderElementName: String,
                              @ModelProperty(name = "RequestHeaderEncoded") requestHeaderEncoded: Boolean,
                              @ModelProperty(name = "RequestHeaderPartEncoding") requestHeaderPartEncoding: ModelPartEncoding,
                              @ModelProperty(name = "RequestBodyEncoded") requestBodyEncoded: Boolean,
                              @ModelProperty(name = "RequestBodyElementName") requestBodyElementName: String,
                              @ModelProperty(name = "RequestBodyPartEncodings", elementType = classOf[ModelPartEncoding]) requestBodyPartEncodings: IndexedSeq[ModelPartEncoding],
                              @ModelProperty(name = "ResponseBodyElementName") responseBodyElementName: String,
                              @ModelProperty(name = "PrimitiveReturnPath") primitiveReturnPath: String,
                              @ModelProperty(name = "PrimitiveReturnType") primitiveReturnType: String,
                              container: LazyContainer)
  extends ModelElement
