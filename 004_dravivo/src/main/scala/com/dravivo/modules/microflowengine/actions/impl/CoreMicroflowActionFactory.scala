/*
 * Turns modelled microflow actions into runnable actions for the runtime's main component. The
 * framework calls `create` for each model action whose class is in `supported`.
 * `createMicroflowAction` then picks a builder by the action's concrete type. Each builder parses
 * optional expression strings through `parseExpression`, reduces qualified member names to their
 * last segment, and drops blank output variable names. Java action calls and microflow calls
 * become background actions when queue settings are present; in that case they share the lazily
 * read `useSystemContext` flag and take their queue name from `getQueueName`. Unknown action
 * types, retrieve sources, ranges, parameter kinds, change item types and log levels all end in a
 * `DravivoRuntimeException`.
 */
package com.dravivo.modules.microflowengine.actions.impl

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.languages.LanguageParserUtil.parseMxExpression
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.logging.LogLevel
import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows._
import com.dravivo.model.queues.ModelQueueSettings
import com.dravivo.modelstorage.ModelElement
import com.dravivo.modules.microflowengine.actions._
import com.dravivo.modules.microflowengine.actions.actioncall.{BackgroundJavaAction, ForegroundJavaAction}
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.JavaActionParameterValueFactory
import com.dravivo.modules.microflowengine.actions.list.{AggregateAction, ChangeListAction, ListOperationAction}
import com.dravivo.modules.microflowengine.actions.mxobject._
import com.dravivo.modules.microflowengine.actions.other.LogMessageAction
import com.dravivo.modules.microflowengine.actions.variable.CreateOrChangeVariableAction
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.util.paths.AttributePath
import org.apache.commons.lang3.StringUtils
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.collection.immutable.ListMap
import scala.jdk.CollectionConverters._

/**
 * Registered as an OSGi component that offers the action factory service; activation injects the
 * runtime, which later supplies the main component and the project settings.
 */
@Component(service=Array(classOf[MicroflowActionFactory]))
class CoreMicroflowActionFactory @Activate()(@Reference runtime: MxRuntime) extends MicroflowActionFactory {

  /**
   * Read from the project settings only when the first background Java action or microflow call is
   * built, not at activation, and then kept for the life of this factory.
   */
  lazy private val useSystemContext: Boolean =
    runtime.getModelProjectStore.getProjectSettings.modelSettings().useSystemContextForBackgroundTasks

  /**
   * Shares the companion's class set, and each class in it has a matching case in
   * `createMicroflowAction`.
   */
  override val supported: Set[Class[_ <: ModelMicroflowAction]] = CoreMicroflowActionFactory.getClasses

  /**
   * Every action is built against the runtime's main component, whatever the model action belongs
   * to.
   */
  override def create(modelAction: ModelMicroflowAction): MicroflowAction =
    createMicroflowAction(runtime.getMainComponent, modelAction)

  /**
   * Cases are tried in order, so if one model type extends another listed here, the earlier case
   * wins. Change-variable and create-variable actions share one builder and differ only in which
   * expression and name they pass. A cast action also needs its enclosing activity.
   */
  private def createMicroflowAction(component: LocalComponent, modelAction: ModelMicroflowAction): MicroflowAction = {
    modelAction match {
      case javaActionCall: ModelJavaActionCallAction =>
        createJavaAction(component, javaActionCall)
      case microflowCall: ModelMicroflowCallAction =>
        createCallMicroflowAction(component, microflowCall)
      case changeList: ModelChangeListAction =>
        createChangeListAction(component, changeList)
      case createList: ModelCreateListAction =>
        createCreateListAction(createList)
      case listOperationAction: ModelListOperationAction =>
        createListOperationAction(component, listOperationAction)
      case aggregateAction: ModelAggregateListAction =>
        createAggregateAction(component, aggregateAction)
      case castAction: ModelCastAction =>
        createCastAction(castAction, castAction.getContainer.asInstanceOf[ModelActionActivity])
      case changeAction: ModelChangeObjectAction =>
        createChangeAction(component, changeAction)
      case createChangeAction: ModelCreateObjectAction =>
        createCreateChangeAction(component, createChangeAction)
      case commitAction: ModelCommitAction =>
        createCommitAction(component, commitAction)
      case deleteAction: ModelDeleteAction =>
        createDeleteAction(component, deleteAction)
      case retrieveAction: ModelRetrieveAction =>
        createRetrieveAction(component, retrieveAction)
      case rollbackAction: ModelRollbackAction =>
        createRollbackAction(component, rollbackAction)
      case changeMemberAction: ModelChangeVariableAction =>
        createCreateOrChangeVariableAction(component, changeMemberAction.value, changeMemberAction.changeVariableName)
      case createMemberAction: ModelCreateVariableAction =>
        createCreateOrChangeVariableAction(component, createMemberAction.initialValue, createMemberAction.variableName)
      case logMessageAction: ModelLogMessageAction =>
        createLogMessageAction(component, logMessageAction)
      case _ =>
        throw new DravivoRuntimeException("Unknown model microflow action type '" + modelAction.getClass.getName + "'.")
    }
  }

