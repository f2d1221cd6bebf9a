/*
 * Creates a new instance of the given entity through the core, applies the inherited change items
 * to it with the configured commit type and client-refresh flag, and returns it as the action's
 * result.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.basis.value.ObjectValue
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

class CreateChangeAction(component: LocalComponent,
						 entity: IMetaObject,
						 commitType: ModelCommitEnum,
						 override val outputVariableName: Option[String],
						 changeActionItems: List[ChangeActionItem],
						 refreshInClient: Boolean)
	extends ChangeAction(component, commitType, outputVariableName, changeActionItems, refreshInClient) {

	override def name: String =
		"CreateAndChange"

	override def execute(microflow: Microflow): Result = {
		implicit val context = microflow.getContext

		// A null or non-DravivoObject result from instantiate gives an empty Result, and no changes
		// are applied then.
		val result = Option(component.core.instantiate(context, entity.getName)).collect {
			case mxObject: DravivoObject =>
				// The changes run on the fresh object before it is wrapped, using the same
				// commitType and refreshInClient values also passed to the superclass.
				executeChanges(microflow, mxObject, changeActionItems, commitType, refreshInClient)
				ObjectValue.of(mxObject)
		}

		Result(result)
	}
}
