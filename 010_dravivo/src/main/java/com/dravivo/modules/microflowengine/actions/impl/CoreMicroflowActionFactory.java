/*
 * Turns microflow action definitions from the model into executable MicroflowAction objects.
 * createMicroflowAction checks the runtime type of the model action and hands it to a builder for
 * that kind. Each builder reads variable names and expression strings from the model and parses
 * the expression text with parseMxExpression. Data types and entity metadata come from the
 * LocalComponent's core and store, and Java collections are converted to Scala ones for the action
 * constructors. The factory keeps no state between calls, and getClasses names the same sixteen
 * model classes that the dispatch chain handles.
 */
package com.dravivo.modules.microflowengine.actions.impl;

import static com.dravivo.languages.LanguageParser.parseMxExpression;

import com.google.common.collect.Sets;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.LogLevel;
import com.dravivo.model.codeactions.ModelCodeActionParameter;
import com.dravivo.model.javaactions.ModelJavaAction;
import com.dravivo.model.javaactions.ModelJavaActionParameter;
import com.dravivo.model.microflows.ModelActionActivity;
import com.dravivo.model.microflows.ModelAggregateListAction;
import com.dravivo.model.microflows.ModelAssociationRetrieveSource;
import com.dravivo.model.microflows.ModelCastAction;
import com.dravivo.model.microflows.ModelChangeListAction;
import com.dravivo.model.microflows.ModelChangeMembersAction;
import com.dravivo.model.microflows.ModelChangeObjectAction;
import com.dravivo.model.microflows.ModelChangeVariableAction;
import com.dravivo.model.microflows.ModelCommitAction;
import com.dravivo.model.microflows.ModelConstantRange;
import com.dravivo.model.microflows.ModelCreateListAction;
import com.dravivo.model.microflows.ModelCreateObjectAction;
import com.dravivo.model.microflows.ModelCreateVariableAction;
import com.dravivo.model.microflows.ModelCustomRange;
import com.dravivo.model.microflows.ModelDatabaseRetrieveSource;
import com.dravivo.model.microflows.ModelDeleteAction;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelInspectAttribute;
import com.dravivo.model.microflows.ModelJavaActionCallAction;
import com.dravivo.model.microflows.ModelJavaActionParameterMapping;
import com.dravivo.model.microflows.ModelListOperation;
import com.dravivo.model.microflows.ModelListOperationAction;
import com.dravivo.model.microflows.ModelLogLevel;
import com.dravivo.model.microflows.ModelLogMessageAction;
import com.dravivo.model.microflows.ModelMemberChange;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.microflows.ModelMicroflowCall;
import com.dravivo.model.microflows.ModelMicroflowCallAction;
import com.dravivo.model.microflows.ModelMicroflowCallParameterMapping;
import com.dravivo.model.microflows.ModelRetrieveAction;
import com.dravivo.model.microflows.ModelRollbackAction;
import com.dravivo.model.microflows.ModelSequenceFlow;
import com.dravivo.model.microflows.ModelSortItem;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.SubMicroflowAction;
import com.dravivo.modules.microflowengine.actions.actioncall.JavaAction;
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.JavaActionParameterValueFactory;
import com.dravivo.modules.microflowengine.actions.list.AggregateAction;
import com.dravivo.modules.microflowengine.actions.list.ChangeListAction;
import com.dravivo.modules.microflowengine.actions.list.ListOperationAction;
import com.dravivo.modules.microflowengine.actions.mxobject.CastAction;
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeAction;
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeActionItem;
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeActionItem.ChangeType;
import com.dravivo.modules.microflowengine.actions.mxobject.CommitAction;
import com.dravivo.modules.microflowengine.actions.mxobject.CreateChangeAction;
import com.dravivo.modules.microflowengine.actions.mxobject.DeleteAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveFromCacheAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RollbackAction;
import com.dravivo.modules.microflowengine.actions.other.LogMessageAction;
import com.dravivo.modules.microflowengine.actions.variable.CreateOrChangeVariableAction;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import scala.collection.JavaConverters;

public class CoreMicroflowActionFactory implements MicroflowActionFactory {

