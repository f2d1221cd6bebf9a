/*
 * Handles a client request to run a named microflow. It first rejects the request when any
 * requested validation GUID matches one of the context's data validations, then checks that the
 * microflow exists and that the user's roles allow it. Argument values are built according to the
 * request's applyTo mode, from either a GUID list or an XPath query, and the session's context
 * objects not already chosen are added after them. These values are matched to the microflow's
 * input parameters, and the microflow then runs either synchronously in a transaction or
 * asynchronously under a client-supplied async id.
 */
package com.dravivo.webui.actions.client;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.InternalXPathQuery;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.value.ListValue;
import com.dravivo.basis.value.DravivoValue;
import com.dravivo.basis.value.ObjectValue;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.datastorage.XPathQuery;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dravivo.util.roles.RolesUtil;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.actions.LegacyParamsUtil;
import com.dravivo.webui.feedback.LoginFeedback;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.modelextensions.ModelGridExtensions;
import com.dravivo.webui.requesthandling.ClientContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import scala.collection.immutable.Map;
import scala.concurrent.Future;
import scala.jdk.javaapi.CollectionConverters;

public class ExecuteActionAction extends ClientAction {

  private final WebUI webUI;
  private final LocalComponent component;
  private final InternalCore core;
  /**
   * One runner per action instance, used only on the async path to hold futures by their client
   * async id.
   */
  private final StoredAsyncActionRunner storedAsyncActionRunner;

  public ExecuteActionAction(InternalCore core, LocalComponent component, WebUI webUI) {
    this.webUI = webUI;
    // Registers this action under the execute-action client name so requests with that name are
    // routed here.
    setName(ClientActionNames.ExecuteAction());
    this.component = component;
    this.core = core;
    this.storedAsyncActionRunner = new StoredAsyncActionRunner(webUI);
  }

