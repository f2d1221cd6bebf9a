/*
 * A data-free singleton Event, compared by identity, like the other case-object events.
 */
package com.dravivo.modules.debugger.internal

case object StopDebuggingEvent extends Event