  /**
   * Builds a new mutable HashSet on each call. Its members match the instanceof chain in
   * createMicroflowAction one for one, so a class listed here but not dispatched there would end
   * in the "Unknown model microflow action type" exception.
   */
  public static Set<Class<? extends ModelMicroflowAction>> getClasses() {
    return Sets.newHashSet(
        ModelJavaActionCallAction.class,
        ModelMicroflowCallAction.class,
        ModelChangeListAction.class,
        ModelCreateListAction.class,
        ModelListOperationAction.class,
        ModelAggregateListAction.class,
        ModelCastAction.class,
        ModelChangeObjectAction.class,
        ModelCreateObjectAction.class,
        ModelCommitAction.class,
        ModelDeleteAction.class,
        ModelRetrieveAction.class,
        ModelRollbackAction.class,
        ModelChangeVariableAction.class,
        ModelCreateVariableAction.class,
        ModelLogMessageAction.class);
  }

  @Override
  public MicroflowAction createMicroflowAction(LocalComponent source, ModelMicroflowAction action) {
    // The cast runs for every action, although only the cast-action branch uses the container, so
    // each action's container must be a ModelActionActivity or a ClassCastException is raised
    // before dispatch.
    final ModelActionActivity container = (ModelActionActivity)action.getContainer();
    MicroflowAction microflowAction = null;

    // The first matching instanceof branch wins. Change-variable and create-variable actions share
    // one builder: the first passes value and changeVariableName, the second initialValue and
    // variableName. Any type not listed throws DravivoRuntimeException with the class name.
    if (action instanceof ModelJavaActionCallAction)
      microflowAction = createJavaAction(source, (ModelJavaActionCallAction)action);
    else if (action instanceof ModelMicroflowCallAction)
      microflowAction = createSubMicroflowAction(source, (ModelMicroflowCallAction)action);
    else if (action instanceof ModelChangeListAction)
      microflowAction = createChangeListAction(source, (ModelChangeListAction)action);
    else if (action instanceof ModelCreateListAction)
      microflowAction = createCreateListAction((ModelCreateListAction)action);
    else if (action instanceof ModelListOperationAction)
      microflowAction = createListOperationAction(source, (ModelListOperationAction)action);
    else if (action instanceof ModelAggregateListAction)
      microflowAction = createAggregateAction(source, (ModelAggregateListAction)action);
    else if (action instanceof ModelCastAction)
      microflowAction = createCastAction((ModelCastAction)action, container);
    else if (action instanceof ModelChangeObjectAction)
      microflowAction = createChangeAction(source, (ModelChangeObjectAction)action);
    else if (action instanceof ModelCreateObjectAction)
      microflowAction = createCreateChangeAction(source, (ModelCreateObjectAction)action);
    else if (action instanceof ModelCommitAction)
      microflowAction = createCommitAction(source, (ModelCommitAction)action);
    else if (action instanceof ModelDeleteAction)
      microflowAction = createDeleteAction(source, (ModelDeleteAction)action);
    else if (action instanceof ModelRetrieveAction)
      microflowAction = createRetrieveAction(source, (ModelRetrieveAction)action);
    else if (action instanceof ModelRollbackAction)
      microflowAction = createRollbackAction(source, (ModelRollbackAction)action);
    else if (action instanceof ModelChangeVariableAction)
      microflowAction = createCreateOrChangeVariableAction(source, ((ModelChangeVariableAction)action).value(), ((ModelChangeVariableAction)action).changeVariableName());
    else if (action instanceof ModelCreateVariableAction)
      microflowAction = createCreateOrChangeVariableAction(source, ((ModelCreateVariableAction)action).initialValue(), ((ModelCreateVariableAction)action).variableName());
    else if (action instanceof ModelLogMessageAction)
      microflowAction = createLogMessageAction(source, (ModelLogMessageAction)action);
    else
      throw new DravivoRuntimeException("Unknown model microflow action type '" + action.getClass().getName() + "'.");

    return microflowAction;
  }

