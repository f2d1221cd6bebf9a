/*
 * Flow kinds a FlowDebugger reports; DebuggerImpl looks debuggers up by them.
 */
package com.dravivo.modules.debugger

object FlowType extends Enumeration {
  val Microflow, Nanoflow = Value
}
