/*
 * Rebuilds a service description of the model from ModelData: name, port name, location, SOAP
 * version, the list of ModelOperationInfo operations and an addressing flag. The companion apply
 * reads each value under the key that the annotation on the matching case class field declares.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage._

import scala.collection.immutable.IndexedSeq

object ModelServiceInfo {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelServiceInfo =
    new ModelServiceInfo(
      id,
      data[String]("Name"),
      data[String]("PortName"),
      data[String]("Location"),
      data[ModelSoapVersion]("SoapVersion"),
      data[IndexedSeq[ModelOperationInfo]]("Operations"),
      data[Boolean]("UsingAddressing"),
      container
    )
}

/**
 * Operations carries elementType because its element class is erased from IndexedSeq at runtime;
 * the other fields need none.
 */
case class ModelServiceInfo(
  id:        UUID,
  @ModelProperty(name = "Name")           name:           String,
  @ModelProperty(name = "PortName")       portName:       String,
  @ModelProperty(name = "Location")       location:       String,
  @ModelProperty(name = "SoapVersion")    soapVersion:    ModelSoapVersion,
  @ModelProperty(name = "Operations",     elementType = classOf[ModelOperationInfo])      operations:     IndexedSeq[ModelOperationInfo],
  @ModelProperty(name = "UsingAddressing") usingAddressing: Boolean,
  container: LazyContainer
  ) extends ModelElement
