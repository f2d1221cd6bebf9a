/*
 * Describes a data set document with its source, parameters, columns and access rules, and builds
 * it from stored model data by property key.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSet(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "Source") source: ModelDataSetSource,
    @ModelProperty(name = "Parameters", elementType = classOf[ModelDataSetParameter]) parameters: IndexedSeq[ModelDataSetParameter],
    @ModelProperty(name = "Columns", elementType = classOf[ModelDataSetColumn]) columns: IndexedSeq[ModelDataSetColumn],
    @ModelProperty(name = "DataSetAccess") dataSetAccess: ModelDataSetAccess,
    container: LazyContainer)
  extends ModelDocument

object ModelDataSet {
  /**
   * Source and DataSetAccess are read as single elements. The source is read through the abstract
   * ModelDataSetSource, so any subtype fits, such as the OQL or Java source. Parameters and
   * Columns come back as whole sequences.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSet = ModelDataSet(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[ModelDataSetSource]("Source"),
    data[IndexedSeq[ModelDataSetParameter]]("Parameters"),
    data[IndexedSeq[ModelDataSetColumn]]("Columns"),
    data[ModelDataSetAccess]("DataSetAccess"),
    container)
}