  @Override
  public Map<String, Object> execute(JSONObject request) throws Exception {
    java.util.Map<String, Object> result = new LinkedHashMap<>();
    ClientContext context = context();
    // Returns result code 551 without running anything when the request lists a GUID found among
    // the context's current data validations.
    if (hasBreakingValidations(context, request.optJSONArray("validationGuids"))) {
        result.put("result", 551);
        return ActionUtil.toScalaResult1(result);
    }

    String actionName = request.getString(ClientActionConstants.ACTION_NAME());
    // getOrElse yields null for an unknown name, which is turned into a CoreException naming the
    // user and the action.
    ModelMicroflow microflowProduct = component.store().microflows().getOrElse(actionName, () -> null);
    if (microflowProduct == null) {
        String errCollector = "User '" + context.getSession().getUser(context).getName()
            + "' attempted to execute the microflow with action name '" + actionName
            + "', which does not exist.";
        throw new CoreException(errCollector);
    }
    // shouldLogin returns false when permitted, returns true after adding login feedback for an
    // anonymous guest, and throws otherwise. On true the empty result map is returned and nothing
    // runs.
    if (this.shouldLogin(context, actionName, microflowProduct)) {
        return ActionUtil.toScalaResult1(result);
    }
    // Without an applyTo key the mode defaults to "none", so only the session's context objects
    // become arguments.
    String applyTo = "none";
    if (request.has(ClientActionConstants.APPLY_TO())) {
        applyTo = request.getString(ClientActionConstants.APPLY_TO());
    }
    String gridIdStr = request.optString(ClientActionConstants.GRID_ID());
    // The grid id is optional, and null means no grid-specific list or multi-select rules apply.
    UUID gridId = StringUtils.isNotEmpty(gridIdStr) ? UUID.fromString(gridIdStr) : null;
    List<DravivoValue> contextObjects = new ArrayList<>();
    if ("none".equals(applyTo)) {
        contextObjects.addAll(this.getObjectValues(context.getContextObjects()));
    } else if ("selection".equals(applyTo)) {
        JSONArray guidJson = request.getJSONArray(ClientActionConstants.GUIDS());
        // The set drops duplicates, so ["5","5"] yields one id. A non-numeric entry makes
        // Long.parseLong throw.
        Set<Long> uniqueGUIDs = new HashSet<>();
        for (int i = 0, len = guidJson.length(); i < len; i++) {
            uniqueGUIDs.add(Long.parseLong(guidJson.getString(i)));
        }
        List<IDravivoIdentifier> identifiers = uniqueGUIDs.stream()
            .map(this.core::createDravivoIdentifier)
            .collect(Collectors.toList());
        List<IDravivoObject> objects = this.core.retrieveIdList(context, identifiers);
        // Fewer objects than ids means some could not be retrieved. The request is marked invalid,
        // but execution continues with the objects that were found.
        if (objects.size() != identifiers.size()) {
            context.runtimeRequest()
                .foreach(mxReq -> {
                    mxReq.markAsInvalid(context);
                    return null;
                });
        }
        // One or zero selected ids pass each found object as a single object value unless the grid
        // says this action expects a list. Two or more distinct ids always become one list value.
        if (!this.doesExpectListArgument(gridId, actionName) && uniqueGUIDs.size() <= 1) {
            for (IDravivoObject obj : objects) {
                contextObjects.add(ObjectValue.apply(obj));
            }
        } else {
            contextObjects.add(ListValue.apply(objects));
        }
        // Excludes the selected ids so a context object that is also selected is not passed twice.
        this.addContextObjects(context, contextObjects, uniqueGUIDs);
    } else if ("selectionset".equals(applyTo)) {
        List<IDravivoObject> objects = this.getObjectsForSet(context, request);
        // A single object value is used only when a grid id is given, that grid is not
        // multi-select and the query returned exactly one object. Otherwise a list is passed,
        // which may be empty.
        if (gridId == null || new ModelGridExtensions.ModelGridExtension(this.webUI.getGrid(gridId)).isMultiSelect() || objects.size() != 1) {
            contextObjects.add(ListValue.apply(objects));
        } else {
            contextObjects.add(ObjectValue.apply(objects.get(0)));
        }
        Set<Long> objectIds = new HashSet<>();
        for (IDravivoObject current : objects) {
            objectIds.add(current.getId().toLong());
        }
        this.addContextObjects(context, contextObjects, objectIds);
    } else if ("set".equals(applyTo)) {
        List<IDravivoObject> objects = getObjectsForSet(context, request);
        contextObjects.add(ListValue.apply(objects));
        Set<Long> objectIds = new HashSet<>();
        for (IDravivoObject current : objects) {
            objectIds.add(current.getId().toLong());
        }
        this.addContextObjects(context, contextObjects, objectIds);
    }
    scala.collection.immutable.List productParams = this.component.microflowEngine().getMicroflowStructure(actionName).inputParameters().toList();
    // The order of contextObjects (chosen objects first, then remaining context objects) is what
    // the parameter matching receives.
    Map params = LegacyParamsUtil.guessMicroflowParams(this.core, context, productParams, CollectionConverters.asScala(contextObjects).toList());
    // The presence of an async id alone selects the asynchronous path.
    Long asyncAction = request.has(ClientActionConstants.ASYNC_ID()) ? request.getLong(ClientActionConstants.ASYNC_ID()) : null;
    if (asyncAction == null) {
        result.put("actionResult", ActionUtil.handleActionResult(context,
            this.core.microflowCall(actionName).inTransaction(true).withParamValues(params).execute(context), this.webUI));
    } else {
        // On this path the future is handed to the stored runner under the async id, and the
        // returned map carries no actionResult.
        Future future = this.core.executeMicroflowAsync(context, actionName, true, params);
        this.storedAsyncActionRunner.runWithStoreLegacy(asyncAction, context(), future);
    }
    return ActionUtil.toScalaResult1(result);
  }

  /**
   * Null means the request named no validations, so nothing blocks. Otherwise each context
   * validation GUID, in string form, is looked up among the request's entries.
   */
  private boolean hasBreakingValidations(Context context, JSONArray validationGuids) {
    if (validationGuids == null) {
      return false;
    }

    Set<String> set = new HashSet<>((Collection) validationGuids.toList());

    return context
            .getDataValidationList().stream()
            .map(DataValidationInfo::guid)
            .map(Object::toString)
            .anyMatch(set::contains);
  }

    /**
     * Without a grid there is no declaration to consult, so a single selection stays a single
     * object.
     */
    private boolean doesExpectListArgument(UUID gridId, String actionName) {
        if (gridId == null) {
            return false;
        }
        ModelGridExtensions.ModelGridExtension extension = new ModelGridExtensions.ModelGridExtension(this.webUI.getGrid(gridId));
        return extension.doesExpectListArgument(actionName);
    }

