package com.dravivo.basis.connectionbus.requests

/**
 * An aggregate over one attribute, computed into the aggregate row of a retrieval.
 */
sealed trait AggregateFunction

object AggregateFunction {
  case object Average extends AggregateFunction
  case object Count extends AggregateFunction
  case object Maximum extends AggregateFunction
  case object Minimum extends AggregateFunction
  case object Sum extends AggregateFunction
}
