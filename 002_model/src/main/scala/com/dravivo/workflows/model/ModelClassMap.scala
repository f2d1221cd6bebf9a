/*
 * Builds a fixed lookup table that turns a stored type name into the matching model class and the
 * companion apply used to create an instance of it. Each key has the form module, a dollar sign,
 * then the bare type name, and each value pairs a Model-prefixed class with that class's own
 * companion apply. For example, looking up "Workflows$Flow" gives ClassInfo(classOf[ModelFlow],
 * ModelFlow.apply), and "Settings$WorkflowsProjectSettingsPart" gives the settings part class. The
 * module prefix is one of Forms, Microflows, Settings or Workflows, and each matches one of the
 * imported model packages of the same name in lower case. A stored type with no entry here has no
 * class or factory to resolve to, so every new model type needs its own line added to the table.
 */
package com.dravivo.workflows.model

import com.dravivo.modelstorage._
import com.dravivo.workflows.model.forms._
import com.dravivo.workflows.model.microflows._
import com.dravivo.workflows.model.settings._
import com.dravivo.workflows.model.workflows._
/**
 * The table is an immutable Map that is built once, when this object is first accessed, and is
 * shared by every caller after that. Reading a missing name with classes(name) throws
 * NoSuchElementException, while classes.get(name) returns None. If the same key were listed twice,
 * the Map would silently keep only the later entry, so each key must be unique. The entries are
 * written in alphabetical order to make them easier to read. That order does not affect lookups,
 * and iterating over a Map this size does not follow the listed order.
 */
object ModelClassMap {

