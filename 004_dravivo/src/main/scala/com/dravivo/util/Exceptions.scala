/*
 * Turns throwables and core action stacks into readable trace text. exceptionStack flattens the
 * cause chain outermost first, and buildException formats that chain. findException searches the
 * same chain for a given type. buildActionStacktrace prints actions newest first via
 * getActionDescription.
 */
package com.dravivo.util

import System.{lineSeparator => newLine}
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.systemwideinterfaces.core.ICoreAction

import java.util.Stack

import scala.annotation.tailrec

/** Exception handling utilities for scala
  */
object Exceptions {

  def buildException(trace: java.lang.StringBuilder, throwable: Throwable): Unit = {
    val stack = exceptionStack(throwable)
    for (e <- stack) {
      // Every entry after the first, the outermost throwable, is introduced by a "Caused by"
      // header.
      if (!stack.headOption.contains(e)) trace.append("\nCaused by:\n")
      trace.append(e.getMessage).append("\n")
      for (stackTrace <- e.getStackTrace) {
        trace.append("\tat ").append(stackTrace).append("\n")
      }
    }
  }

  @tailrec
  def findException[A <: Throwable](throwable: Throwable, clazz: Class[A]): A = {
    // The throwable itself is checked before its causes. If none match, null is returned rather
    // than an exception.
    if (clazz.isInstance(throwable)) return throwable.asInstanceOf[A]
    Option(throwable.getCause) match {
      case Some(t) => this.findException(t, clazz)
      case None    => null.asInstanceOf[A]
    }
  }

  @tailrec
  def exceptionStack(
      throwable: Throwable,
      result: Seq[Throwable] = Vector.empty
  ): Seq[Throwable] = {
    Option(throwable.getCause) match {
      // The accumulator grows outermost first, so for A caused by B the result is Seq(A, B).
      case Some(t) => exceptionStack(t, result :+ throwable)
      case None    => result :+ throwable
    }
  }

  def buildActionStacktrace(actionStack: Stack[ICoreAction[_]]): String = {
    val trace: StringBuilder = new StringBuilder
    // The top of the stack has the highest index, so the loop prints the most recent action first.
    for (i <- actionStack.size() - 1 to 0 by -1) {
      trace.append("\tat ")
      trace.append(getActionDescription(actionStack.get(i)))
      trace.append(newLine)
    }
    trace.toString
  }

  private def getActionDescription(action: ICoreAction[_]): String = {
    action match {
      case m: MicroflowImpl => {
        val metaInfo = action.getMetaInfo
        val name     = metaInfo.getString("name")

        Option(metaInfo optJSONObject "current_activity") match {
          case Some(currentActivity) => {
            val activityType = currentActivity.getString("type")
            // Iteration info appears only when both values are Integers. For example, 2 and 5 give
            // " [2 of 5]", producing "name [2 of 5] (type : 'caption')".
            val iterationInfo = ((metaInfo opt MicroflowImpl.ITERATION), (metaInfo opt MicroflowImpl.ITERATIONS)) match {
              case (iteration: Integer, iterationCount: Integer) => s" [$iteration of $iterationCount]"
              case _ => ""
            }
            val caption = currentActivity.optString("caption", "")

            s"$name$iterationInfo ($activityType : '$caption')"
          }
          case None => name
        }
      }
      case other if (null != other) => other.getMetaInfo.toString
      case _ => ""
    }
  }
}