  /**
   * Resolves the called Java action's definition by name from the store, turns each declared
   * parameter type and the return type into IDataType through core, and builds value expressions
   * from the call's parameter mappings.
   */
  @SuppressWarnings("unchecked")
private MicroflowAction createJavaAction(LocalComponent source, ModelJavaActionCallAction action) {

    List<ModelJavaActionParameterMapping> javaActionParameterMappings = action.getParameterMappings();
    String name = action.getJavaAction();

    // LinkedHashMap keeps the parameters in the order the Java action definition declares them.
    // The values map below is keyed by name only and uses a plain HashMap.
    Map<String, IDataType> parameterDataTypes = new LinkedHashMap<>();
    ModelJavaAction javaAction = source.store().getJavaActions().get(name);
    for (ModelCodeActionParameter variable : javaAction.getActionParameters()) {
      // Each declared parameter is cast to ModelJavaActionParameter, so a parameter of another
      // ModelCodeActionParameter subtype would fail here.
      ModelJavaActionParameter param = (ModelJavaActionParameter) variable;
      parameterDataTypes.put(param.getName(), source.core().createDataType(param.getType()));
    }

    Map<String, MxExpression> parameterValues = new HashMap<>();
    for (ModelJavaActionParameterMapping javaActionParameterMapping : javaActionParameterMappings) {
      // Only the text after the last dot of the mapped parameter is kept, so "Mod.Act.Count"
      // becomes "Count". substringAfterLast returns an empty string when there is no dot. If two
      // mappings share a short name, the later one overwrites the earlier.
      parameterValues.put(StringUtils.substringAfterLast(javaActionParameterMapping.getParameter(), "."), JavaActionParameterValueFactory.create(source, javaActionParameterMapping.getParameterValue()));
    }

    IDataType returnType = source.core().createDataType(javaAction.getReturnType());

    // mapAsScalaMap wraps the Java maps as Scala mutable maps without copying them.
    return new JavaAction(source, name, JavaConverters.mapAsScalaMap(parameterDataTypes), JavaConverters.mapAsScalaMap(parameterValues), returnType, action.getOutputVariableName());
  }

  protected MicroflowAction createSubMicroflowAction(LocalComponent source, ModelMicroflowCallAction action) {
    ModelMicroflowCall microflowCall = action.getMicroflowCall();

    List<ModelMicroflowCallParameterMapping> params = microflowCall.getParameterMappings();
    Map<String, MxExpression> parameterMappings = new HashMap<>();
    // A parameter name with exactly three dot-separated parts is cut to its last part:
    // "Mod.Flow.Input" becomes "Input". Names with any other number of parts, such as "Input" or
    // "A.B", are kept whole. Each argument string is parsed into an MxExpression.
    for(ModelMicroflowCallParameterMapping param : params)
      parameterMappings.put(param.getParameter().split("\\.").length == 3 ? StringUtils.substringAfterLast(param.getParameter(), ".") : param.getParameter(), parseMxExpression(source, param.getArgument()));

    return new SubMicroflowAction(source, microflowCall.getMicroflow(), JavaConverters.mapAsScalaMap(parameterMappings), action.getOutputVariableName());
  }

  private MicroflowAction createChangeListAction(LocalComponent source, ModelChangeListAction action) {
    // An empty value string means no expression is given, so ChangeListAction receives null
    // instead of a parsed expression.
    MxExpression value = "".equals(action.getValue()) ? null : parseMxExpression(source, action.getValue());
    return new ChangeListAction(source, action.getChangeVariableName(), action.getType(), value);
  }

  private MicroflowAction createCreateListAction(ModelCreateListAction action) {
    // A created list is built as a variable action with no initial expression and the flag set to
    // true. createCreateOrChangeVariableAction passes false, so this is the only path that sets
    // it.
    return new CreateOrChangeVariableAction(action.getOutputVariableName(), null, true);
  }

  /**
   * A non-empty attribute path wins and is reduced through Paths.getAttributeName. Only when the
   * attribute is empty is the association name returned, unchanged.
   */
  private static String determineMemberName(ModelInspectAttribute action) {
    String attribute = action.getAttribute();
    if(! attribute.isEmpty()) {
      return Paths.getAttributeName(attribute);
    }
    return action.getAssociation();
  }

  private MicroflowAction createListOperationAction(LocalComponent source, ModelListOperationAction action) {
    ModelListOperation operation = action.getOperation();
    // Only ModelInspectAttribute operations carry an expression and a member name. For every other
    // operation both stay null, and the operation object itself is passed on.
    MxExpression expr =
        operation instanceof ModelInspectAttribute ? parseMxExpression(source, ((ModelInspectAttribute)operation).getExpression())
                                                  : null;
    String methodName =
        operation instanceof ModelInspectAttribute ? determineMemberName((ModelInspectAttribute)operation)
                                                  : null;
    return new ListOperationAction(source, methodName, expr, operation, action.getOutputVariableName());
  }

