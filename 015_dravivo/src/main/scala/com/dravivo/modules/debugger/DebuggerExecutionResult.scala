/*
 * Pairs a debugger execution's success flag with its return value.
 */
package com.dravivo.modules.debugger

import com.dravivo.modules.microflowengine.microflow.ReturnValue

case class DebuggerExecutionResult(
  success: Boolean,
  result: ReturnValue
)
