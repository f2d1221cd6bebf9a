/*
 * Turns a model microflow's object collection into a runtime MicroflowStructure in two passes. The
 * first pass converts each sequence flow into a Flow, routes flows that enter exclusive merges
 * past those merges, and records every Flow under both its source and its destination model
 * object. The second pass builds a runtime object for each model object, fetches its recorded
 * Flows and sets their origin or destination, so one Flow instance ends up linking both ends.
 * Start and end events are synthesized where an activity or the whole collection has none, and the
 * finished structure takes its concurrency and entity-access settings from the enclosing
 * microflow.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelActivity;
import com.dravivo.model.microflows.ModelBreakEvent;
import com.dravivo.model.microflows.ModelContinueEvent;
import com.dravivo.model.microflows.ModelEndEvent;
import com.dravivo.model.microflows.ModelErrorEvent;
import com.dravivo.model.microflows.ModelExclusiveMerge;
import com.dravivo.model.microflows.ModelExclusiveSplit;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowObject;
import com.dravivo.model.microflows.ModelMicroflowObjectCollection;
import com.dravivo.model.microflows.ModelMicroflowParameterObject;
import com.dravivo.model.microflows.ModelSequenceFlow;
import com.dravivo.model.microflows.ModelServerSideMicroflow;
import com.dravivo.model.microflows.ModelStartEvent;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionBuilder;
import com.dravivo.modules.microflowengine.microflow.impl.Activity;
import com.dravivo.modules.microflowengine.microflow.impl.BreakEvent;
import com.dravivo.modules.microflowengine.microflow.impl.EndEvent;
import com.dravivo.modules.microflowengine.microflow.impl.ErrorEvent;
import com.dravivo.modules.microflowengine.microflow.impl.Flow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.modules.microflowengine.microflow.impl.StartEvent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MicroflowStructureFactory {

	/**
	 * Creates each activity's action and supplies the component used to parse end-event return
	 * expressions.
	 */
	private final MicroflowActionBuilder microflowActionFactory;

	public MicroflowStructureFactory(
		MicroflowActionBuilder microflowActionFactory
	) {
		this.microflowActionFactory = microflowActionFactory;
	}

	/**
	 * Expects the collection to sit somewhere inside a ModelServerSideMicroflow, which supplies
	 * the sequence flows and the settings passed to MicroflowStructure.create.
	 */
	public MicroflowStructure createMicroflowStructure(
		String microflowName,
		ModelMicroflowObjectCollection objectCollection
	) {
		ModelServerSideMicroflow modelServerSideMicroflow = findServerSideMicroflow(
			objectCollection
		);
		// Stays null unless a start event is found or an activity without incoming flows gets a
		// synthesized one.
		MicroflowObject startMicroflowObject = null;

		List<MicroflowObject> microflowObjects = Lists.newArrayList();
		List<MicroflowStructureInputParameter> inputParameters = Lists.newArrayList();

		// Keyed by model object; because the same Flow goes into the source's outgoing list and
		// the destination's incoming list, the second pass can link both ends by setting origin
		// and destination on that one instance.
		Map<ModelMicroflowObject, List<Flow>> incomingFlows = Maps.newHashMap();
		Map<ModelMicroflowObject, List<Flow>> outgoingFlows = Maps.newHashMap();

		// first create a set of maps that link ModelFlows to ModelMicroflowObjects;
		// Maps will contain all incoming/outgoing flow for every object
		for (ModelSequenceFlow modelSequenceFlow : modelServerSideMicroflow.getSequenceFlows()) {
			// get source & destination
			ModelMicroflowObject source = modelSequenceFlow.getOrigin();
			ModelMicroflowObject destination = modelSequenceFlow.getDestination();

			// flows leaving an exclusive merge are skipped
			if (source instanceof ModelExclusiveMerge) {
				continue;
			}

			// Follow chains of exclusive merges to the first object that is not a merge.
			// If a merge in the chain has no outgoing flows, the flow ends in a new end event.
			if (destination instanceof ModelExclusiveMerge) {
				// Example: A to M1 to M2 to B becomes a single flow from A to B. If M2 has no
				// outgoing flows, A's flow instead ends in a new EndEvent.
				boolean isNestedMergesAllLooped = false;

				while (destination instanceof ModelExclusiveMerge) {
					var dataFlows = destination.getOutgoingSequenceFlows();
					if (dataFlows.size() == 0) {
						// merge without outgoing flows: end the source's flow here
						transformMergeInNestedLooped(
							modelSequenceFlow,
							source,
							outgoingFlows
						);
						isNestedMergesAllLooped = true;
						break;
					}
					// safe to take the first branch, merges cannot be splits
					destination = dataFlows.get(0).getDestination();
				}

				// The helper has already registered the flow on the source, so registering it
				// again here would add it twice.
				if (isNestedMergesAllLooped) {
					continue;
				}
			}

			// get case value
			String caseValue = modelSequenceFlow.getCaseValue().getStringRepresentation();

			// An empty case value becomes null; the error-handler flag is copied unchanged.
			Flow flow = new Flow(
				"".equals(caseValue) ? null : caseValue,
				modelSequenceFlow.getIsErrorHandler()
			);
			// add it's destination for easy access when constructing the objects later
			// on
			List<Flow> flows = incomingFlows.containsKey(destination)
				? incomingFlows.get(destination)
				: new ArrayList<>();
			flows.add(flow);
			incomingFlows.put(destination, flows);

			flows = outgoingFlows.containsKey(source)
				? outgoingFlows.get(source)
				: new ArrayList<>();
			flows.add(flow);
			outgoingFlows.put(source, flows);
		}

		// no objects -> structure with only a start and an end event
		if (objectCollection.getObjects().isEmpty()) {
			Flow flow = new Flow();

			StartEvent startEvent = new StartEvent(
				Lists.newArrayList(flow),
				UUID.randomUUID()
			);
			EndEvent endEvent = new EndEvent(
				Lists.newArrayList(flow),
				UUID.randomUUID()
			);
			flow.setOrigin(startEvent);
			flow.setDestination(endEvent);
			microflowObjects.add(startEvent);
			microflowObjects.add(endEvent);
			startMicroflowObject = startEvent;
		} else {
			// Both flow maps must be complete before this loop, since each object takes its lists
			// from them. Model objects of any type not listed here, merges included, produce no
			// runtime object.
			for (ModelMicroflowObject object : objectCollection.getObjects()) {
				if (object instanceof ModelStartEvent) {
					startMicroflowObject =
						processStartEvent(
							(ModelStartEvent) object,
							outgoingFlows,
							microflowObjects
						);
				} else if (
					object instanceof ModelEndEvent ||
						object instanceof ModelErrorEvent ||
						object instanceof ModelContinueEvent ||
						object instanceof ModelBreakEvent
				) {
					processEventWithIncomingFlows(object, incomingFlows, microflowObjects);
				} else if (
					object instanceof ModelActivity ||
						object instanceof ModelExclusiveSplit ||
						object instanceof ModelInheritanceSplit
				) {
					MicroflowObject maybeStartMicroflowObject = processActivity(
						microflowName,
						object,
						incomingFlows,
						outgoingFlows,
						microflowObjects
					);
					// Each start event and each activity without incoming flows overwrites the
					// start, so the last such object in collection order becomes the entry point.
					if (maybeStartMicroflowObject != null) {
						startMicroflowObject = maybeStartMicroflowObject;
					}
				} else if (object instanceof ModelMicroflowParameterObject) {
					ModelMicroflowParameterObject modelMicroflowParameterObject = (ModelMicroflowParameterObject) object;
					MicroflowStructureInputParameter structureInputParameter = new MicroflowStructureInputParameter(
						modelMicroflowParameterObject.getName(),
						modelMicroflowParameterObject.getVariableType()
					);
					inputParameters.add(structureInputParameter);
				}
			}
		}

		// A ModelMicroflow supplies its own concurrency settings; any other server-side microflow
		// allows concurrent execution and has no concurrency error message or microflow. In both
		// branches the entity-access flag is passed inverted.
		if (modelServerSideMicroflow instanceof ModelMicroflow) {
			final ModelMicroflow modelMicroflow = (ModelMicroflow) modelServerSideMicroflow;
			return MicroflowStructure.create(
				microflowName,
				startMicroflowObject,
				microflowObjects,
				inputParameters,
				modelMicroflow.getAllowConcurrentExecution(),
				String.valueOf(modelMicroflow.getConcurrencyErrorMessage().getId()),
				modelMicroflow.getConcurrencyErrorMicroflow(),
				modelServerSideMicroflow.getMicroflowReturnType(),
				!modelMicroflow.getApplyEntityAccess(),
				modelServerSideMicroflow.getId()
			);
		} else {
			return MicroflowStructure.create(
				microflowName,
				startMicroflowObject,
				microflowObjects,
				inputParameters,
				true,
				null,
				null,
				modelServerSideMicroflow.getMicroflowReturnType(),
				!modelServerSideMicroflow.getApplyEntityAccess(),
				modelServerSideMicroflow.getId()
			);
		}
	}

	/**
	 * Ends the source's flow in a fresh EndEvent with a random id. The new event is added to
	 * neither incomingFlows nor microflowObjects, so it can be reached only through this flow.
	 */
	private void transformMergeInNestedLooped(
		ModelSequenceFlow modelSequenceFlow,
		ModelMicroflowObject source,
		Map<ModelMicroflowObject, List<Flow>> outgoingFlows
	) {
		String caseValue = modelSequenceFlow.getCaseValue().getStringRepresentation();

		Flow flow = new Flow(
			"".equals(caseValue) ? null : caseValue,
			modelSequenceFlow.getIsErrorHandler()
		);
		// add it's destination for easy access when constructing the objects later on
		List<Flow> flows = outgoingFlows.containsKey(source)
			? outgoingFlows.get(source)
			: new ArrayList<>();
		flows.add(flow);
		outgoingFlows.put(source, flows);

		List<Flow> destFlows = new ArrayList<>();
		destFlows.add(flow);
		flow.setDestination(new EndEvent(destFlows, UUID.randomUUID()));
	}

	/**
	 * Walks up the container chain and returns the first ModelServerSideMicroflow, which is the
	 * element itself if it already is one.
	 */
	private ModelServerSideMicroflow findServerSideMicroflow(
		ModelElement modelElement
	) {
		ModelElement container = modelElement;
		while (!(container instanceof ModelServerSideMicroflow)) {
			container = container.getContainer();
		}
		return (ModelServerSideMicroflow) container;
	}

	/**
	 * Expects the start event to have recorded outgoing flows; only the first of them gets the new
	 * start event as its origin.
	 */
	private MicroflowObject processStartEvent(
		ModelStartEvent startEvent,
		Map<ModelMicroflowObject, List<Flow>> outgoingFlows,
		List<MicroflowObject> microflowObjects
	) {
		List<Flow> flows = outgoingFlows.get(startEvent);
		StartEvent newStartEvent = new StartEvent(flows, UUID.randomUUID());
		flows.get(0).setOrigin(newStartEvent);
		microflowObjects.add(newStartEvent);
		return newStartEvent;
	}

	private void processEventWithIncomingFlows(
		ModelMicroflowObject modelMicroflowObject,
		Map<ModelMicroflowObject, List<Flow>> incomingFlows,
		List<MicroflowObject> microflowObjects
	) {
		List<Flow> flows = incomingFlows.get(modelMicroflowObject);
		// An event that no flow reaches still gets a runtime object, built with an empty flow
		// list.
		if (flows == null) {
			flows = Collections.emptyList();
		}
		MicroflowObject newMicroflowObject = null;
		if (modelMicroflowObject instanceof ModelBreakEvent) {
			newMicroflowObject =
				new BreakEvent(flows, modelMicroflowObject.getId());
		} else if (modelMicroflowObject instanceof ModelContinueEvent) {
			// A continue event becomes a plain EndEvent with a random id; break and error events
			// keep the model id.
			newMicroflowObject = new EndEvent(flows, UUID.randomUUID());
		} else if (modelMicroflowObject instanceof ModelErrorEvent) {
			newMicroflowObject =
				new ErrorEvent(flows, modelMicroflowObject.getId());
		} else if (modelMicroflowObject instanceof ModelEndEvent) {
			// Check return value
			ModelEndEvent modelEndEvent = (ModelEndEvent) modelMicroflowObject;
			String returnValue = modelEndEvent.getReturnValue();
			// An empty return value means the end event has no expression; otherwise the value is
			// parsed with the builder's component.
			MxExpression expression = "".equals(returnValue)
				? null
				: LanguageParser.parseMxExpression(
					this.microflowActionFactory.getComponent(),
					returnValue
				);
			newMicroflowObject =
				new EndEvent(flows, modelEndEvent.getId(), expression);
		} else {
			throw new DravivoRuntimeException(
				"Unexpected event type '" +
					modelMicroflowObject.getClass().getSimpleName() +
					"'"
			);
		}

		for (Flow flow : flows) {
			flow.setDestination(newMicroflowObject);
		}
		microflowObjects.add(newMicroflowObject);
	}

	/**
	 * Returns a synthesized StartEvent when the activity has no incoming flows, and null
	 * otherwise, so the caller knows whether to replace its start object.
	 */
	private MicroflowObject processActivity(
		String microflowName,
		ModelMicroflowObject modelMicroflowObject,
		Map<ModelMicroflowObject, List<Flow>> incomingFlows,
		Map<ModelMicroflowObject, List<Flow>> outgoingFlows,
		List<MicroflowObject> microflowObjects
	) {
		MicroflowObject startMicroflowObject = null;

		List<Flow> incomingActivityFlows = incomingFlows.get(modelMicroflowObject);
		List<Flow> outgoingActivityFlows = outgoingFlows.get(modelMicroflowObject);
		Activity activity = new Activity(
			incomingActivityFlows,
			outgoingActivityFlows,
			modelMicroflowObject.getId()
		);

		// The action is built from the model object and the microflow name before any flow is
		// linked.
		activity.setMicroflowAction(
			this.microflowActionFactory.createMicroflowAction(modelMicroflowObject, microflowName)
		);

		if (incomingActivityFlows != null) {
			for (Flow flow : incomingActivityFlows) {
				flow.setDestination(activity);
			}
		} else {
			// No incoming flow: a new StartEvent and Flow become the activity's only entry,
			// replacing the null list it was built with.
			Flow flow = new Flow();

			StartEvent newStartEvent = new StartEvent(
				Lists.newArrayList(flow),
				UUID.randomUUID()
			);
			flow.setOrigin(newStartEvent);
			flow.setDestination(activity);
			activity.setIncomingFlows(Lists.newArrayList(flow));
			startMicroflowObject = newStartEvent;
			microflowObjects.add(newStartEvent);
		}

		if (outgoingActivityFlows != null) {
			for (Flow flow : outgoingActivityFlows) {
				flow.setOrigin(activity);
			}
		} else {
			// No outgoing flow: the activity gets a new Flow into a new EndEvent, so every
			// activity can reach an end.
			Flow flow = new Flow();

			EndEvent newEndEvent = new EndEvent(
				Lists.newArrayList(flow),
				UUID.randomUUID()
			);
			flow.setOrigin(activity);
			flow.setDestination(newEndEvent);
			activity.setOutgoingFlows(Lists.newArrayList(flow));
			microflowObjects.add(newEndEvent);
		}
		// Any synthesized events are added to the list before the activity itself.
		microflowObjects.add(activity);
		return startMicroflowObject;
	}
}
