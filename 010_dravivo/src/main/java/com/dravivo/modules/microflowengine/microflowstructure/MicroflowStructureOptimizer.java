/*
 * Rewrites a microflow structure in place, one object at a time, recursing into the structures
 * named by nested looped actions. A retrieve by XPath whose output reaches exactly one eligible
 * aggregate, and no other use, becomes a database aggregate; the retrieve is then unlinked from
 * its flows. Inheritance splits and gateways get their outgoing flows put into a fixed order.
 * Retrieves to drop are collected during the pass and removed from the structure's list
 * afterwards.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelAggregateFunctionEnum;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.list.AggregateAction;
import com.dravivo.modules.microflowengine.actions.list.AggregateUsingDatabaseAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction;
import com.dravivo.modules.microflowengine.actions.other.GatewayAction;
import com.dravivo.modules.microflowengine.actions.other.InheritanceSplitAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.microflow.impl.EndEvent;
import com.dravivo.modules.microflowengine.microflow.impl.Flow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public final class MicroflowStructureOptimizer {

	/**
	 * Looks up nested microflow structures by the name stored in a looped action's input
	 * constants.
	 */
	private final MicroflowEngineModule microflowEngine;
	/**
	 * Supplies the scheme manager, the core metadata lookups and the context passed to each new
	 * database aggregate action.
	 */
	LocalComponent component;

	/**
	 * Flow value of an inheritance split; these flows sort after all the others.
	 */
	public final static String EMPTY = "(empty)";
	public final static String DEFAULT_CASE = "(default)";

	public MicroflowStructureOptimizer(LocalComponent component) {
		this.component = component;
		this.microflowEngine = component.microflowEngine();
	}

	/**
	 * Removal waits until after the loop so the object list is not changed while it is being
	 * iterated. The same, now mutated, instance is returned.
	 */
	public MicroflowStructure optimizeStructure(MicroflowStructure microflowStructure) {
		List<MicroflowObject> objectsToRemove = new ArrayList<>();
		for (MicroflowObject microflowObject : microflowStructure.getMicroflowObjects()) {
			optimizeMicroflowObject(microflowObject, objectsToRemove);
		}

		for (MicroflowObject microflowObject : objectsToRemove) {
			microflowStructure.getMicroflowObjects().remove(microflowObject);
		}

		return microflowStructure;
	}

	private void optimizeMicroflowObject(MicroflowObject microflowObject, List<MicroflowObject> objectsToRemove) {
		MicroflowAction microflowAction = microflowObject.getMicroflowAction();
		if (microflowAction == null) {
			// Objects without an action need no optimization

		} else if (microflowAction instanceof NestedLoopedMicroflowAction) {
			NestedLoopedMicroflowAction loopedAction = (NestedLoopedMicroflowAction) microflowAction;
			// The return value is ignored because the nested structure is changed in place.
			optimizeStructure(
					microflowEngine.getMicroflowStructure((String) loopedAction.getInputConstants().get("microflowStructure")));

		} else if (microflowAction instanceof RetrieveByXPathAction) {
			RetrieveByXPathAction retrieveAction = (RetrieveByXPathAction) microflowAction;
			// The database aggregate is built without any limit or offset, so a retrieve that has
			// either one is left as it is.
			if (retrieveAction.getInputConstants().get("limitExpression") != null ||
					retrieveAction.getInputConstants().get("offsetExpression") != null) {
				return;
			}
			// The search starts at the retrieve with no aggregate and an empty visited list. A
			// blocked search carries a null aggregate, so nothing is replaced.
			Pair<Boolean, MicroflowObject> pair = findAggregateToOptimize(retrieveAction.getOutputVariableName(), microflowObject, null, new ArrayList<>());
			MicroflowObject aggregateObject = pair.getRight();
			if (aggregateObject != null) {
				AggregateUsingDatabaseAction databaseAction = createOptimizedAggregateAction(aggregateObject, retrieveAction);
				aggregateObject.setMicroflowAction(databaseAction);
				objectsToRemove.add(removeObsoleteRetrieveMicroflowObject(microflowObject));
			}

		} else if (microflowAction instanceof InheritanceSplitAction) {
			// Flows with more super names sort first, so a specialization is tested before its
			// ancestors. For example, 2 super names against 1 gives compare(1, 2) = -1. The
			// checked CoreException is wrapped because a Comparator cannot throw it.
			microflowObject.getOutgoingFlows().sort((o1, o2) -> {
				String v1 = o1.getFlowValue();
				String v2 = o2.getFlowValue();
				try {
					if (v1.equals(v2)) {
						return 0;
					} else if (v1.equals(EMPTY)) {
						return 1;
					} else if (v2.equals(EMPTY)) {
						return -1;
					} else {
						return Integer.compare(component.schemeManager().getSuperNames(v2).size(),
								component.schemeManager().getSuperNames(v1).size());
					}
				} catch (CoreException e) {
					throw new CoreRuntimeException(e);
				}
			});

		} else if (microflowAction instanceof GatewayAction) {
			// Named cases sort alphabetically and "(default)" sorts after them. Error handler
			// flows sort after all case flows.
			microflowObject.getOutgoingFlows().sort((flow1, flow2) -> {
				if (flow1.isErrorHandler() || flow2.isErrorHandler()) {
					// Boolean.compare(false, true) is -1, so the case flow sorts first; two error
					// handlers compare as equal.
					return Boolean.compare(flow1.isErrorHandler(), flow2.isErrorHandler());
				}
				String v1 = flow1.getFlowValue();
				String v2 = flow2.getFlowValue();
				if (v1.equals(v2)) {
					return 0;
				} else if (v1.equals(DEFAULT_CASE)) {
					return 1;
				} else if (v2.equals(DEFAULT_CASE)) {
					return -1;
				} else {
					// compareTo is case-sensitive, so "Z" sorts before "a".
					return v1.compareTo(v2);
				}
			});
		}
	}

	/**
	 * Walks depth first from currentObject. A left of false means the variable is returned, read
	 * by a non-aggregate action, read by a second aggregate, or aggregated over a rejected
	 * attribute. A left of true carries the single aggregate found, or null. visitedFlows is
	 * shared across branches and nested microflows, so each flow is walked at most once, which
	 * also ends loops in the graph.
	 */
	Pair<Boolean, MicroflowObject> findAggregateToOptimize(String returnVariable, MicroflowObject currentObject, MicroflowObject aggregateObject, List<Flow> visitedFlows) {
		if (currentObject == null) {
			return Pair.of(true, aggregateObject);
		}
		for (Flow flow : currentObject.getOutgoingFlows()) {
			if (visitedFlows.contains(flow)) {
				continue;
			}
			MicroflowObject nextObject = flow.getDestination();
			if (nextObject instanceof EndEvent) {
				MxExpression returnValue = ((EndEvent) nextObject).returnValueExpr();
				// Returning the retrieved list needs the objects themselves, so the optimization
				// is off.
				if (returnValue != null && returnValue.referencedVariables().contains(returnVariable)) {
					return Pair.of(false, null);
				}
				continue;
			}
			MicroflowAction microflowAction = nextObject.getMicroflowAction();
			if (microflowAction != null) {
				if (microflowAction.getInputVariableNames().contains(returnVariable)) {
					// Only the first aggregate reached can be replaced; any other reader blocks
					// the rewrite.
					if (!(microflowAction instanceof AggregateAction) || aggregateObject != null) {
						return Pair.of(false, null);
					}
					String attribute = (String) ((AggregateAction) microflowAction).getInputConstants().get("attributeName");
					boolean attributeOK = "".equals(attribute);
					if (!attributeOK) {
						IMetaPrimitive primitive = component.core().getMetaPrimitive(attribute);
						// A named attribute qualifies only if it resolves to a primitive that is
						// not virtual and whose parent is not remote.
						attributeOK |= primitive != null && !primitive.isVirtual() && !primitive.getParent().isRemote();
					}
					if (!attributeOK) {
						return Pair.of(false, null);
					}
					aggregateObject = nextObject;
				}

				// The nested microflow is searched from its start object with the same variable
				// name and aggregate, and a blocked result ends the search.
				if (microflowAction instanceof NestedLoopedMicroflowAction) {
					String nestedMicroflowName = (String) ((NestedLoopedMicroflowAction) microflowAction).getInputConstants()
							.get("microflowStructure");
					Pair<Boolean, MicroflowObject> result = findAggregateToOptimize(
							returnVariable, microflowEngine.getMicroflowStructure(nestedMicroflowName).getStartMicroflowObject(), aggregateObject, visitedFlows);
					if (!result.getLeft()) {
						return result;
					}
					aggregateObject = result.getRight();
				}
			}
			// Marking the flow before recursing means a cycle that leads back here skips it.
			visitedFlows.add(flow);
			Pair<Boolean, MicroflowObject> result = findAggregateToOptimize(returnVariable, nextObject, aggregateObject, visitedFlows);
			if (result.getLeft()) {
				// The aggregate found down one branch carries into the later branches, so a second
				// use there returns false.
				aggregateObject = result.getRight();
			} else {
				return result;
			}
		}
		return Pair.of(true, aggregateObject);
	}

	/**
	 * The entity comes from the retrieve's return type and the filter from its XPath constraint.
	 * The function, attribute and output variable come from the aggregate. Error handling is
	 * copied so failures take the same path as before.
	 */
	private AggregateUsingDatabaseAction createOptimizedAggregateAction(MicroflowObject aggregateObject, RetrieveByXPathAction retrieveAction) {
		AggregateAction replacedAction = (AggregateAction) aggregateObject.getMicroflowAction();
		IDataType iDataType = (IDataType) retrieveAction.getInputConstants().get("returnType");
		String entity = iDataType.getObjectType();
		String xPath = String.valueOf(retrieveAction.getInputConstants().get("xpathConstraint"));
		ModelAggregateFunctionEnum function = (ModelAggregateFunctionEnum) replacedAction.getInputConstants().get("aggregateFunction");
		String attributeName = String.valueOf(replacedAction.getInputConstants().get("attributeName"));
		String outputVariableName = replacedAction.getOutputVariableName();

		AggregateUsingDatabaseAction databaseAction = new AggregateUsingDatabaseAction(component, entity, xPath, function, attributeName, outputVariableName);
		databaseAction.setErrorHandlingType(replacedAction.getErrorHandlingType());

		return databaseAction;
	}

	private MicroflowObject removeObsoleteRetrieveMicroflowObject(MicroflowObject microflowObject) {
		List<Flow> incomingFlows = microflowObject.getIncomingFlows();
		// The aggregate is taken as the retrieve's first outgoing destination; the incoming flows
		// are redirected there and take the connecting flow's place in its incoming list.
		Flow outgoingFlow = microflowObject.getOutgoingFlows().get(0);
		MicroflowObject aggregateObject = outgoingFlow.getDestination();
		for (Flow incomingFlow : incomingFlows) {
			incomingFlow.setDestination(aggregateObject);
		}
		// The copy is edited and then set, so the aggregate's list changes in one step. For
		// example, [retrieve→agg, X→agg] plus incoming A becomes [X→agg, A→agg].
		List<Flow> successorIncomingFlows = new ArrayList<>(aggregateObject.getIncomingFlows());
		successorIncomingFlows.remove(outgoingFlow);
		successorIncomingFlows.addAll(incomingFlows);
		aggregateObject.setIncomingFlows(successorIncomingFlows);

		// The connecting flow is cut at both ends, and the retrieve loses its flow lists. The
		// caller then removes the object from the structure.
		outgoingFlow.setOrigin(null);
		outgoingFlow.setDestination(null);

		microflowObject.setIncomingFlows(null);
		microflowObject.setOutgoingFlows(null);

		return microflowObject;
	}

}
