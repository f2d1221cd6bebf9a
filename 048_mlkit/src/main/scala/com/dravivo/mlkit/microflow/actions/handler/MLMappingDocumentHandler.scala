/*
 * Declares conversions between an object value and an attribute-keyed value map, plus a handle
 * method that returns a new object value or a Throwable on the Left.
 */
package com.dravivo.mlkit.microflow.actions.handler

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.systemwideinterfaces.core.IContext

trait MLMappingDocumentHandler {
  def handle(value: ObjectValue)(implicit context: IContext): Either[Throwable, ObjectValue]

  def toInferenceMap(value: ObjectValue)(implicit context: IContext): Either[Throwable, Map[AttributeName, DravivoValue]]

  def toObjectValue(value: Map[AttributeName, DravivoValue])(implicit context: IContext): Either[Throwable, ObjectValue]
}
