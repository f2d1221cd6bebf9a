/*
 * Builds an image-viewer widget from stored model data, taking the image id, size and name out of
 * a ModelData by key.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelStaticImageViewer {
	/**
	 * The keys read here are the same names the case class fields carry in their ModelProperty
	 * annotations, and the values go in field order.
	 */
	def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelStaticImageViewer(
		id,
		data[String]("ImageId"),
		data[Int]("Width"),
		data[Int]("Height"),
		data[String]("Name"),
		container
	)
}

case class ModelStaticImageViewer(id: UUID, @ModelProperty(name = "ImageId") image: String,
	@ModelProperty(name = "Width") width: Int, @ModelProperty(name = "Height") height: Int,
	@ModelProperty(name = "Name") name: String, container: LazyContainer) extends ModelWidget