  // Maps each stored model type name to its class and the factory that builds it from model data
  val classes = Map(
    "Forms$CallWorkflowClientAction" -> ClassInfo(classOf[ModelCallWorkflowClientAction], ModelCallWorkflowClientAction.apply),
    "Forms$OpenUserTaskClientAction" -> ClassInfo(classOf[ModelOpenUserTaskClientAction], ModelOpenUserTaskClientAction.apply),
    "Forms$OpenWorkflowClientAction" -> ClassInfo(classOf[ModelOpenWorkflowClientAction], ModelOpenWorkflowClientAction.apply),
    "Forms$SetTaskOutcomeClientAction" -> ClassInfo(classOf[ModelSetTaskOutcomeClientAction], ModelSetTaskOutcomeClientAction.apply),
    "Microflows$AbortOperation" -> ClassInfo(classOf[ModelAbortOperation], ModelAbortOperation.apply),
    "Microflows$ApplyJumpToOptionAction" -> ClassInfo(classOf[ModelApplyJumpToOptionAction], ModelApplyJumpToOptionAction.apply),
    "Microflows$ContinueOperation" -> ClassInfo(classOf[ModelContinueOperation], ModelContinueOperation.apply),
    "Microflows$GenerateJumpToOptionsAction" -> ClassInfo(classOf[ModelGenerateJumpToOptionsAction], ModelGenerateJumpToOptionsAction.apply),
    "Microflows$GetWorkflowDataAction" -> ClassInfo(classOf[ModelGetWorkflowDataAction], ModelGetWorkflowDataAction.apply),
    "Microflows$LockWorkflowAction" -> ClassInfo(classOf[ModelLockWorkflowAction], ModelLockWorkflowAction.apply),
    "Microflows$NotifyWorkflowAction" -> ClassInfo(classOf[ModelNotifyWorkflowAction], ModelNotifyWorkflowAction.apply),
    "Microflows$OpenUserTaskAction" -> ClassInfo(classOf[ModelOpenUserTaskAction], ModelOpenUserTaskAction.apply),
    "Microflows$OpenWorkflowAction" -> ClassInfo(classOf[ModelOpenWorkflowAction], ModelOpenWorkflowAction.apply),
    "Microflows$PauseOperation" -> ClassInfo(classOf[ModelPauseOperation], ModelPauseOperation.apply),
    "Microflows$RestartOperation" -> ClassInfo(classOf[ModelRestartOperation], ModelRestartOperation.apply),
    "Microflows$RetryOperation" -> ClassInfo(classOf[ModelRetryOperation], ModelRetryOperation.apply),
    "Microflows$SetTaskOutcomeAction" -> ClassInfo(classOf[ModelSetTaskOutcomeAction], ModelSetTaskOutcomeAction.apply),
    "Microflows$UnlockWorkflowAction" -> ClassInfo(classOf[ModelUnlockWorkflowAction], ModelUnlockWorkflowAction.apply),
    "Microflows$UnpauseOperation" -> ClassInfo(classOf[ModelUnpauseOperation], ModelUnpauseOperation.apply),
    "Microflows$WorkflowCallAction" -> ClassInfo(classOf[ModelWorkflowCallAction], ModelWorkflowCallAction.apply),
    "Microflows$WorkflowOperationAction" -> ClassInfo(classOf[ModelWorkflowOperationAction], ModelWorkflowOperationAction.apply),
    "Settings$WorkflowsProjectSettingsPart" -> ClassInfo(classOf[ModelWorkflowsProjectSettingsPart], ModelWorkflowsProjectSettingsPart.apply),
    "Workflows$AbsoluteAmountUserInput" -> ClassInfo(classOf[ModelAbsoluteAmountUserInput], ModelAbsoluteAmountUserInput.apply),
    "Workflows$AllUserInput" -> ClassInfo(classOf[ModelAllUserInput], ModelAllUserInput.apply),
    "Workflows$BooleanConditionOutcome" -> ClassInfo(classOf[ModelBooleanConditionOutcome], ModelBooleanConditionOutcome.apply),
    "Workflows$CallMicroflowTask" -> ClassInfo(classOf[ModelCallMicroflowTask], ModelCallMicroflowTask.apply),
    "Workflows$CallWorkflowActivity" -> ClassInfo(classOf[ModelCallWorkflowActivity], ModelCallWorkflowActivity.apply),
    "Workflows$ConsensusCompletionCriteria" -> ClassInfo(classOf[ModelConsensusCompletionCriteria], ModelConsensusCompletionCriteria.apply),
    "Workflows$EmptyUserSource" -> ClassInfo(classOf[ModelEmptyUserSource], ModelEmptyUserSource.apply),
    "Workflows$EndWorkflowActivity" -> ClassInfo(classOf[ModelEndWorkflowActivity], ModelEndWorkflowActivity.apply),
    "Workflows$EnumerationValueConditionOutcome" -> ClassInfo(classOf[ModelEnumerationValueConditionOutcome], ModelEnumerationValueConditionOutcome.apply),
    "Workflows$ExclusiveSplitActivity" -> ClassInfo(classOf[ModelExclusiveSplitActivity], ModelExclusiveSplitActivity.apply),
    "Workflows$Flow" -> ClassInfo(classOf[ModelFlow], ModelFlow.apply),
    "Workflows$JumpToActivity" -> ClassInfo(classOf[ModelJumpToActivity], ModelJumpToActivity.apply),
    "Workflows$MajorityCompletionCriteria" -> ClassInfo(classOf[ModelMajorityCompletionCriteria], ModelMajorityCompletionCriteria.apply),
    "Workflows$MicroflowBasedEvent" -> ClassInfo(classOf[ModelMicroflowBasedEvent], ModelMicroflowBasedEvent.apply),
    "Workflows$MicroflowBasedUserSource" -> ClassInfo(classOf[ModelMicroflowBasedUserSource], ModelMicroflowBasedUserSource.apply),
    "Workflows$MicroflowCallParameterMapping" -> ClassInfo(classOf[ModelMicroflowCallParameterMapping], ModelMicroflowCallParameterMapping.apply),
    "Workflows$MicroflowEventHandler" -> ClassInfo(classOf[ModelMicroflowEventHandler], ModelMicroflowEventHandler.apply),
    "Workflows$MultiInputCompletion" -> ClassInfo(classOf[ModelMultiInputCompletion], ModelMultiInputCompletion.apply),
    "Workflows$NoEvent" -> ClassInfo(classOf[ModelNoEvent], ModelNoEvent.apply),
    "Workflows$PageParameterMapping" -> ClassInfo(classOf[ModelPageParameterMapping], ModelPageParameterMapping.apply),
    "Workflows$PageReference" -> ClassInfo(classOf[ModelPageReference], ModelPageReference.apply),
    "Workflows$ParallelSplitActivity" -> ClassInfo(classOf[ModelParallelSplitActivity], ModelParallelSplitActivity.apply),
    "Workflows$ParallelSplitOutcome" -> ClassInfo(classOf[ModelParallelSplitOutcome], ModelParallelSplitOutcome.apply),
    "Workflows$Parameter" -> ClassInfo(classOf[ModelParameter], ModelParameter.apply),
    "Workflows$PercentageAmountUserInput" -> ClassInfo(classOf[ModelPercentageAmountUserInput], ModelPercentageAmountUserInput.apply),
    "Workflows$SingleInputCompletion" -> ClassInfo(classOf[ModelSingleInputCompletion], ModelSingleInputCompletion.apply),
    "Workflows$ThresholdCompletionCriteria" -> ClassInfo(classOf[ModelThresholdCompletionCriteria], ModelThresholdCompletionCriteria.apply),
    "Workflows$UserTask" -> ClassInfo(classOf[ModelUserTask], ModelUserTask.apply),
    "Workflows$UserTaskOutcome" -> ClassInfo(classOf[ModelUserTaskOutcome], ModelUserTaskOutcome.apply),
    "Workflows$VetoCompletionCriteria" -> ClassInfo(classOf[ModelVetoCompletionCriteria], ModelVetoCompletionCriteria.apply),
    "Workflows$VoidConditionOutcome" -> ClassInfo(classOf[ModelVoidConditionOutcome], ModelVoidConditionOutcome.apply),
    "Workflows$WaitForNotificationActivity" -> ClassInfo(classOf[ModelWaitForNotificationActivity], ModelWaitForNotificationActivity.apply),
    "Workflows$Workflow" -> ClassInfo(classOf[ModelWorkflow], ModelWorkflow.apply),
    "Workflows$WorkflowCallParameterMapping" -> ClassInfo(classOf[ModelWorkflowCallParameterMapping], ModelWorkflowCallParameterMapping.apply),
    "Workflows$WorkflowDefinitionNameSelection" -> ClassInfo(classOf[ModelWorkflowDefinitionNameSelection], ModelWorkflowDefinitionNameSelection.apply),
    "Workflows$WorkflowDefinitionObjectSelection" -> ClassInfo(classOf[ModelWorkflowDefinitionObjectSelection], ModelWorkflowDefinitionObjectSelection.apply),
    "Workflows$XPathBasedUserSource" -> ClassInfo(classOf[ModelXPathBasedUserSource], ModelXPathBasedUserSource.apply)
  )

}
