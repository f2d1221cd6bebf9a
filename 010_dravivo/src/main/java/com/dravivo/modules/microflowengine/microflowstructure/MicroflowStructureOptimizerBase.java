/*
 * Walks a runtime microflow graph depth first to decide whether a list variable feeds exactly one
 * aggregate action that can be optimized. The walk follows outgoing flows, descends into loop
 * bodies by looking up their structures through the engine, and shares one processed-flow list
 * across every recursive call, so each flow is walked once even when the graph has cycles. It
 * gives up as soon as the variable is used anywhere other than by one eligible aggregate.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants;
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

	/**
	 * Used only to look up loop-body structures by name.
	 */
	private final MicroflowEngineModule microflowEngine;
	/**
	 * Package-visible; used to resolve attribute metadata when checking whether an aggregate can
	 * be optimized.
	 */
	LocalComponent component;

	public MicroflowStructureOptimizerBase(LocalComponent component) {
		super();
		this.component = component;
		microflowEngine = component.microflowEngine();
	}

	/**
	 * Returns Some(candidate) when no blocking use is found, where the candidate is null if no
	 * aggregate uses the variable, and returns None when some use rules optimization out.
	 * processedFlows is mutated and shared by every nested call, including loop bodies.
	 */
	Option<MicroflowObject> findAggregateToOptimize(
		Option<String> maybeAggregateInputVariableName,
		MicroflowObject microflowObject,
		MicroflowObject maybeOptimizeAggregate, List<Flow> processedFlows
	) {
		// nothing left to inspect
		if (microflowObject == null) {
			// Also reached when a loop structure has no start object, which keeps the current
			// candidate.
			return new Some<>(maybeOptimizeAggregate);
		}

		for (Flow flow : microflowObject.getOutgoingFlows()) {
			if (processedFlows.contains(flow)) {
				continue;
			}
			MicroflowObject destinationMicroflowObject = flow.getDestination();

			// An end event blocks optimization only if its return expression references the
			// variable; otherwise that path just stops.
			if (destinationMicroflowObject instanceof EndEvent) {
				MxExpression returnValueExpr = ((EndEvent) destinationMicroflowObject).returnValueExpr();
				if (returnValueExpr != null) {
					if (
						maybeAggregateInputVariableName.exists(x ->
							returnValueExpr.referencedVariables().contains(x)
						)
					) {
						return Option.empty();
					}
				}

				continue;
			}

			MicroflowAction microflowAction = destinationMicroflowObject.getMicroflowAction();

			if (microflowAction != null) {
				// Example: if list L feeds an aggregate whose attribute is empty, that aggregate
				// becomes the candidate. A second aggregate on L, or any non-aggregate action
				// using L, gives None.
				if (
					maybeAggregateInputVariableName.exists(e -> microflowAction.inputVariableNames().contains(e))
				) {
					// input is used by another action or by a second aggregate: nothing to optimize
					if (
						!(microflowAction instanceof AggregateAction) ||
							maybeOptimizeAggregate != null
					) {
						return Option.empty();
					}
					String attributeQualifiedName = (String) ((AggregateAction) microflowAction)
						.inputConstants()
						.apply(MicroflowActionConstants.ATTRIBUTE_NAME);
					boolean optimize = "".equals(attributeQualifiedName);
					if (!optimize) {
						IMetaPrimitive attr = component
							.core()
							.getMetaPrimitive(attributeQualifiedName);
						// A named attribute qualifies only if it resolves, is not virtual and its
						// parent is not remote.
						optimize =
							attr != null && !attr.isVirtual() && !attr.getParent().isRemote();
					}
					if (optimize) {
						maybeOptimizeAggregate = destinationMicroflowObject;
					} else {
						return Option.empty();
					}
				}
				// The loop body is searched with the same processed-flow list and candidate; a
				// None from the body ends the whole search.
				if (microflowAction instanceof LoopAction) {
					// investigate loop
					String microflowStructureName = (String) ((LoopAction) microflowAction)
						.inputConstants()
						.apply(MicroflowActionConstants.MICROFLOW_STRUCTURE_NAME);
					MicroflowStructure microflowStructure = microflowEngine.getMicroflowStructure(
						microflowStructureName
					);
					Option<MicroflowObject> maybeLoopOptimizeAggregate =
						findAggregateToOptimize(
							maybeAggregateInputVariableName,
							microflowStructure.startMicroflowObject(),
							maybeOptimizeAggregate,
							processedFlows
						);
					if (!maybeLoopOptimizeAggregate.isDefined()) {
						return maybeLoopOptimizeAggregate;
					}
					maybeOptimizeAggregate = maybeLoopOptimizeAggregate.get();
				}
			}

			// The flow is marked before recursing, so a cycle that comes back to it skips it
			// instead of looping.
			processedFlows.add(flow);
			Option<MicroflowObject> maybeNewOptimizeAggregate =
				findAggregateToOptimize(
					maybeAggregateInputVariableName,
					destinationMicroflowObject,
					maybeOptimizeAggregate,
					processedFlows
				);
			if (maybeNewOptimizeAggregate.isDefined()) {
				maybeOptimizeAggregate = maybeNewOptimizeAggregate.get();
			} else {
				return maybeNewOptimizeAggregate;
			}
		}
		// Every outgoing path finished without a blocking use, so the candidate, possibly null, is
		// returned.
		return new Some<>(maybeOptimizeAggregate);
	}
}