    /**
     * Sudo contexts skip the role check. Allowed roles come from the microflow's allowed user
     * roles, resolved through RolesUtil against the model store, and one shared role name is
     * enough.
     */
    private boolean shouldLogin(ClientContext context, String actionName, ModelMicroflow microflow) {
        scala.collection.immutable.Set<String> allowedRoles = CollectionConverters.asScala(RolesUtil.getActualRoles(this.webUI.getModelStore(), CollectionConverters.asJava(microflow.allowedUserRoles()))).toSet();
        Set<String> userRoles = context.getSession().getUserRolesNames();
        if (context.isSudo() || allowedRoles.exists(userRoles::contains)) {
            return false;
        }
        // The login prompt is offered only when guest login is enabled and the current user is
        // anonymous. Every other denied user is logged and gets a security UserException.
        if (this.core.getConfiguration().getEnableGuestLogin() && context.getSession().getUser(context).isAnonymous()) {
            context.addFeedback(new LoginFeedback());
            return true;
        }
        String msg = "User '" + context.getSession().getUser(context).getName() + "' attempted to execute the microflow with action name '" + actionName + "', but does not have the required permissions";
        this.webUI.getLogger().warn(msg);
        throw new UserException(UserException.ExceptionCategory.Security, "Executing action failed for security reasons: " + actionName);
    }

    /**
     * Appends the context objects whose ids are not in excludeObjects. Their order follows HashSet
     * iteration, not the order in the context.
     */
    private void addContextObjects(Context context, List<DravivoValue> contextObjects, Set<Long> excludeObjects) throws CoreException {
        Set<Long> refIds = new HashSet<>();
        for (IDravivoIdentifier mxId : context.getContextObjects()) {
            refIds.add(mxId.toLong());
        }
        refIds.removeAll(excludeObjects);

        contextObjects.addAll(
            this.getObjectValues(refIds.stream()
                .map(this.core::createDravivoIdentifier)
                .collect(Collectors.toList())));
    }

  /**
   * Retrieves objects through the core and wraps each one as an ObjectValue. A count shortfall
   * marks the runtime request invalid, as in the selection branch.
   */
  private List<DravivoValue> getObjectValues(List<IDravivoIdentifier> identifiers) throws CoreException {
    ClientContext context = context();
    List<IDravivoObject> objects = core.retrieveIdList(context, identifiers);
    if (objects.size() != identifiers.size()) {
        context.runtimeRequest()
            .foreach(mxReq -> {
                mxReq.markAsInvalid(context);
                return null;
            });
    }
    return objects.stream().map(ObjectValue::apply).collect(Collectors.toList());
  }

  /**
   * Builds an XPath from the request's path plus its constraint text, which is skipped when it is
   * the literal "null" or "[]", and then executes it with the requested sorting.
   */
  private List<IDravivoObject> getObjectsForSet(Context context, JSONObject request) throws CoreException, JSONException {
    String xPath = request.getString(ClientActionConstants.XPATH());
    String xpathConstraint = request.optString(ClientActionConstants.CONSTRAINTS());
    if (xpathConstraint != null && !"null".equals(xpathConstraint) && !"[]".equals(xpathConstraint)) {
      xPath += xpathConstraint;
    }
    JSONArray sort = request.getJSONArray(ClientActionConstants.SORT());
    // The query is created in limited XPath mode.
    InternalXPathQuery xpathQuery = core.createXPathQuery(xPath).setLimitedXPath(true);
    // Each sort entry is an [attribute, direction] pair, for example ["Name","asc"]. Only a
    // direction that parses as ASC sorts ascending, and any other sorts descending.
    for (int i = 0; i < sort.length(); i++) {
      JSONArray sortElement = sort.getJSONArray(i);
      String attribute = sortElement.getString(0);
      String direction = sortElement.getString(1);
      boolean asc = ISortExpression.SortDirection.parse(direction) == ISortExpression.SortDirection.ASC;
      ((XPathQuery) xpathQuery).addSort(attribute, asc);
    }
    return ((XPathQuery) xpathQuery).execute(context);
  }
}
