/*
 * Declares a workflow activity: its caption, its type, and an optional user task or sub-workflow.
 */
package com.dravivo.workflows;

import java.util.Optional;

public interface WorkflowActivity {
    String getCaption();

    WorkflowActivityType getType();

    Optional<? extends UserTask> getUserTask();

    Optional<? extends Workflow> getSubWorkflow();

    boolean notifyActivity();
}
