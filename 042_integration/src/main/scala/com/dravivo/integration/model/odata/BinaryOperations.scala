/*
 * Defines the closed set of two-operand operation tags as stateless singleton case objects under
 * one sealed trait, so a match on BinaryOperation can be checked for exhaustiveness.
 */
package com.dravivo.integration.model.odata

object BinaryOperations {
  /**
   * Sealed, so every subtype must be declared in this file; adding an object here makes incomplete
   * matches elsewhere warn.
   */
  sealed trait BinaryOperation extends Operation
  
  case object Or extends BinaryOperation
  case object And extends BinaryOperation
  
  case object Plus extends BinaryOperation
  case object Minus extends BinaryOperation
  case object Multiply extends BinaryOperation
  case object Division extends BinaryOperation
  case object Mod extends BinaryOperation
  
  case object Greater extends BinaryOperation
  case object GreaterOrEqual extends BinaryOperation
  case object Less extends BinaryOperation
  case object LessOrEqual extends BinaryOperation
  case object Equal extends BinaryOperation
  case object NotEqual extends BinaryOperation
  
  case object Substring extends BinaryOperation
  case object StartsWith extends BinaryOperation
  case object EndsWith extends BinaryOperation

}
