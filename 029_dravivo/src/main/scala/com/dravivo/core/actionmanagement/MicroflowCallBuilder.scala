/*
 * Narrows ActionCallBuilder for microflows: the retry overrides return MicroflowCallBuilder, so a
 * chain keeps the parameter and transaction methods.
 */
package com.dravivo.core.actionmanagement

import java.time.Duration

import scala.jdk.CollectionConverters._

trait MicroflowCallBuilder extends ActionCallBuilder {
  def withParam(name: String, value: AnyRef): MicroflowCallBuilder

  /**
   * Passes each map entry to withParam and carries on with the builder it returns, so builders
   * that return new instances work too; an empty map gives back this.
   */
  def withParams(params: java.util.Map[String, AnyRef]): MicroflowCallBuilder =
    params.asScala.foldLeft(this: MicroflowCallBuilder) { case (builder, (name, value)) => builder.withParam(name, value) }

  def inTransaction(executeInTransaction: Boolean): MicroflowCallBuilder

  override def withRetry(numberOfAttempts: Int, interval: Duration): MicroflowCallBuilder

  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration): MicroflowCallBuilder

  override def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration, maximumInterval: Duration): MicroflowCallBuilder
}
