/*
 * Base for breakpoint descriptions, keyed by their object's UUID.
 */
package com.dravivo.modules.debugger

import java.util.UUID

abstract class BreakpointInfo(val objectId: UUID)
