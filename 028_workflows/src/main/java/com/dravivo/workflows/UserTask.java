/*
 * Declares the contract for a workflow user task: its linked object, page opening, completion with
 * an outcome string, and owning workflow.
 */
package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public interface UserTask {
    IDravivoObject getDravivoObject();

    void openPage();

    void openPage(boolean finishWorkflowWithThisTask, boolean showPageInModalViewer);

    void complete(String outcome);

    Workflow getWorkflow();

    UserTaskCompletionType getCompletionType();
}
