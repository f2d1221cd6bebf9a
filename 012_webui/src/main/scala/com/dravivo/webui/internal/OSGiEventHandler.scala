/*
 * Routes OSGi Event Admin events into the WebUIImpl singleton and wires OSGi service references
 * into it. The component activates immediately. Declarative Services passes the runtime, log
 * manager, configuration and external runtime operation executors through the @Reference setters,
 * then calls the @Activate method to register model classes. handleEvent dispatches by topic to
 * one handler per event kind. Each handler casts the event properties it needs and forwards them
 * to WebUIImpl, except refresh events, which add feedback to the originating client context.
 */
package com.dravivo.webui.internal

import com.dravivo.basis.event.EventConstants
import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.webui.feedback.{RefreshClassFeedback, RefreshObjectFeedback}
import com.dravivo.webui.requesthandling.{ClientContext, ExternalRuntimeOperationExecutor}
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventHandler}

/**
 * Handles OSGi events based on the configuration below.
 */
@Component(
  immediate = true,
  service = Array(classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/refresh/object",
    "event.topics:String=com/dravivo/events/refresh/class",
    "event.topics:String=com/dravivo/events/model/loaded",
    "event.topics:String=com/dravivo/events/model/reloaded",
    "event.topics:String=com/dravivo/events/runtime/beforeRunning",
    "event.topics:String=com/dravivo/events/session/destroyed",
    "event.topics:String=com/dravivo/events/microflow/created",
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/clustermanagement/executing",
    "event.topics:String=com/dravivo/events/session/killed",
    "event.topics:String=com/dravivo/events/webui/updateStyling"
  )
)
class OSGiEventHandler() extends EventHandler {

  /**
   * Every setter and handler delegates to this one shared instance, so references and model state
   * end up on it rather than on this component.
   */
  val webUI = WebUIImpl.getInstance
  
  @Reference
  def setMxRuntime(mxRuntime: IMxRuntime): Unit = {
    webUI.setMxRuntime(mxRuntime)
  }
  
  @Reference
  def setLogManager(logManager: ILogManager): Unit = {
    webUI.setLogManager(logManager)
  }

  @Reference
  def setConfiguration(configuration: Configuration): Unit = {
    webUI.setConfiguration(configuration)
  }

  /**
   * MULTIPLE cardinality makes this setter run once per registered executor, so several can be
   * added.
   */
  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def registerExternalRuntimeOperationExecutor(externalRuntimeOperationExecutor: ExternalRuntimeOperationExecutor): Unit = {
    webUI.registerExternalRuntimeOperationExecutor(externalRuntimeOperationExecutor)
  }

  @Activate
  def initialize(): Unit = {
    webUI.registerModelClasses()
  }
  
  override def handleEvent(event: Event): Unit = {
    event.getTopic match {
      case EventConstants.RefreshClassTopic =>
        handleRefreshEvent(event, isRefreshClass = true)
      case EventConstants.RefreshObjectTopic =>
        handleRefreshEvent(event, isRefreshClass = false)
      case EventConstants.ModelLoadedTopic =>
        handleModelLoadedEvent(event)
      case EventConstants.RuntimeBeforeRunningTopic =>
        handleRuntimeBeforeRunningEvent()
      case EventConstants.MicroflowCreatedTopic =>
        handleMicroflowCreatedEvent(event)
      case EventConstants.ModelReloadedTopic =>
        handleModelReloadedEvent(event)
      case EventConstants.UpdateStylingTopic =>
        handleUpdateStylingEvent()
      case EventConstants.SessionKilledTopic =>
        handleSessionKilledEvent(event)
      // Any topic not matched above, including subscribed ones that have no case here, is ignored.
      case _ =>
    }
  }

  def handleRefreshEvent(event: Event, isRefreshClass: Boolean): Unit = {
    def addRefreshFeedback(context: ClientContext): Unit = {
      val feedback =
        if (isRefreshClass) {
          new RefreshClassFeedback(
            event.getProperty(EventConstants.EntityName).asInstanceOf[String])
        } else {
          // The Guid property is cast to Long and turned into an identifier through the session's
          // core, and a property of another type makes the cast throw.
          val idLong = event.getProperty(EventConstants.Guid).asInstanceOf[Long]
          val id = context.getSession.getComponent.core.createDravivoIdentifier(idLong)
          new RefreshObjectFeedback(id)
        }
      context.addFeedback(feedback)
    }

    // only refresh when the event originates from a client
    event.getProperty(EventConstants.Context) match {
      // Matching on the type also rejects a null context, so events without one are dropped
      // silently.
      case context: ClientContext => addRefreshFeedback(context)
      case _ =>
    }
  }

  def handleModelLoadedEvent(event: Event): Unit = {
    // Loaded and reloaded events read the same ModelStore property but go to separate WebUIImpl
    // handlers.
    val modelStore = event.getProperty(EventConstants.ModelStore).asInstanceOf[ProjectModelStore]
    webUI.handleModelLoadedEvent(modelStore)
  }

  def handleModelReloadedEvent(event: Event): Unit = {
    val modelStore = event.getProperty(EventConstants.ModelStore).asInstanceOf[ProjectModelStore]
    webUI.handleModelReloadedEvent(modelStore)
  }

  def handleUpdateStylingEvent(): Unit = {
    webUI.handleUpdateStylingEvent()
  }

  def handleRuntimeBeforeRunningEvent(): Unit = {
    webUI.handleRuntimeBeforeRunningEvent()
  }

  /**
   * Both properties are cast without checks, so the publisher must supply a basis Context and a
   * Microflow.
   */
  def handleMicroflowCreatedEvent(event: Event): Unit = {
    val context = event.getProperty(EventConstants.Context)
      .asInstanceOf[com.dravivo.basis.action.Context]
    val microflow = event.getProperty(EventConstants.Microflow)
      .asInstanceOf[Microflow]
    webUI.handleMicroflowCreatedEvent(context, microflow)
  }

  def handleSessionKilledEvent(event: Event): Unit = {
    val user = event.getProperty(EventConstants.User)
      .asInstanceOf[com.dravivo.basis.session.User]
    // Killed sessions go to the token handler with the user taken from the event, not to a
    // WebUIImpl event handler.
    webUI.getTokenHandler.handleSessionKilled(user)
  }
}
