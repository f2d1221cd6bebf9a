/*
 * Enumerates the kinds of workflow activity, each mapped to a fixed PascalCase string returned by
 * getValue.
 */
package com.dravivo.workflows;

public enum WorkflowActivityType {
    START("Start"),
    END("End"),
    DECISION("Decision"),
    PARALLEL_SPLIT("ParallelSplit"),
    END_OF_PARALLEL_SPLIT_BRANCH("EndOfParallelSplitBranch"),
    MERGE_OF_PARALLEL_SPLIT("MergeOfParallelSplit"),
    USER_TASK("UserTask"),
    MULTI_INPUT_USER_TASK("MultiInputUserTask"),
    CALL_MICROFLOW("CallMicroflow"),
    CALL_WORKFLOW("CallWorkflow"),
    JUMP("Jump"),
    WAIT_FOR_NOTIFICATION("WaitForNotification");

    /**
     * Final, so assigned once per constant by the constructor.
     */
    private final String value;

    private WorkflowActivityType(String val) {
        this.value = val;
    }

    /**
     * Returns the string given at declaration, so PARALLEL_SPLIT yields "ParallelSplit".
     */
    public String getValue() {
        return this.value;
    }
}