  /**
   * A missing or empty string gives None. For example, Some("") and None both give None, while
   * Some("$x + 1") is parsed against the component. Callers wrap possibly null strings in Option
   * first, so null ends up as None too.
   */
  protected def parseExpression(component: LocalComponent, expression: Option[String]): Option[MxExpressionImpl] = {
    expression match {
      case Some(expressionValue) if expressionValue.nonEmpty =>
        Some(parseMxExpression(component, expressionValue)).asInstanceOf[Option[MxExpressionImpl]]
      case _ =>
        None
    }
  }

  /**
   * `javaAction.get` throws if the call names no Java action. Each declared parameter is paired
   * with a runtime data type built from its model type; any parameter that is not a plain model
   * parameter aborts the build.
   */
  private def createJavaAction(component: LocalComponent, action: ModelJavaActionCallAction): MicroflowAction = {
    val javaActionName = action.javaAction.get
    val javaAction = component.store.javaActions.apply(javaActionName)
    val parameterTypes: Seq[(String, IDataType)] = javaAction.actionParameters.toSeq.map {
      case modelParameter: com.dravivo.model.javaactions.ModelJavaActionParameter =>
        (modelParameter.name, component.core.createDataType(modelParameter.`type`))
      case typeParameter =>
        throw new DravivoRuntimeException("Unknown Java action parameter: '" + typeParameter.getClass.getName + "'")
    }
    val parameterMappings = action.parameterMappings.map { mapping =>
      // Keeps only the text after the last dot, so "Module.Action.Input" maps to "Input"; a name
      // with no dot yields an empty string under commons-lang3 rules.
      val name = StringUtils.substringAfterLast(mapping.parameter, ".")
      val value = JavaActionParameterValueFactory.create(component, mapping.parameterValue)
      name -> value
    }.toMap

    // With no queue settings the action runs in the foreground and gets the return type and output
    // variable. Otherwise it is queued with the settings' queue and retry, and it gets no output
    // variable.
    action.queueSettings match {
      case settings if settings.isEmpty =>
        new ForegroundJavaAction(component, javaActionName, parameterTypes, parameterMappings, component.core.createDataType(javaAction.returnType), getOutputVariableName(action.outputVariableName))
      case settings =>
        new BackgroundJavaAction(component, javaActionName, parameterTypes, parameterMappings, getQueueName(settings.get, javaActionName), settings.get.retry, useSystemContext)
    }
  }

  /**
   * Null, empty or whitespace-only names give None; for example "Result" gives Some("Result") and
   * "  " gives None.
   */
  private def getOutputVariableName(outputVariableName: String): Option[String] =
    Some(outputVariableName).filter(name => StringUtils.isNotBlank(name))

  /**
   * Builds a sub-microflow call. Arguments that are null or empty map to a null expression rather
   * than being left out of the parameter map.
   */
  private def createCallMicroflowAction(component: LocalComponent, action: ModelMicroflowCallAction): MicroflowAction = {
    val microflowCall = action.microflowCall
    val parameterMappings = microflowCall.parameterMappings.map { mapping =>
      // Only a name with exactly three dotted parts is shortened: "Mod.Flow.Amount" gives
      // "Amount", while "Amount" or "A.B" are kept whole.
      val name = mapping.parameter.split("\\.") match {
        case Array(_, _, parameterName) => parameterName
        case _ => mapping.parameter
      }
      name -> parseExpression(component, Option(mapping.argument)).orNull
    }.toMap
    val microflowName: String = microflowCall.microflow.get

    // Same foreground-or-queued split as for Java actions: queued calls get the queue name, retry
    // settings and the shared system-context flag, but no output variable.
    microflowCall.queueSettings match {
      case settings if settings.isEmpty =>
        new SubMicroflowAction(component, microflowName, parameterMappings, getOutputVariableName(action.outputVariableName))
      case settings =>
        new BackgroundMicroflowAction(component, microflowName, parameterMappings, getQueueName(settings.get, microflowName), settings.get.retry, useSystemContext)
    }
  }

