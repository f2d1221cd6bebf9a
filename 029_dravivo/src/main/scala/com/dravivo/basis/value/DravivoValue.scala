package com.dravivo.basis.value

import java.util

import com.dravivo.basis.value.IdentifierListValue.IdentifierList
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

/** A value of the runtime's languages: `get` gives the raw value, of type `Type`. */
trait DravivoValue extends Any {
  type Type <: AnyRef
  def get(): Type
  def stringValue(): String
  def toOption: Option[NonEmptyValue]
  def isEmpty: Boolean = toOption.isEmpty
  def nonEmpty: Boolean = !isEmpty
}

object DravivoValue {

  /** Companion of a value class: `of` wraps a raw value. */
  abstract class Companion[T <: DravivoValue](create: T#Type => T) {
    def of(value: T#Type): T = create(value)
  }

  val empty: DravivoValue = EmptyValue

  def apply(value: Any): DravivoValue =
    // Null maps to the shared empty value instead of failing the match below.
    if (value == null) {
      empty
    } else {
      value match {
        // Primitives are tried first, so strings, numbers, dates, enums and streams never reach
        // the object or list cases.
        case PrimitiveValue(v) => v
        case v: IDravivoObject => ObjectValue.of(v)
        case v: IDravivoIdentifier => IdentifierValue.of(v)
        case v: IdentifierList => IdentifierListValue.of(v)
        case list: util.List[_] =>
          // An empty list has no element to inspect, so it always becomes a ListValue, even if it
          // was meant to hold identifiers.
          if (list.isEmpty) {
            ListValue.of(list.asInstanceOf[util.List[IDravivoObject]])
          } else {
            // Only the first element decides the list kind; later elements are not checked.
            list.get(0) match {
              // A null first element is treated as an object list.
              case _: IDravivoObject | null =>
                ListValue.of(list.asInstanceOf[util.List[IDravivoObject]])
              case _: IDravivoIdentifier =>
                RefSetValue.of(list.asInstanceOf[util.List[IDravivoIdentifier]])
              case other =>
                throw new DravivoRuntimeException("Unsupported list value: " + value + " (" + other.getClass + ")")
            }
          }
        case other =>
          throw new DravivoRuntimeException("Unsupported value: " + value + " (" + other.getClass + ")")
      }
    }

  /** Converts a map containing raw values that would be found inside a `IDravivoObject`
    * into a map containing `DravivoValue` values.
    */
  def asScalaMap(map: util.Map[String, AnyRef]): Map[String, DravivoValue] =
    // The view's mapValues is lazy; toMap forces it, so apply runs once per entry here.
    map.asScala.view.mapValues(apply).toMap

  /** Converts a map containing `DravivoValue` values
    * into a map containing raw values that would be found inside a `IDravivoObject`.
    */
  def asJavaMap(map: Map[String, DravivoValue]): util.Map[String, AnyRef] = {
    val javaMap = new util.HashMap[String, AnyRef]();
    map.foreach {
      case (name, value) => javaMap.put(name, value.get)
    }
    javaMap
  }

  // Extractors

  def toObject(value: DravivoValue): Option[IDravivoObject] =
    // Lists and reference sets yield their first element; empty collections and null entries give
    // None.
    value match {
      case ObjectValue(v) =>
        Some(v)
      case IdentifierValue(v) =>
        Option(v.getObject)
      case ListValue(v) if !v.isEmpty =>
        Option(v.get(0))
      case RefSetValue(v) if !v.isEmpty =>
        // The first identifier is resolved through getObject, and a null result gives None.
        Option(v.get(0)).flatMap(id => Option(id.getObject))
      case _ =>
        None
    }

  def toIdentifier(value: DravivoValue): Option[IDravivoIdentifier] =
    value match {
      case ObjectValue(v) =>
        Some(v.getId)
      case IdentifierValue(v) =>
        Option(v)
      case ListValue(v) if !v.isEmpty =>
        Option(v.get(0)).map(_.getId)
      case RefSetValue(v) if !v.isEmpty =>
        Option(v.get(0))
      case _ =>
        None
    }

}
