package com.dravivo.integration.model.microflow

import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelMicroflowAction

import scala.reflect.ClassTag

/** Creates the runtime action for model actions of type T; other model actions give None. */
abstract class TypedActionFactory[T <: ModelMicroflowAction: ClassTag] {
  protected def doCreate(model: T): MicroflowAction

  def create(model: ModelMicroflowAction): Option[MicroflowAction] = model match {
    case typed: T => Some(doCreate(typed))
    case _ => None
  }
}