  /**
   * The exception is built only when the queue is None, because `getOrElse` takes its default by
   * name. The message names the action and, through `getDescription`, the documents that enclose
   * the settings.
   */
  private def getQueueName(settings: ModelQueueSettings, actionName: String): String = {
    settings.queue.getOrElse(
      throw new DravivoRuntimeException("The action '" + actionName + "'" + getDescription(settings) + " has queue settings defined, but the queue name is" +
      " missing.")
    )
  }

  /**
   * Walks from the element up through its containers, which may include the element itself, until
   * a container is absent, and keeps the qualified names of those that are documents, innermost
   * first. For example, one document "Mod.Flow" gives " (Mod.Flow)", two give " (A, B)", and none
   * gives "".
   */
  private def getDescription(element: ModelElement): String = {
    // Walk up the container chain and collect the qualified names of the enclosing documents.
    val parents = LazyList.iterate(Option(element))(p => p.flatMap(_.container.apply())).takeWhile(_.isDefined).flatten
    val namesStack =
      parents.collect {
        case named: com.dravivo.model.projects.ModelDocument =>
          named.qualifiedName
      }
    if (namesStack.isEmpty) "" else namesStack.mkString(" (", ", ", ")")
  }

  /**
   * The change value expression is optional and passed on as an Option.
   */
  private def createChangeListAction(component: LocalComponent, action: ModelChangeListAction): MicroflowAction = {
    new ChangeListAction(component, action.changeVariableName, action.`type`, parseExpression(component, action.value))
  }

  /**
   * Only the output variable name is used. Unlike the variable actions built later, it passes a
   * null expression and true for the last flag.
   */
  private def createCreateListAction(
    createListAction: ModelCreateListAction
  ): MicroflowAction = {
    new CreateOrChangeVariableAction(createListAction.outputVariableName, null, true)
  }

  /**
   * Each operation kind fills up to three slots: a first expression, a second expression and a
   * member name. Unlisted operations leave all three empty, and empty slots reach the action as
   * null.
   */
  private def createListOperationAction(component: LocalComponent, action: ModelListOperationAction): ListOperationAction = {
    val (expression, expression2, memberName) = action.operation match {
      case opAction: ModelInspectAttribute =>
        // Prefers the attribute's plain name and falls back to the association; if neither is set,
        // `get` throws.
        val attributeMemberName = opAction.attribute.map(AttributePath.attributeName).orElse(opAction.association).get
        (
          parseExpression(component, Option(opAction.expression)),
          None,
          Option(attributeMemberName)
        )
      case opAction: ModelExpressionListOperation =>
        (parseExpression(component, Option(opAction.expression)), None, None)
      // For a range, the offset expression fills the first slot and the limit the second.
      case opAction: ModelListRange =>
        (
          parseExpression(component, opAction.customRange.offsetExpression),
          parseExpression(component, opAction.customRange.limitExpression),
          None
        )
      case _ =>
        (None, None, None)
    }

    new ListOperationAction(component, memberName.orNull, expression.orNull, expression2.orNull, action.operation, getOutputVariableName(action.outputVariableName))
  }

  /**
   * An absent attribute is passed as an empty string. The aggregate expression and the reduce
   * initial value are both optional and stay Options.
   */
  private def createAggregateAction(component: LocalComponent, action: ModelAggregateListAction): MicroflowAction = {
    new AggregateAction(
      component,
      action.inputListVariableName,
      action.aggregateFunction,
      action.attribute.getOrElse(""),
      parseExpression(component, action.expression),
      action.useExpression,
      parseExpression(component, action.reduceInitialValueExpression),
      action.dataType,
      getOutputVariableName(action.outputVariableName)
    )
  }

  /**
   * The variable to cast comes from the inheritance split at the origin of the activity's first
   * incoming sequence flow. That flow and its origin must be a sequence flow and an inheritance
   * split, or the casts throw.
   */
  private def createCastAction(castAction: ModelCastAction, activity: ModelActionActivity): MicroflowAction = {
    val gateway = activity.incomingSequenceFlows.head.asInstanceOf[ModelSequenceFlow].origin.asInstanceOf[ModelInheritanceSplit]
    new CastAction(gateway.splitVariableName, getOutputVariableName(castAction.outputVariableName))
  }

