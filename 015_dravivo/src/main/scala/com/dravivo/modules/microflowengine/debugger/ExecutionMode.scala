/*
 * Two modes, Run and Step; the sealed trait lets the compiler check that pattern matches cover
 * both.
 */
package com.dravivo.modules.microflowengine.debugger

sealed trait ExecutionMode

object ExecutionMode {
  case object Run extends ExecutionMode

  case object Step extends ExecutionMode
}
