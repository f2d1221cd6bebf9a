package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
  * Changes attributes or associations of object queried by ChangeVariableName. Executes an
  * expression for each attribute or association that must be changed.
  */
class ChangeAction(override val component: LocalComponent,
                   commitType: ModelCommitEnum,
                   changeVariableName: Option[String],
                   changeActionItems: List[ChangeActionItem],
                   refreshInClient: java.lang.Boolean)
  extends MicroflowAction with ChangeItemsExecutor {

  override def name: String = "Change"

  override def inputVariableNames: Set[String] = {
    // The changed object and every variable read by an item expression are inputs; the set drops
    // duplicates.
    changeVariableName.toSet ++ expressionsVariableNames
  }

  override def inputConstants: Map[String, Object] = {
    Map("commitType" -> commitType,
      "refreshInClient" -> refreshInClient,
      "changes" -> changeActionItems)
  }

  private def expressionsVariableNames: Seq[String] = {
    changeActionItems.flatMap(_.expression.referencedVariables)
  }

  /**
    * Changes attributes or associations of object queried by ChangeVariableName. Executes an
    * expression for each attribute or association that must be changed.
    */
  override def execute(microflow: Microflow): Result = {
    // Yields None when no name is configured, the scope lacks the variable, or its value is not an
    // object.
    val variable: Option[IDravivoObject] = for {
      name <- changeVariableName
      v <- microflow.getScope.getVariable(name)
      o <- DravivoValue.toObject(v)
    } yield o

    variable match {
      // Only a DravivoObject is accepted; any other IDravivoObject falls through to the exception.
      case Some(mxObject: DravivoObject) =>
        executeChanges(microflow, mxObject, changeActionItems, commitType, refreshInClient)
        Result.empty
      case _ =>
        // The message interpolates the Option itself, so it reads Some(name) or None.
        throw new IllegalArgumentException(s"Change object '$changeVariableName' should not be null")
    }
  }
}
