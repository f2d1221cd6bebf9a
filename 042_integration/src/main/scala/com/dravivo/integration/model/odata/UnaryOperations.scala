/*
 * Defines the one-operand tags as singletons under their own sealed trait, so each arity can be
 * matched exhaustively on its own.
 */
package com.dravivo.integration.model.odata

object UnaryOperations {
  sealed trait UnaryOperation extends Operation
  
  case object Not extends UnaryOperation
  
  case object Length extends UnaryOperation
  case object Year extends UnaryOperation
  case object Month extends UnaryOperation
  case object Day extends UnaryOperation
  case object Hour extends UnaryOperation
  case object Minute extends UnaryOperation
  case object Second extends UnaryOperation

}