  /**
   * The output variable here is the changed variable's name, filtered for blanks like any output
   * name.
   */
  private def createChangeAction(component: LocalComponent, action: ModelChangeObjectAction): MicroflowAction = {
    new ChangeAction(component, action.commit, getOutputVariableName(action.changeVariableName), createChangeItems(component, action), action.refreshInClient)
  }

  /**
   * The entity named in the model is resolved to its meta object before the action is built.
   */
  private def createCreateChangeAction(component: LocalComponent, createChangeAction: ModelCreateObjectAction): MicroflowAction = {
    new CreateChangeAction(
      component,
      component.core.getMetaObject(createChangeAction.entity),
      createChangeAction.commit,
      getOutputVariableName(createChangeAction.outputVariableName),
      createChangeItems(component, createChangeAction),
      createChangeAction.refreshInClient
    )
  }

  /**
   * Passes the commit variable and both flags through unchanged.
   */
  private def createCommitAction(component: LocalComponent, action: ModelCommitAction): MicroflowAction = {
    new CommitAction(component, action.commitVariableName, action.withEvents, action.refreshInClient)
  }

  private def createDeleteAction(component: LocalComponent, action: ModelDeleteAction): MicroflowAction = {
    new DeleteAction(component, action.deleteVariableName, action.refreshInClient)
  }

  /**
   * The return type is derived from the source's data type before the source kind is checked, so
   * both retrieve kinds share it.
   */
  private def createRetrieveAction(component: LocalComponent, action: ModelRetrieveAction): MicroflowAction = {
    val outputVariable = action.outputVariableName
    val returnType = component.core.createDataType(action.retrieveSource.dataType)
    action.retrieveSource match {
      // An association source retrieves by following the association from the start variable.
      case source: ModelAssociationRetrieveSource =>
        new RetrieveFromCacheAction(
          component,
          returnType,
          getOutputVariableName(outputVariable),
          source.startVariableName,
          source.association
        )
      case source: ModelDatabaseRetrieveSource =>
        createRetrieveByXPathAction(component, source, returnType, outputVariable)
      case other =>
        throw new DravivoRuntimeException("Unknown retrieve source: '" + other.getClass.getName + "'")
    }
  }

  private def createRetrieveByXPathAction(component: LocalComponent, source: ModelDatabaseRetrieveSource, returnType: IDataType, outputVariable: String): MicroflowAction = {
    val xPathConstraint =
      // Carriage returns and line feeds each become a space, so "[a]\r\n[b]" becomes "[a]  [b]".
      // An absent constraint becomes an empty string.
      source.xPathConstraint.fold("")(_.replaceAll("[\r\n]", " "))

    // The ListMap keeps the sort items in modelled order when they are handed over as a Java map.
    val sort = source.sortItemList.items.map { sorting =>
      val path = AttributePath(sorting.attributePath).clientPath(false)
      path -> sorting.sortOrder.stringValue()
    }.to(ListMap)

    val range = source.range

    range match {
      // A constant range chooses only between a single object and all objects, and passes no limit
      // or offset.
      case oneOfAllRange: ModelConstantRange =>
        new RetrieveByXPathAction(component, oneOfAllRange.singleObject, xPathConstraint, sort.asJava, returnType, getOutputVariableName(outputVariable), None, None)
      // A custom range always fetches a list. Note the argument order: the limit expression comes
      // before the offset expression.
      case customRange: ModelCustomRange =>
        new RetrieveByXPathAction(
          component,
          false,
          xPathConstraint,
          sort.asJava,
          returnType,
          getOutputVariableName(outputVariable),
          parseExpression(component, customRange.limitExpression),
          parseExpression(component, customRange.offsetExpression)
        )
      case other =>
        throw new DravivoRuntimeException("Unknown range: '" + other.getClass.getName + "'")
    }
  }

  /**
   * Passes the rollback variable and the client refresh flag through unchanged.
   */
  private def createRollbackAction(component: LocalComponent, modelerRollbackAction: ModelRollbackAction): MicroflowAction = {
    new RollbackAction(component, modelerRollbackAction.rollbackVariableName, modelerRollbackAction.refreshInClient)
  }

