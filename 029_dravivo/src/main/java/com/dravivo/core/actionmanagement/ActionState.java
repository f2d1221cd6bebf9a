/*
 * States an action reports: running, completed, or ended with an error.
 */
package com.dravivo.core.actionmanagement;

public enum ActionState { RUNNING, COMPLETED, ERROR }
