package com.dravivo.modelstorage

import java.util.UUID

import scala.reflect.ClassTag

trait ModelElement {
  def id: UUID
  def container: LazyContainer
  def getContainer: ModelElement = container().orNull
  def as[T <: ModelElement: ClassTag]: Option[T] = Some(this).collect { case t: T => t }
}

/**
 * The parent of an element, asked for after loading: the loader builds a parent after its children.
 */
trait LazyContainer {
  def apply(): Option[ModelElement]
}

/**
 * The property values of one element by ModelProperty name, already converted by the loader.
 */
final class ModelData(values: Map[String, Any]) {
  def apply[T](key: String): T = values(key).asInstanceOf[T]
}

case class ClassInfo(clazz: Class[_ <: ModelElement], factory: (UUID, LazyContainer, ModelData) => ModelElement)
