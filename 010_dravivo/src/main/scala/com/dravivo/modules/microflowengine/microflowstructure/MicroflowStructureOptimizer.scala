/*
 * Rewrites a microflow structure in place. optimizeStructure hands each object to
 * optimizeMicroflowObject, which recurses into the structure named by a loop action, swaps an
 * aggregate fed by an XPath retrieve without limit or offset for a database aggregate, and
 * reorders the outgoing flows of inheritance splits and gateways. Only a merged retrieve comes
 * back for removal. These objects are gathered during the scan and removed from the list
 * afterwards, so the list is not changed while it is being walked. findAggregateToOptimize comes
 * from the base class.
 */
package com.dravivo.modules.microflowengine.microflowstructure

import java.util

import scala.collection.mutable.Buffer
import scala.jdk.CollectionConverters._
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.{CoreException, CoreRuntimeException}
import com.dravivo.logging.ILogNode
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.microflowengine.actions.list.{AggregateAction, AggregateUsingDatabaseAction}
import com.dravivo.modules.microflowengine.actions.loops.LoopAction
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction
import com.dravivo.modules.microflowengine.actions.other.{GatewayAction, InheritanceSplitAction}
import com.dravivo.modules.microflowengine.microflow.impl.{Flow, MicroflowObject}
import com.dravivo.systemwideinterfaces.core.IDataType

