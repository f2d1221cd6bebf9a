package com.dravivo.modules.queue

import com.dravivo.systemwideinterfaces.core._

/**
  * A task arguments whose value is taken from the input context
  */
case object ContextArgument extends TaskArgument {
  /**
   * Always None, so any model type is accepted for a value taken from the input context.
   */
  override def validate(description: String, modelType: IDataType): Option[String] = None // no validation
}
