/*
 * Searches a runtime microflow graph for a single aggregate action that is the only reader of a
 * candidate list, descending into loop bodies through the engine's stored structures. The result
 * has three outcomes: an empty option means some use of the list rules the optimization out, while
 * a Some holds either the qualifying aggregate node or null when none was met. The caller's
 * visitedFlows list is filled in as the walk goes and shared by all recursive calls, loop bodies
 * included.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import static com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants.ATTRIBUTE_NAME;
import static com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants.MICROFLOW_STRUCTURE_NAME;
import static com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants.USE_EXPRESSION;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.languages.mxexpressions.MxExpressionImpl;
import com.dravivo.microflows.MicroflowAction;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.list.AggregateAction;
import com.dravivo.modules.microflowengine.actions.loops.LoopAction;
import com.dravivo.modules.microflowengine.microflow.impl.EndEvent;
import com.dravivo.modules.microflowengine.microflow.impl.Flow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.List;

import scala.Option;
import scala.Some;

public class MicroflowStructureOptimizerBase {
	private final MicroflowEngineModule microflowEngine;
	LocalComponent component;

	public MicroflowStructureOptimizerBase(LocalComponent component) {
		this.component = component;
		microflowEngine = this.component.microflowEngine();
	}
	
	/**
	 * Walks depth first over outgoing flows, carrying foundNode down each branch and back. A null
	 * node ends a branch with the node found so far, and an empty candidate option matches no
	 * check, so the result is then Some of foundStartNode.
	 */
	Option<MicroflowObject> findAggregateToOptimize(Option<String> aggregateListCandidates, MicroflowObject node, MicroflowObject foundStartNode, List<Flow> visitedFlows) {
		MicroflowObject foundNode = foundStartNode;
		if (node == null) {
			return new Some<>(foundNode);
		}
		for (Flow outFlow: node.getOutgoingFlows()) {
			if (visitedFlows.contains(outFlow)) {
				continue;
			}
			MicroflowObject destination = outFlow.destination().getOrElse(() -> null);
			if (destination instanceof EndEvent) {
				EndEvent endEvent = (EndEvent) destination;
				MxExpressionImpl expr = endEvent.returnValueExpr().getOrElse(() -> null);
				if (expr != null) {
					// A return expression that reads the list blocks the optimization. End events
					// are leaves, so they are never recursed into or marked visited.
					if (aggregateListCandidates.exists(s -> expr.referencedVariables().contains(s))) {
						// the end-event expression references a candidate list
						return Option.empty();
					}
				}
				continue;
			}
				
			MicroflowAction action = destination.getMicroflowAction();
			if (action != null) {
				if (aggregateListCandidates.exists(s -> action.inputVariableNames().contains(s))) {
					// Only the first aggregate that reads the list may be chosen; a second one, or
					// any other action that reads it, returns empty.
					if (action instanceof AggregateAction && foundNode == null) {
						AggregateAction aggAction = (AggregateAction) action;
						// Check requirements
						String attributeName = (String) aggAction.inputConstants().apply(ATTRIBUTE_NAME);
						// An empty attribute name qualifies at once; otherwise the attribute must
						// resolve to a primitive that is not virtual and whose parent is not
						// remote. A true useExpression disqualifies the aggregate either way.
						boolean valid = "".equals(attributeName);
						if (!valid) {
							IMetaPrimitive aggregatedPrimitive = this.component.core().getMetaPrimitive(attributeName);
							valid = aggregatedPrimitive != null && !aggregatedPrimitive.isVirtual() && !aggregatedPrimitive.getParent().isRemote();
						} 
						if ((Boolean) aggAction.inputConstants().apply(USE_EXPRESSION)) {
							valid = false;
						}						
						if (valid) {
							foundNode = destination;
						} else {
							return Option.empty();
						}
					} else {
						return Option.empty();
					}
				}
				// A loop's body is a separate structure looked up by name; its result replaces
				// foundNode, or its empty result is returned at once.
				if (action instanceof LoopAction) {
					// find list in loop
					String microflowStructureName = (String) ((LoopAction) action).inputConstants().apply(MICROFLOW_STRUCTURE_NAME);
					MicroflowStructure structure = microflowEngine.getMicroflowStructure(microflowStructureName);
					Option<MicroflowObject> inLoopElementToOptimize = findAggregateToOptimize(aggregateListCandidates, structure.startMicroflowObject(), foundNode, visitedFlows);
					if (!inLoopElementToOptimize.isDefined()) {
						return inLoopElementToOptimize;
					} else {
						foundNode = inLoopElementToOptimize.get();
					}
				}
			}
			
			// Marking the flow before recursing stops cycles from repeating and keeps a flow from
			// being walked twice across branches and loop bodies.
			visitedFlows.add(outFlow);
			Option<MicroflowObject> resultFoundNode = findAggregateToOptimize(aggregateListCandidates, destination, foundNode, visitedFlows);
			if (resultFoundNode.isDefined()) {
				foundNode = resultFoundNode.get();
			} else {
				return resultFoundNode;
			} 
		}
		// The Some may hold null here, which callers see as defined but with no aggregate found.
		return new Some<>(foundNode);
	}

}