final class MicroflowStructureOptimizer(component: LocalComponent) extends
	MicroflowStructureOptimizerBase(component: LocalComponent) {

	private val logger: ILogNode = component.core.getLogger("MicroflowStructureOptimizer")

	/**
	 * Mutates the given structure and returns that same instance.
	 */
	def optimizeStructure(microflowStructure: MicroflowStructure): MicroflowStructure = {
		val mfObjects = microflowStructure.microflowObjects
		val objectsToRemove: Buffer[MicroflowObject] =
			mfObjects.asScala
				.flatMap(optimizeMicroflowObject)
		// Flow reordering removes nothing, so it alone never triggers this trace.
		if (objectsToRemove.nonEmpty) {
			logger.trace(s"Microflow structure '${microflowStructure.name}' is optimized")
		}
		objectsToRemove
			.map(mfObjects.remove)
		microflowStructure
	}

	// Equal values compare as equal, the empty marker sorts last, otherwise defaultValue decides
	private def compareObjects(obj1: String, obj2: String, empty: String)(defaultValue: => Int): Int =
		(obj1, obj2) match {
			// Checking equality first makes two empty markers compare as 0 rather than 1.
			case (first, second) if first == second => 0
			case (`empty`, _) => 1
			case (_, `empty`) => -1
			case _ => defaultValue
		}

	/**
	 * Returns Some only when a retrieve was merged into an aggregate, and None in every other
	 * case, including after a reorder.
	 */
	private def optimizeMicroflowObject(mfObject: MicroflowObject): Option[MicroflowObject] = {

		val microflowEngine: MicroflowEngineModule = component.microflowEngine

		def superNames(objType: String): util.List[String] = {
			component.schemeManager.getSuperNames(objType)
		}

		// A null action becomes None and falls through to the last case.
		Option(mfObject.getMicroflowAction) match {
			case Some(loopAction: LoopAction) =>
				val loopMicroflowStructure: MicroflowStructure = microflowEngine
					.getMicroflowStructure(loopAction.inputConstants("microflowStructure").asInstanceOf[String])
				optimizeStructure(loopMicroflowStructure)
				None

			// The database aggregate built below carries only entity, XPath, function, attribute
			// and output name, so a retrieve with a limit or offset expression is left alone.
			case Some(action: RetrieveByXPathAction) if !{
				action.inputConstants.exists {
					case (k, v) if (k == "limitExpression" || k == "offsetExpression") && v != null => true
					case _ => false
				}
			} =>
				findAggregateToOptimize(action.outputVariableName, mfObject, null, new util.ArrayList[Flow]()) match {
					// A Some wrapping null is treated the same as no match.
					case Some(aggregateToOptimize) if aggregateToOptimize != null =>
						val optimizedAggregateAction = createOptimizedAggregateAction(aggregateToOptimize, action)
						// The aggregate object keeps its position and flows and only gets the new
						// action, while the retrieve is unlinked and returned for removal.
						aggregateToOptimize.setMicroflowAction(optimizedAggregateAction)
						val microflowObjectToRemove = removeObsoleteRetrieveMicroflowObject(mfObject)
						Some(microflowObjectToRemove)
					case _ =>
						None
				}

			case Some(inheritanceSplitAction: InheritanceSplitAction) =>
				mfObject.getOutgoingFlows
					.sort((flow1: Flow, flow2: Flow) => {
						try {
							val objType1 = flow1.flowValue.orNull
							val objType2 = flow2.flowValue.orNull
							compareObjects(objType1, objType2, MicroflowStructureOptimizer.EMPTY) {
								val hierarchyDepth1 = superNames(objType1).size
								val hierarchyDepth2 = superNames(objType2).size
								// Reversed so deeper types sort first: depths 3 and 1 give
								// 1.compareTo(3) = -1, putting the subtype's flow before its
								// supertype's.
								hierarchyDepth2.compareTo(hierarchyDepth1)
							}
						}
						catch {
							// Rethrown wrapped, so a scheme lookup failure leaves the sort
							// unchecked.
							case coreException: CoreException =>
								throw new CoreRuntimeException(coreException)
						}
					})
				None

			case Some(gatewayAction: GatewayAction) =>
				// Case values sort by string order, with the default case after them; error-handler
				// flows sort after all case flows.
				mfObject.getOutgoingFlows.sort((flow1: Flow, flow2: Flow) => {
					val caseValue1 = flow1.flowValue.orNull
					val caseValue2 = flow2.flowValue.orNull
					if (!flow1.isErrorHandler && !flow2.isErrorHandler) {
						compareObjects(caseValue1, caseValue2, MicroflowStructureOptimizer.DEFAULT_CASE) {
							caseValue1.compareTo(caseValue2)
						}
					}
					else java.lang.Boolean.compare(flow1.isErrorHandler, flow2.isErrorHandler)
				})
				None

			case _ => None
		}
	}

	private def createOptimizedAggregateAction(aggregateToOptimize: MicroflowObject,
																						 retrieveAction: RetrieveByXPathAction): AggregateUsingDatabaseAction = {
		// The aggregate object's action is assumed to be an AggregateAction; anything else fails
		// this cast.
		val oldAggregateAction = aggregateToOptimize.getMicroflowAction.asInstanceOf[AggregateAction]
		val returnType: IDataType = retrieveAction.inputConstants("returnType").asInstanceOf[IDataType]
		val xpathConstraint: String = String.valueOf(retrieveAction.inputConstants("xpathConstraint"))
		val aggregateFunction = oldAggregateAction
			.inputConstants("aggregateFunction")
			.asInstanceOf[com.dravivo.model.microflows.ModelAggregateFunctionEnum]
		val attributeName = String.valueOf(oldAggregateAction.inputConstants("attributeName"))
		val aggregateOutputVariableName = oldAggregateAction.outputVariableName
		val optimizedAggregateAction = new AggregateUsingDatabaseAction(
			component,
			returnType.getObjectType,
			xpathConstraint,
			aggregateFunction,
			attributeName,
			aggregateOutputVariableName)
		// The new action reuses the old aggregate's error handling type.
		optimizedAggregateAction.initialize(oldAggregateAction.errorHandlingType)
		optimizedAggregateAction
	}

	private def removeObsoleteRetrieveMicroflowObject(retrieveSinkMfObject: MicroflowObject): MicroflowObject = {
		//Route the incoming flows of the retrieve object to the destination of its outgoing flow
		val rsIncomingFlows = retrieveSinkMfObject.getIncomingFlows
		// Only the first outgoing flow is used, so the retrieve needs at least one.
		val rsOutgoingFlow = retrieveSinkMfObject.getOutgoingFlows.get(0)
		val rsOutgoingFlowDestination = rsOutgoingFlow.destination.orNull
		rsIncomingFlows.forEach(_.setDestination(rsOutgoingFlowDestination))
		// The retrieve's incoming flows take the connecting flow's place among the destination's
		// incoming flows, in a new list that the detached retrieve does not share.
		val destinationIncomingFlows = new util.ArrayList[Flow](rsOutgoingFlowDestination.getIncomingFlows)
		destinationIncomingFlows.remove(rsOutgoingFlow)
		destinationIncomingFlows.addAll(rsIncomingFlows)
		rsOutgoingFlowDestination.setIncomingFlows(destinationIncomingFlows)

		//Detach the retrieve object and its outgoing flow
		rsOutgoingFlow.setOrigin(null)
		rsOutgoingFlow.setDestination(null)
		retrieveSinkMfObject.setIncomingFlows(null)
		retrieveSinkMfObject.setOutgoingFlows(null)
		retrieveSinkMfObject
	}
}

object MicroflowStructureOptimizer {
	val EMPTY = "(empty)"
	val DEFAULT_CASE = "(default)"
}