  /**
   * Turns each modelled member change into an item holding its change type, member name and value
   * expression.
   */
  private def createChangeItems(component: LocalComponent, action: ModelChangeMembersAction): List[ChangeActionItem] = {
    action.items.map { item =>
      val changeType = CoreMicroflowActionFactory.createChangeType(item.`type`)
      val attributeName: Option[String] = item.attribute.map { name =>
        // Keeps the part after the last dot; with no dot, `lastIndexOf` gives -1 and the whole
        // name is kept, for example "Mod.Order.Total" gives "Total" and "Total" stays "Total".
        val index = name.lastIndexOf(".")
        name.substring(index + 1)
      }
      // Falls back to the association when no attribute is set; `get` throws if both are missing.
      val memberName = attributeName.orElse(item.association).get
      new ChangeActionItem(changeType, memberName, parseExpression(component, Option(item.value)).orNull)
    }.toList
  }

  /**
   * A null or empty expression becomes a null expression, and the last flag is false, unlike the
   * create-list case.
   */
  private def createCreateOrChangeVariableAction(component: LocalComponent, expression: String, variableName: String): MicroflowAction = {
    new CreateOrChangeVariableAction(variableName, parseExpression(component, Option(expression)).orNull, false)
  }

  /**
   * The optional node expression is null when absent. The template's argument expressions are
   * built through a Java list and converted back to a Scala list.
   */
  private def createLogMessageAction(component: LocalComponent, action: ModelLogMessageAction): MicroflowAction = {
    new LogMessageAction(
      component.core,
      CoreMicroflowActionFactory.getLevel(action.level),
      parseExpression(component, Option(action.node)).orNull,
      action.messageTemplate.text,
      MicroflowUtil.createMicroflowExpressionsFromTemplate(component, action.messageTemplate.arguments.asJava).asScala.toList,
      action.includeLatestStackTrace
    )
  }
}

object CoreMicroflowActionFactory {
  /**
   * The set of model action types this factory reports as supported; the numbers in the trailing
   * notes only label the entries.
   */
  val getClasses: Set[Class[_ <: ModelMicroflowAction]] = Set(
      classOf[ModelJavaActionCallAction],           // 0 java action call
      classOf[ModelMicroflowCallAction],            // 1 (sub) microflow call
      classOf[ModelChangeListAction],               // 2 Change list
      classOf[ModelCreateListAction],               // 3 Create list
      classOf[ModelListOperationAction],            // 4 List operation: head, tail, find, filter, ...
    classOf[ModelAggregateListAction],              // 5 Aggregate list: count, average, min, max, ...
    classOf[ModelCastAction],                       // 6 Cast action
    classOf[ModelChangeObjectAction],               // 7 Change object
    classOf[ModelCreateObjectAction],               // 8 Create object
    classOf[ModelCommitAction],                     // 9 Commit
    classOf[ModelDeleteAction],                     // 10 Delete
    classOf[ModelRetrieveAction],                   // 11 Retrieve
    classOf[ModelRollbackAction],                   // 12 Rollback
    classOf[ModelChangeVariableAction],             // 13 Change value
    classOf[ModelCreateVariableAction],             // 14 Create variable
    classOf[ModelLogMessageAction],                 // 15 Write to log
  )

  /**
   * Maps each of the three model change kinds to its runtime counterpart; any other value throws.
   */
  private def createChangeType(modelType: com.dravivo.model.microflows.ModelChangeActionItemType): ChangeActionItem.ChangeType = {
    modelType match {
      case com.dravivo.model.microflows.ModelChangeActionItemType.SET => ChangeActionItem.set
      case com.dravivo.model.microflows.ModelChangeActionItemType.ADD => ChangeActionItem.add
      case com.dravivo.model.microflows.ModelChangeActionItemType.REMOVE => ChangeActionItem.remove
      case _ => throw new DravivoRuntimeException("Unknown change action item type '" + modelType + "'")
    }
  }

  /**
   * Maps each model log level one to one onto the logging level of the same name; any other value
   * throws.
   */
  private def getLevel(level: ModelLogLevel): LogLevel = {
    level match {
      case ModelLogLevel.CRITICAL => LogLevel.CRITICAL
      case ModelLogLevel.ERROR => LogLevel.ERROR
      case ModelLogLevel.INFO => LogLevel.INFO
      case ModelLogLevel.WARNING => LogLevel.WARNING
      case ModelLogLevel.DEBUG => LogLevel.DEBUG
      case ModelLogLevel.TRACE => LogLevel.TRACE
      case _ =>
        throw new DravivoRuntimeException("Unknown log level '" + level + "'")
    }
  }
}