  private MicroflowAction createAggregateAction(LocalComponent source, ModelAggregateListAction action) {
    return new AggregateAction(source, action.getInputListVariableName(), action.getAggregateFunction(), action.getAttribute(), action.getOutputVariableName());
  }

  private MicroflowAction createCastAction(ModelCastAction action, ModelActionActivity container) {
    // Depends on the activity's first incoming flow starting at an inheritance split. The split's
    // variable becomes the object to cast. get(0) throws when there is no incoming flow, and the
    // cast throws when the origin is another kind of element.
    ModelSequenceFlow incomingSequenceFlow = container.getIncomingSequenceFlows().get(0);
    ModelInheritanceSplit inheritanceSplit = (ModelInheritanceSplit) incomingSequenceFlow.getOrigin();
    return new CastAction(inheritanceSplit.getSplitVariableName(), action.getOutputVariableName());
  }

  private MicroflowAction createChangeAction(LocalComponent source, ModelChangeObjectAction action) {
    List<ChangeActionItem> items = createChangeItems(source, action);
    String changeVariableName = action.getChangeVariableName();

    // The Java item list is converted to an immutable Scala List through
    // asScalaBuffer(...).toList.
    return new ChangeAction(source, action.getCommit(), changeVariableName, JavaConverters.asScalaBuffer(items).toList(), action.getRefreshInClient());
  }

  /**
   * Shared by change-object and create-object actions, since both are ModelChangeMembersAction.
   * The switch maps SET, REMOVE and ADD to their ChangeType counterparts and has no default, so
   * any other constant leaves type null.
   */
  private List<ChangeActionItem> createChangeItems(LocalComponent source, ModelChangeMembersAction action) {
    List<ChangeActionItem> items = new ArrayList<>();
    for(ModelMemberChange modelItem : action.getItems()) {
      ChangeType type = null;
      switch(modelItem.getType()) {
        case SET: type = ChangeType.SET; break;
        case REMOVE: type = ChangeType.REMOVE; break;
        case ADD: type = ChangeType.ADD; break;
      }

      // Keeps the text after the last dot: "Mod.Ent.Name" gives "Name". With no dot, lastIndexOf
      // returns -1 and substring(0) keeps the whole string, so an empty attribute stays empty.
      String attribute = modelItem.getAttribute().substring(modelItem.getAttribute().lastIndexOf(".") + 1);
      String association = modelItem.getAssociation();
      // The item's value string is parsed on every pass, with no empty-string check.
      MxExpression value = parseMxExpression(source, modelItem.getValue());
      ChangeActionItem item = new ChangeActionItem(type, attribute, association, value);
      items.add(item);
    }

    return items;
  }

  private CreateChangeAction createCreateChangeAction(LocalComponent source, ModelCreateObjectAction action) {
    // The entity name is resolved to its meta object through core before the action is built.
    return new CreateChangeAction(source, source.core().getMetaObject(action.getEntity()), action.getCommit(), action.getOutputVariableName(), JavaConverters.asScalaBuffer(createChangeItems(source, action)).toList(), action.getRefreshInClient());
  }

  private MicroflowAction createCommitAction(LocalComponent source, ModelCommitAction action) {
    return new CommitAction(source, action.getCommitVariableName(), action.getWithEvents(), action.getRefreshInClient());
  }

  private MicroflowAction createDeleteAction(LocalComponent source, ModelDeleteAction action) {
    return new DeleteAction(source, action.getDeleteVariableName(), action.getRefreshInClient());
  }

