/*
 * A singleton Event with no data, so every use shares one instance.
 */
package com.dravivo.modules.debugger.internal

case object SessionTakeoverEvent extends Event
