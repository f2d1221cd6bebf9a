/*
 * A fluent call builder: the retry settings return a builder so calls chain. The chain ends with
 * execute, which returns R in the given context, or with executeInBackground, which takes a queue
 * name and optionally a start date.
 */
package com.dravivo.core.actionmanagement

import java.time.Duration
import java.util.Date

import com.dravivo.systemwideinterfaces.core.IContext

trait ActionCallBuilder {
  def withRetry(numberOfAttempts: Int, interval: Duration): ActionCallBuilder

  def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration): ActionCallBuilder

  def withExponentialRetry(numberOfAttempts: Int, initialInterval: Duration, maximumInterval: Duration): ActionCallBuilder

  def execute[R](context: IContext): R

  def executeInBackground(context: IContext, queueName: String): Unit

  def executeInBackground(context: IContext, queueName: String, startAt: Date): Unit
}
