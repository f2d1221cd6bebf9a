/*
 * Translates a stored microflow model into the engine's runtime graph of events, activities and
 * flows. The first pass turns each model sequence flow into one Flow and files it in two maps,
 * keyed by model origin and model destination, bypassing merges and disabled activities. The
 * second pass turns each model object into a runtime object, which claims its flows from those
 * maps and sets itself as their origin or destination. Because one Flow instance sits in both
 * maps, a link is complete once both ends are processed, in any order. Activities without flows
 * get virtual start or end events.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.languages.LanguageParserUtil;
import com.dravivo.languages.mxexpressions.MxExpressionImpl;
import com.dravivo.microflows.MicroflowAction;
import com.dravivo.model.microflows.ModelActionActivity;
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
import com.dravivo.shared.util.uuid.RandomUuid;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

public class MicroflowStructureFactory {

	/**
	 * Builds the runtime action for each activity and supplies the component used to parse end
	 * event return expressions.
	 */
	private final MicroflowActionBuilder microflowActionFactory;

	public MicroflowStructureFactory(MicroflowActionBuilder microflowActionFactory) {
		this.microflowActionFactory = microflowActionFactory;
	}

	/**
	 * Sequence flows come from the enclosing server-side microflow, while objects come only from
	 * the given collection, so flows whose ends lie outside the collection are built but never
	 * linked by this call.
	 */
	public MicroflowStructure createMicroflowStructure(String identifier,
			ModelMicroflowObjectCollection microflowObjectCollection) {
		
		ModelServerSideMicroflow modelServerSideMicroflow = findServerSideMicroflow(microflowObjectCollection);

		// Set by the start event, or by a virtual start event made for an activity with no
		// incoming flow; whichever is assigned last in the object loop is used.
		MicroflowObject startActivity = null;
		
		// create the structure that will contain all information for the MicroflowStructure objects;
		List<MicroflowObject> microflowObjects = Lists.newArrayList();
		List<MicroflowStructureInputParameter> inputParameters = Lists.newArrayList();

		// Keyed by model object, not runtime object; these maps let each end of a flow find the
		// same Flow instance later.
		Map<ModelMicroflowObject, List<Flow>> incomingFlows = Maps.newHashMap();
		Map<ModelMicroflowObject, List<Flow>> outgoingFlows = Maps.newHashMap();

		for (ModelSequenceFlow modelSeqenceFlow : CollectionConverters.asJava(modelServerSideMicroflow.sequenceFlows())) {
			ModelMicroflowObject origin = modelSeqenceFlow.origin();
			ModelMicroflowObject destination = findEnabledDestination(modelSeqenceFlow.destination());
			// Flows leaving a merge are skipped because the flow into the merge is rerouted to the
			// merge's successor below; flows leaving a disabled activity are skipped because such
			// activities are never built.
			if (origin instanceof ModelExclusiveMerge || isDisabledActivity(origin)) {
				continue;
			}

			/*
			 * In some cases you get an exclusive merge that doesn't connect to anything, in which case this destination is the exclusive merge.
			 * If there is one add it to the outgoing connections, otherwise use it's destination (or the destination of that destination) in the outgoing connections.
			 */
			if (destination instanceof ModelExclusiveMerge) {
				boolean done = false;
				// Follows each merge's first outgoing flow until a non-merge is reached; for
				// example, A -> merge1 -> merge2 -> C yields one Flow from A to C. A merge with no
				// outgoing flow ends the walk instead, by giving the origin a Flow into a fresh
				// end event.
				while (destination instanceof ModelExclusiveMerge) {				
					List<ModelSequenceFlow> destinationFlows = CollectionConverters.asJava(destination.outgoingSequenceFlows());
					if (destinationFlows.size() == 0) {
						transformMergeInNestedLooped(modelSeqenceFlow, origin, outgoingFlows);
						done = true;
						break;
					} 
					destination = findEnabledDestination(destinationFlows.get(0).destination());
				}
				// next sequence flow
				if (done) {
					continue;
				}
			}

			// Null when the chain ends at a disabled activity that has no outgoing flow other than
			// error handlers; the flow is then dropped.
			if (destination == null) {
				continue;
			}
			// text value of enumeration
			String caseValueAsString = modelSeqenceFlow.caseValue().stringRepresentation();
			// Carries the case value as text, so every case kind becomes a string, plus the error
			// handler flag.
			Flow flow = new Flow(caseValueAsString, modelSeqenceFlow.isErrorHandler());

			List<Flow> incoming = null;
			if (incomingFlows.containsKey(destination)) {
				incoming = incomingFlows.get(destination);
			} else {
				incoming = new ArrayList<Flow>();
			}
			incoming.add(flow);
			// The same Flow is added to both maps, so when the destination later sets itself on
			// the flow, the origin's outgoing list sees the change too.
			incomingFlows.put(destination, incoming);

			List<Flow> outgoing = null;
			if (outgoingFlows.containsKey(origin)) {
				outgoing = outgoingFlows.get(origin);
			} else {
				outgoing = new ArrayList<Flow>();
			}
			outgoing.add(flow);
			outgoingFlows.put(origin, outgoing);
		}

		List<ModelMicroflowObject> microflowObjectList = CollectionConverters.asJava(microflowObjectCollection.objects());
		// With no objects, the structure still needs a path to run, so a single flow joins a fresh
		// start event to a fresh end event.
		if (microflowObjectList.isEmpty()) {
			// Add dummy start and end
			Flow flow = new Flow();
			StartEvent startEvent = new StartEvent(Lists.newArrayList(flow), RandomUuid.weakUuid());
			EndEvent endEvent = new EndEvent(Lists.newArrayList(flow), RandomUuid.weakUuid());
			flow.setOrigin(startEvent);
			flow.setDestination(endEvent);
			microflowObjects.add(startEvent);
			microflowObjects.add(endEvent);
			startActivity = startEvent;
		} else {	
			// Objects of any type not matched below are ignored.
			for (ModelMicroflowObject microflowObject : microflowObjectList) {
				if (microflowObject instanceof ModelStartEvent) {
					// Object order decides the start: a start event or virtual start event
					// appearing later replaces one set earlier.
					startActivity = processStartEvent((ModelStartEvent) microflowObject, outgoingFlows, microflowObjects);
				} else if (microflowObject instanceof ModelEndEvent || microflowObject instanceof ModelErrorEvent
						|| microflowObject instanceof ModelContinueEvent || microflowObject instanceof ModelBreakEvent) {
					processEventWithIncomingFlows(microflowObject, incomingFlows, microflowObjects);
				} else if (microflowObject instanceof ModelActivity ||
						microflowObject instanceof ModelExclusiveSplit ||
						microflowObject instanceof ModelInheritanceSplit) {
					// Disabled activities produce no runtime object; the first pass already routed
					// flows around them.
					if (isDisabledActivity(microflowObject)) {
						continue;
					}
					MicroflowObject activity = processActivity(identifier, microflowObject, incomingFlows, outgoingFlows, microflowObjects);
					if (activity != null)
						startActivity = activity;
				} else if (microflowObject instanceof ModelMicroflowParameterObject) {
					ModelMicroflowParameterObject parameterObject = (ModelMicroflowParameterObject) microflowObject;
					// Only name and type are kept; parameters get no flows and are not part of the
					// graph.
					MicroflowStructureInputParameter inputParameter = new MicroflowStructureInputParameter(
							parameterObject.name(), parameterObject.variableType());
					inputParameters.add(inputParameter);
				}
			}
		}
		// Only a ModelMicroflow carries concurrency settings. Its error message is passed as the
		// text of its id, a missing error microflow is passed as null, and the entity access flag
		// is negated in both branches.
		if (modelServerSideMicroflow instanceof ModelMicroflow) {
			ModelMicroflow modelMicroflow = (ModelMicroflow) modelServerSideMicroflow;
			return MicroflowStructure.create(identifier, startActivity, microflowObjects, inputParameters,
					modelMicroflow.allowConcurrentExecution(),
					String.valueOf(modelMicroflow.concurrencyErrorMessage().id()),
					modelMicroflow.concurrencyErrorMicroflow().getOrElse(() -> null), modelServerSideMicroflow.microflowReturnType(),
					!modelMicroflow.applyEntityAccess(), modelServerSideMicroflow.id());
		} else {
			// allowConcurrentExecution is not applicable for ModelServerSideMicroflow
			return MicroflowStructure.create(identifier, startActivity, microflowObjects, inputParameters, true, null,
					null, modelServerSideMicroflow.microflowReturnType(), !modelServerSideMicroflow.applyEntityAccess(), modelServerSideMicroflow.id());
		}
	}

	/**
	 * Used when a merge chain stops at a merge with no outgoing flow. The flow gets a fresh end
	 * event as its destination and goes only into the origin's outgoing list, with nothing in the
	 * incoming map; its origin is set later, when the origin object is processed.
	 */
	private void transformMergeInNestedLooped(ModelSequenceFlow modelSeqenceFlow, ModelMicroflowObject origin,
			Map<ModelMicroflowObject, List<Flow>> outgoingFlows) {
		// text value of enumeration
		String caseValueAsString = modelSeqenceFlow.caseValue().stringRepresentation();
		Flow flow = new Flow(caseValueAsString, modelSeqenceFlow.isErrorHandler());

		List<Flow> outgoing = null;
		if (outgoingFlows.containsKey(origin)) {
			outgoing = outgoingFlows.get(origin);
		} else {
			outgoing = new ArrayList<Flow>();
		}
		outgoing.add(flow);
		outgoingFlows.put(origin, outgoing);
		
		List<Flow> flows = new ArrayList<Flow>();
		flows.add(flow);
		flow.setDestination(new EndEvent(flows, RandomUuid.weakUuid()));
	}
 
	/**
	 * Walks up the container chain until a server-side microflow is found; returns the argument
	 * itself when it already is one.
	 */
	private ModelServerSideMicroflow findServerSideMicroflow(ModelElement microflowObjectCollection){
		while(!(microflowObjectCollection instanceof ModelServerSideMicroflow)){
			microflowObjectCollection = microflowObjectCollection.getContainer();
		}
		return (ModelServerSideMicroflow) microflowObjectCollection;
	}
	
	/**
	 * Expects at least one outgoing flow in the map for the start event. Only the first flow is
	 * given the new start event as its origin here.
	 */
	private MicroflowObject processStartEvent(ModelStartEvent microflowObject,
			Map<ModelMicroflowObject, List<Flow>> outgoingFlows, List<MicroflowObject> microflowObjects) {
		List<Flow> outgoing = outgoingFlows.get(microflowObject);
		StartEvent startedEvent = new StartEvent(outgoing, RandomUuid.weakUuid());
		MicroflowObject startActivity = startedEvent;

		outgoing.get(0).setOrigin(startedEvent);
		microflowObjects.add(startActivity);
		return startActivity;
	}

	private void processEventWithIncomingFlows(ModelMicroflowObject microflowObject,
			Map<ModelMicroflowObject, List<Flow>> incomingFlows, List<MicroflowObject> microflowObjects) {
		// Events with no incoming flow are still built, with an empty list.
		List<Flow> incoming = incomingFlows.get(microflowObject);
		if (incoming == null) {
			incoming = Collections.emptyList();
		}
		MicroflowObject endEvent = null;
		
		if (microflowObject instanceof ModelBreakEvent) {
			endEvent = new BreakEvent(incoming, ((ModelBreakEvent) microflowObject).id());
		} else if (microflowObject instanceof ModelContinueEvent) {
			// A continue event becomes a plain end event with a random id rather than its model
			// id, and with no return value.
			endEvent = new EndEvent(incoming, RandomUuid.weakUuid());
		} else if (microflowObject instanceof ModelErrorEvent) {
			endEvent = new ErrorEvent(incoming, ((ModelErrorEvent) microflowObject).id());
		} else if (microflowObject instanceof ModelEndEvent) {
			ModelEndEvent e = (ModelEndEvent) microflowObject;
			// An absent return value and an empty one are treated alike: both leave the expression
			// null, which Option.apply turns into an empty option.
			String returnValue = e.returnValue().getOrElse(() -> "");
			MxExpressionImpl expr = "".equals(returnValue) ? null : LanguageParserUtil.parseMxExpression(microflowActionFactory.getComponent(), returnValue);
			endEvent = new EndEvent(incoming, e.id(), Option.apply(expr));
		} else {
			// Not reached from createMicroflowStructure, whose type checks let only the four
			// handled kinds through.
			throw new DravivoRuntimeException( "Unexpected event type '" + microflowObject.getClass().getSimpleName() + "'");
		}
		for (Flow flow : incoming) {
			flow.setDestination(endEvent);
		}
		microflowObjects.add(endEvent);
	}

	/**
	 * Returns the virtual start event when the activity has no incoming flow, and null otherwise,
	 * so the caller can pick the start object.
	 */
	private MicroflowObject processActivity(String identifier, ModelMicroflowObject microflowObject,
			Map<ModelMicroflowObject, List<Flow>> incomingFlows, Map<ModelMicroflowObject, List<Flow>> outgoingFlows,
			List<MicroflowObject> microflowObjects) {
		List<Flow> incoming = incomingFlows.get(microflowObject);
		List<Flow> outgoing = outgoingFlows.get(microflowObject);
		Activity activity = new Activity(incoming, outgoing, microflowObject.id());
		// The action is built before any wiring, so a failure here stops before anything is added
		// to microflowObjects.
		MicroflowAction microflowAction = this.microflowActionFactory.createMicroflowAction(microflowObject, identifier);
		activity.setMicroflowAction(microflowAction);

		MicroflowObject startActivity = null; 
		
		// An activity with no incoming flow is treated as an entry point: a new flow links a
		// virtual start event to it, and that list replaces the null list given to the
		// constructor.
		if (incoming != null) {
			for (Flow incomingFlow : incoming) {
				incomingFlow.setDestination(activity);
			}
		} else {
			Flow flow = new Flow();
			StartEvent virtualStartEvent = new StartEvent(Lists.newArrayList(flow), RandomUuid.weakUuid());
			flow.setOrigin(virtualStartEvent);
			flow.setDestination(activity);
			activity.setIncomingFlows(Lists.newArrayList(flow));
			startActivity = virtualStartEvent;
			microflowObjects.add(startActivity);
		}
		// An activity with no outgoing flow gets a virtual end event the same way, so it has a
		// flow to an end event.
		if (outgoing != null) {
			for (Flow outgoingFlow : outgoing) {
				outgoingFlow.setOrigin(activity);
			}
		} else {
			Flow flow = new Flow();
			EndEvent virtualEndEvent = new EndEvent(Lists.newArrayList(flow), RandomUuid.weakUuid());
			flow.setOrigin(activity);
			flow.setDestination(virtualEndEvent);
			activity.setOutgoingFlows(Lists.newArrayList(flow));
			microflowObjects.add(virtualEndEvent);
		}
		// Any virtual events are added to the list before their activity.
		microflowObjects.add(activity);
		return startActivity;
	}

	/**
	 * Only action activities can be disabled; splits, other activities and null all give false.
	 */
	private boolean isDisabledActivity(ModelMicroflowObject modelMicroflowObject) {
		return modelMicroflowObject instanceof ModelActionActivity && ((ModelActionActivity) modelMicroflowObject).disabled();
	}

	/**
	 * Skips chains of disabled activities by following each one's first outgoing flow that is not
	 * an error handler; for B in A -> disabled B -> disabled C -> D, it returns D. A non-disabled
	 * argument is returned unchanged, and null is returned when a disabled activity has no such
	 * flow, since null counts as not disabled.
	 */
	private ModelMicroflowObject findEnabledDestination(ModelMicroflowObject modelMicroflowObject) {
		ModelMicroflowObject currentObject = modelMicroflowObject;
		boolean isDisabledActivity = isDisabledActivity(currentObject);
		while (isDisabledActivity) {
			// Take the connected flow
			List<ModelSequenceFlow> list = CollectionConverters.asJava(currentObject.outgoingSequenceFlows()).stream()
					.filter(flow -> !flow.isErrorHandler())
					.collect(Collectors.toList());
			
			currentObject = (list.size() > 0) ? list.get(0).destination() : null;
			isDisabledActivity = isDisabledActivity(currentObject);
		}
		return currentObject;
	}
}
