/*
 * An empty interface that declares no methods or constants.
 */
package com.dravivo.workflows;

public interface Workflow {
}
