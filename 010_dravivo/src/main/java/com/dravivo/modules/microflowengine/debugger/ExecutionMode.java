/*
 * Enumerates two execution modes, RUN and STEP, with no further state or behaviour.
 */
package com.dravivo.modules.microflowengine.debugger;

public enum ExecutionMode {
    RUN,
    STEP
}
