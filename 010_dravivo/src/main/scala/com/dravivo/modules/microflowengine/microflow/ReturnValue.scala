/*
 * Models what a microflow hands back: either a Result wrapping a value or a CustomReturnType
 * extension.
 */
package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.value.DravivoValue

sealed trait ReturnValue

trait CustomReturnType extends ReturnValue

case class Result(value: DravivoValue) extends ReturnValue

object Result {
  val empty = Result(DravivoValue.empty)

  /**
   * A None value maps to the shared empty Result.
   */
  def apply(value: Option[DravivoValue]): Result = value.fold(empty)(Result.apply)
}