  private MicroflowAction createRetrieveAction(LocalComponent source, ModelRetrieveAction action) {
    // The data type is resolved once from the retrieve source and used by both the association
    // branch and the database branch.
    IDataType retrieveSourceDataType = source.core().createDataType(action.getRetrieveSource().getDataType());
    String outputVariableName = action.getOutputVariableName();

    // An association source reads along an association from a start variable. Any other source is
    // cast to ModelDatabaseRetrieveSource below.
    if(action.getRetrieveSource() instanceof ModelAssociationRetrieveSource) {
      ModelAssociationRetrieveSource modelAssociationRetrieveSource = (ModelAssociationRetrieveSource)action.getRetrieveSource();
      return new RetrieveFromCacheAction(source, retrieveSourceDataType, outputVariableName,
                                         modelAssociationRetrieveSource.getStartVariableName(),
                                         modelAssociationRetrieveSource.getAssociation());
    } else {
      ModelDatabaseRetrieveSource retrieveSource = (ModelDatabaseRetrieveSource)action.getRetrieveSource();
      // Each carriage return and line feed becomes one space, so a constraint split over several
      // lines becomes a single line. "[a=1]\r\n[b=2]" becomes "[a=1]  [b=2]" with two spaces.
      String xPathConstraint = retrieveSource.getXPathConstraint().replaceAll("[\r\n]", " ");

      // Keeps the sort items in model order, with paths converted by getClientPath(false). Putting
      // a repeated path again replaces its sort order but keeps its first position in the
      // LinkedHashMap.
      Map<String, String> sortings = new LinkedHashMap<>();
      for (ModelSortItem sortingItem : retrieveSource.getSortItemList().getItems()) {
        sortings.put(new AttributePath(sortingItem.getAttributePath()).getClientPath(false), sortingItem.getSortOrder().stringValue());
      }
      if(retrieveSource.getRange() instanceof ModelConstantRange) {
        ModelConstantRange modelConstantRange = (ModelConstantRange)retrieveSource.getRange();
        // A constant range takes the single-object flag from the model and passes no limit or
        // offset expressions.
        return new RetrieveByXPathAction(source, modelConstantRange.getSingleObject(), xPathConstraint, sortings,
                                         retrieveSourceDataType, outputVariableName, null, null);
      } else if(retrieveSource.getRange() instanceof ModelCustomRange) {
        ModelCustomRange modelCustomRange = (ModelCustomRange)retrieveSource.getRange();
        // In a custom range, empty limit or offset strings become null. The single-object flag is
        // fixed at false.
        MxExpression limitExpression = "".equals(modelCustomRange.getLimitExpression()) ? null : parseMxExpression(source, modelCustomRange.getLimitExpression());
        MxExpression offsetExpression = "".equals(modelCustomRange.getOffsetExpression()) ? null : parseMxExpression(source, modelCustomRange.getOffsetExpression());
        return new RetrieveByXPathAction(source, false, xPathConstraint, sortings, retrieveSourceDataType,
                                         outputVariableName, limitExpression, offsetExpression);
      }
    }

    // Reached only for a database source whose range is neither a constant range nor a custom
    // range. The exception carries no message.
    throw new DravivoRuntimeException();
  }

  private MicroflowAction createRollbackAction(LocalComponent source, ModelRollbackAction action) {
    return new RollbackAction(source, action.getRollbackVariableName(), action.getRefreshInClient());
  }

  private MicroflowAction createCreateOrChangeVariableAction(LocalComponent source, String value, String name) {
    // An empty value string yields a null expression. The false flag separates this path from list
    // creation, which passes true.
    MxExpression expr = "".equals(value) ? null : parseMxExpression(source, value);
    return new CreateOrChangeVariableAction(name, expr, false);
  }

  private MicroflowAction createLogMessageAction(LocalComponent source, ModelLogMessageAction action) {
    LogLevel logLevel = getLevel(action.getLevel());
    // An empty node string means no node expression. Otherwise the node text is parsed like any
    // other expression.
    MxExpression node = action.getNode().isEmpty() ? null : parseMxExpression(source, action.getNode());
    // MicroflowUtil builds one expression list from the message template. The raw template text is
    // passed alongside it, together with the stack-trace flag.
    List<MxExpression> arguments = MicroflowUtil.createMicroflowExpressionsFromTemplate(source, action.getMessageTemplate());
    return new LogMessageAction(source.core(), logLevel, node, action.getMessageTemplate().getText(), JavaConverters.asScalaBuffer(arguments).toList(), action.getIncludeLatestStackTrace());
  }

  /**
   * Maps each model log level to the LogLevel of the same name. A constant not listed reaches the
   * default and throws, and a null argument throws NullPointerException at the switch before any
   * case is checked.
   */
  private LogLevel getLevel(ModelLogLevel modelLogLevel) {
    switch(modelLogLevel) {
      case CRITICAL: return LogLevel.CRITICAL;
      case ERROR: return LogLevel.ERROR;
      case INFO: return LogLevel.INFO;
      case WARNING: return LogLevel.WARNING;
      case DEBUG: return LogLevel.DEBUG;
      case TRACE: return LogLevel.TRACE;
      default: throw new DravivoRuntimeException("Unknown log level '" + modelLogLevel + "'");
    }
  }
}
