/*
 * Builds an image-viewer widget description from stored model data. The companion apply reads six
 * named values from a ModelData and pairs them with an id and a LazyContainer. The case class
 * holds them as an entity widget, and its entityPath field meets what ModelEntityWidget requires.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelDynamicImageViewer {
  /**
   * Reads each value by its stored key as the type the field expects, in constructor order. The
   * key "DefaultImageName" fills defaultImage, so stored keys and field names need not match.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDynamicImageViewer = ModelDynamicImageViewer(
    id,
    data[String]("DefaultImageName"),
    data[Boolean]("UseThumbnail"),
    data[Int]("Width"),
    data[Int]("Height"),
    data[String]("EntityPath"),
    data[String]("Name"),
    container
  )
}

case class ModelDynamicImageViewer(
                                        id: UUID,

                                        @ModelProperty(name = "DefaultImageName")
                                        defaultImage: String,

                                        @ModelProperty(name = "UseThumbnail")
                                        useThumbnail: Boolean,

                                        @ModelProperty(name = "Width")
                                        width: Int,

                                        @ModelProperty(name = "Height")
                                        height: Int,

                                        @ModelProperty(name = "EntityPath")
                                        entityPath: String,

                                        @ModelProperty(name = "Name")
                                        name: String,

                                        container: LazyContainer
                                      ) extends ModelEntityWidget
