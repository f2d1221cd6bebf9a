/*
 * Implements the core API as a thin layer that checks arguments, builds actions through the action
 * factory and hands them to the action manager, both owned by the runtime's main component.
 * Synchronous calls cast and return the action manager's result. Asynchronous calls turn the Scala
 * future from the action manager into a Java Future. Java lists and maps are converted to Scala
 * collections on the way in, and Scala results are copied into new Java lists on the way out.
 * Calls that touch the runtime, directly or through cm(), need setRuntime to have run first; the
 * optional profiler is the only other state.
 */
package com.dravivo.basis.component;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.ActionFactory;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.InternalXPathQuery;
import com.dravivo.basis.action.user.ChangeAction;
import com.dravivo.basis.action.user.DeleteAction;
import com.dravivo.basis.action.user.RetrieveByPathAction;
import com.dravivo.basis.action.user.RetrieveIdListWithSchemaAction;
import com.dravivo.basis.action.user.RetrieveXPathAction;
import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.actionmanagement.BackgroundJobInfo;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.session.Session;
import com.dravivo.basis.session.SessionFactory;
import com.dravivo.basis.session.SystemSession;
import com.dravivo.basis.session.User;
import com.dravivo.basis.session.UserSession;
import com.dravivo.basis.util.DataType;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.ICore;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.ListenersRegistry;
import com.dravivo.core.conf.Configuration;
import com.dravivo.datastorage.XPathQuery;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.languages.LanguageParser;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.model.datasets.ModelDataSet;
import com.dravivo.model.datasets.ModelOqlDataSetSource;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.Exceptions;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

import scala.collection.JavaConverters;
import scala.collection.immutable.Map$;
import scala.compat.java8.FutureConverters;

/**
 * Abstract and package-private, so only classes in this package can extend it. It declares no
 * abstract methods itself, and the runtime and profiler fields are its only state.
 */
abstract class InternalCoreBase implements ICore {
    /**
     * Null until setRuntime is called; cm() and the methods that read runtime directly dereference
     * it on every call.
     */
    protected MxRuntime runtime;
    /**
     * Holds at most one profiler; registerProfiler refuses a second one until unregisterProfiler
     * sets this back to null.
     */
    private IProfiler profiler;

    /**
     * Stores the reference as given with no check; every later lookup through cm() or runtime uses
     * this value.
     */
    protected void setRuntime(MxRuntime mxRuntime) {
        runtime = mxRuntime;
    }

    /**
     * Looks the main component up on each call instead of caching it, so a runtime replaced
     * through setRuntime takes effect on the next call.
     */
    protected LocalComponent cm() {
        return runtime.getMainComponent();
    }

    /**
     * Resolved through cm() on each call, so action execution and action creation below always use
     * the current runtime's main component.
     */
    protected ActionManager actionManager() {
        return cm().actionManager();
    }

    protected ActionFactory actionFactory() {
        return cm().actionFactory();
    }

    /**
     * Registers the listener directly with the action manager; nothing here rejects a null
     * listener or a repeated registration.
     */
    public <T extends CoreAction<?>> void addListener(
            ActionListener<T> listener) {
        actionManager().register(listener);
    }

    public ListenersRegistry getListenersRegistry() {
        return cm().listenersRegistry();
    }

    /**
     * Registration goes to the main component's action registry; the class is stored there, not
     * instantiated here.
     */
    public void addUserAction(
            Class<? extends UserAction<?>> userAction) {
        cm().actionRegistry().registerUserAction(userAction);
    }

    @Override
    public boolean authenticate(IContext context, IUser user, String password)
            throws CoreException {
        // Runs the authentication action synchronously. The result is cast to Boolean and unboxed
        // on return, so a null result from the action throws NullPointerException.
        return (Boolean) actionManager().executeSync(
                actionFactory().createAuthenticateAction((Context) context,
                        user, password), true);
    }

    @Override
    public void buildException(StringBuilder builder, Throwable exception) {
        // Delegates to the shared Exceptions helper with the caller's builder; no state of this
        // class is involved.
        Exceptions.buildException(builder, exception);
    }

    public boolean change(IContext context, IDravivoObject object,
            Map<String, String> changes) throws CoreException {
        // Only context and changes are checked; a null object is passed on to the change action as
        // is.
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (changes == null)
            throw new IllegalArgumentException("Changes should not be null");

        // mapAsScalaMap wraps the Java map in a Scala view rather than copying it, so later edits
        // to changes are visible through scChanges.
        scala.collection.mutable.Map<String, String> scChanges = JavaConverters
                .mapAsScalaMap(changes);
        ChangeAction action = actionFactory().createChangeAction(cm(),
                (Context) context, object, scChanges);
        // The Boolean result is unboxed on return, so a null result from the action throws
        // NullPointerException.
        return (Boolean) actionManager().executeSync(action, true);
    }

    public Future<Boolean> changeAsync(IContext context, IDravivoObject object,
            Map<String, String> changes) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (changes == null)
            throw new IllegalArgumentException("Changes should not be null");

        scala.collection.mutable.Map<String, String> scChanges = JavaConverters
                .mapAsScalaMap(changes);
        // Queued through the private executeAsync with no runBefore values; the Future is returned
        // at once and nothing here waits for the change to finish. Because the Scala map is a
        // view, the caller should treat changes as in use until the Future completes.
        return executeAsync(actionFactory().createChangeAction(cm(),
                (Context) context, object, scChanges));
    }

    /**
     * Each call builds a new DataType bound to the main component; no instance is cached or
     * shared.
     */
    public IDataType createDataType(String name) {
        return new DataType(cm(), name);
    }

    public IDataType createDataType(String name, String entityName) {
        return new DataType(cm(), name, entityName);
    }

    /**
     * A new identifier object is created per call; equal numbers still give distinct instances.
     */
    @Override
    public IDravivoIdentifier createDravivoIdentifier(long identifier) {
        return new DravivoIdentifier(cm(), identifier);
    }

    public IDravivoIdentifier createDravivoIdentifier(String identifier) {
        return new DravivoIdentifier(cm(), identifier);
    }

    public MetaAssociationSchema createMetaAssociationSchema(
            String entityName, RetrievalSchema schema) {
        // Forwards to the connection bus, which creates the schema for the given entity name.
        return cm().connectionBus().createMetaAssociationSchema(entityName,
                schema);
    }

    @Override
    public OQLTextGetRequest createOQLTextGetRequest() {
        return cm().connectionBus().createOQLTextGetRequest();
    }

    /**
     * Finds a data set by its qualified name and returns a new OQL request holding that data set's
     * query text.
     */
    public IOQLTextGetRequest createOQLTextGetRequestFromDataSet(
            String dataSetQualifiedName) {
        if (dataSetQualifiedName == null)
            throw new IllegalArgumentException(
                    "DataSet qualified name should not be null");

        // indexOf('.') below 1 rejects names with no dot and names that start with one.
        // "Sales.Orders" gives 5 and passes, ".Orders" gives 0 and fails, "Orders" gives -1 and
        // fails; "Sales." still passes this check.
        if (dataSetQualifiedName.indexOf('.') < 1)
            throw new IllegalArgumentException(
                    "DataSet qualified name has invalid format."
                            + "It must include module and data set names separated by '.' character.");

        // Walks every module of the model project in order and stops at the first data set whose
        // qualified name matches exactly. The cast to ModelModule assumes the raw iterator yields
        // only modules.
        Iterator<?> modules = runtime.getModelProjectStore().getProject()
                .getModules().iterator();

        while (modules.hasNext()) {
            ModelModule module = (ModelModule) modules.next();
            for (ModelDataSet dataSet : module
                    .getDocuments(ModelDataSet.class)) {
                if (dataSetQualifiedName.equals(dataSet.getQualifiedName())) {
                    // Only an OQL source carries query text. A matching data set with any other
                    // source throws at once, without looking at later modules.
                    if (dataSet.getSource() instanceof ModelOqlDataSetSource) {
                        // A new request is built for each call, so a caller may change it without
                        // affecting other callers.
                        IOQLTextGetRequest getRequest = createOQLTextGetRequest();
                        getRequest
                                .setQuery(((ModelOqlDataSetSource) dataSet
                                        .getSource()).getQuery());
                        return getRequest;
                    } else {
                        throw new IllegalArgumentException(
                                "OQL cannot be extracted from Java action source, "
                                        + "defined in the '"
                                        + dataSetQualifiedName + "' DataSet.");
                    }
                }
            }
        }
        // Reached only when no module held a matching data set, which includes a project with no
        // modules or no data sets.
        throw new IllegalArgumentException("DataSet with qualified name '"
                + dataSetQualifiedName + "' does not exist.");
    }

    @Override
    public RetrievalSchema createRetrievalSchema() {
        return cm().connectionBus().createRetrievalSchema();
    }

    @Override
    public Context createSystemContext() {
        // Returns the concrete Context type rather than IContext, so callers in this package can
        // skip the cast.
        return cm().sessionManager().createSystemContext();
    }

    /**
     * The checked CoreException from the session manager is rethrown as an unchecked
     * DravivoRuntimeException, since this method declares no checked exceptions.
     */
    public ISession getSessionById(UUID sessionId) {
        try {
            // Whatever the session manager returns for the id, null included, is passed back
            // unchanged.
            return cm().sessionManager().getSessionById(sessionId);
        } catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    @Override
    public XPathTextGetRequest createXPathTextGetRequest() {
        return cm().connectionBus().createXPathTextGetRequest();
    }

    @Override
    public XPathQuery createXPathQuery(String xpath) {
        // Each call wraps the xpath text together with the current action factory and action
        // manager; no query runs here.
        return new InternalXPathQuery(xpath, actionFactory(), actionManager());
    }

    @Override
    public boolean delete(IContext context, IDravivoObject... objects) {
        // Uses 0 as the delete behaviour, so this overload and the list overload both end in the
        // three-argument delete.
        return delete(context, 0, objects);
    }

    @Override
    public boolean delete(IContext context, int deleteBehavior,
            IDravivoObject... objects) {
        // Every object is security-checked before any delete action is built, so if
        // validateSecurity throws for any object, no delete has run yet.
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        for (IDravivoObject object : objects) {
            DeleteAction.validateSecurity(cm(), context, object);
        }

        // Starts true and is combined with each action's result; a null result counts as false.
        // With results true, null and true the trace is true & false & true, giving false. If the
        // factory returns no actions the result stays true.
        Boolean result = true;
        // The double cast through a raw Iterable turns the Scala iterable of actions into a typed
        // Java Iterable. The object array is first made into an immutable Scala list; true and the
        // behaviour code go to the factory unchanged.
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable) JavaConverters
                .asJavaIterable(actionFactory().createDeleteActions(context,
                        JavaConverters
                                .asScalaBuffer(Arrays.asList(objects)).toList(),
                        true, deleteBehavior));
        for (DeleteAction action : actions) {
            // Each delete action runs in its own synchronous transactional call, one after
            // another. There is no early exit, so later actions still run after one returns false.
            Boolean res = actionManager().executeInTransactionSync(
                    action, true);
            // The non-short-circuit & unboxes both Boolean operands and boxes the result back; the
            // null test runs first, so res is never unboxed while null.
            result = result & (res == null ? false : res);
        }
        return result;
    }

    @Override
    public boolean delete(IContext context, List<IDravivoObject> objects) {
        // Copies the list into an array for the varargs overload; a null list throws
        // NullPointerException at size().
        IDravivoObject[] objectsArr = new IDravivoObject[objects.size()];
        objects.toArray(objectsArr);
        return delete(context, objectsArr);
    }

    /**
     * Queues one Future per delete action the factory builds, in the order the factory returns
     * them, and never waits on any of them.
     */
    public List<Future<Boolean>> deleteAsync(IContext context,
            IDravivoObject object, boolean refreshInClient) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (object == null)
            throw new IllegalArgumentException("Object should not be null");

        ArrayList<Future<Boolean>> result = Lists.newArrayList();
        // The single object is wrapped in a one-element array, then a Scala list. This factory
        // overload takes refreshInClient and no delete behaviour, unlike the synchronous delete.
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable) JavaConverters
                .asJavaIterable(actionFactory().createDeleteActions(context,
                        JavaConverters
                                .asScalaBuffer(
                                        Arrays.asList(new IDravivoObject[] { object }))
                                .toList(), refreshInClient));
        for (DeleteAction action : actions) {
            // Each action is queued on its own, so the actions may finish in any order relative to
            // each other; the list order follows the factory, not completion.
            result.add(executeAsync(action));
        }
        return result;
    }

    public List<Future<Boolean>> deleteAsync(IContext context,
            List<IDravivoObject> objects, boolean refreshInClient) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        // Only the list reference is checked; elements are passed to the factory without a null
        // check.
        if (objects == null)
            throw new IllegalArgumentException("List should not be null");

        ArrayList<Future<Boolean>> result = Lists.newArrayList();
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable) JavaConverters
                .asJavaIterable(actionFactory().createDeleteActions(context,
                        JavaConverters.asScalaBuffer(objects).toList(),
                        refreshInClient));

        for (DeleteAction action : actions) {
            result.add(executeAsync(action));
        }
        return result;
    }

    @Override
    public boolean deleteWithoutEvents(IContext context,
            List<IDravivoObject> objects, boolean refreshInClient) {
        // Unlike delete, the objects are not security-checked first, and false is passed to
        // executeInTransactionSync where delete passes true.
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        // Results are combined as in delete: null counts as false, every action runs, and an empty
        // action list gives true.
        Boolean result = true;
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable) JavaConverters
                .asJavaIterable(actionFactory().createDeleteActions(context,
                        JavaConverters.asScalaBuffer(objects).toList(),
                        refreshInClient));
        for (DeleteAction action : actions) {
            Boolean res = actionManager().executeInTransactionSync(action,
                    false);
            result = result & (res == null ? false : res);
        }
        return result;
    }

    public Object evaluateExpression(IContext context,
            Map<String, Object> variables, String expr) {
        // Parses the expression text on every call and evaluates it against the context and the
        // variables map; nothing is cached and no argument is checked. The context is cast to
        // Context.
        return LanguageParser.parseMxExpression(cm(), expr).evaluate(
                (Context) context, variables);
    }

    /**
     * Runs a named microflow synchronously and returns its result cast to the caller's type
     * parameter.
     */
    public <R> R execute(IContext context, String microflowName,
            boolean withinTransaction, Map<String, Object> arguments)
            throws CoreException {
        if (microflowName == null)
            throw new IllegalArgumentException("Action should not be null");
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");

        // Stays null unless the microflow finishes without an exception.
        R result = null;
        try {
            // The casts to CoreAction and R are unchecked. A result of another type fails with
            // ClassCastException where the caller uses it, not inside this method.
            CoreAction<R> action = (CoreAction<R>) cm()
                    .microflowEngine().createMicroflow(context,
                            microflowName, withinTransaction, arguments);
            R returnObject = (R) actionManager().executeSync(action, true);
            // After the run, a current identifier set on the action's own context is copied to the
            // caller's context. A null identifier leaves the caller's context untouched.
            if (action.getContext().getCurrentIdentifier() != null) {
                ((Context) context).setCurrentIdentifier(action.getContext()
                        .getCurrentIdentifier());
            }
            result = returnObject;
        } catch (Exception e) {
            CoreException ex = new CoreException(e);
            throw ex;
        }
        return result;
    }

    public <R> R execute(IContext context, String microflowName,
            Map<String, Object> arguments) throws CoreException {
        // Defaults withinTransaction to true.
        return execute(context, microflowName, true, arguments);
    }

    /**
     * Runs a user action looked up by name with positional arguments. MicroflowException keeps its
     * own type; every other exception is wrapped in CoreException.
     */
    public <R> R execute(IContext context, String action, Object... arguments)
            throws CoreException {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        R result = null;
        try {
            UserAction<R> userAction = (UserAction<R>) actionFactory()
                    .createUserAction(context, action, arguments);
            R returnObject = (R) actionManager().executeSync(userAction, true);
            result = returnObject;
        } catch (MicroflowException e) {
            throw e;
        } catch (Exception e) {
            CoreException ex = new CoreException(e);
            throw ex;
        }
        return result;
    }

    /**
     * Checks the action and its context, then queues it; the caller gets the Future and nothing
     * here waits for the result.
     */
    public <T extends CoreAction<R>, R> Future<R> execute(T action) {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (action.getContext() == null)
            throw new IllegalArgumentException(
                    "Action context should not be null");
        return executeAsync(action);

    }

    /**
     * Builds the microflow as execute does but queues it with the client message id through
     * executeWithAsyncId. Exceptions thrown while creating or submitting it are wrapped in
     * CoreException; the returned Future is not waited on.
     */
    public <R> Future<R> executeAsync(IContext context, String microflowName,
            long clientMessageId, boolean withinTransaction,
            Map<String, Object> arguments) throws CoreException {
        if (microflowName == null)
            throw new IllegalArgumentException("Action should not be null");
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        try {
            CoreAction<R> action = (CoreAction<R>) cm()
                    .microflowEngine().createMicroflow(context,
                            microflowName, withinTransaction, arguments);

            return executeWithAsyncId(action, clientMessageId);
        } catch (Exception e) {
            CoreException ex = new CoreException(e);
            throw ex;
        }
    }

    /**
     * Creates the user action by name and queues it with the given client message id; any
     * exception thrown while creating or submitting it is wrapped in CoreException.
     */
    public <R> Future<R> executeAsync(IContext context, String action,
            long clientMessageId, Object... arguments) throws CoreException {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");

        try {
            UserAction<R> userAction = (UserAction<R>) actionFactory()
                    .createUserAction(context, action, arguments);
            return executeWithAsyncId(userAction, clientMessageId);
        } catch (Exception e) {
            CoreException ex = new CoreException(e);
            throw ex;
        }
    }

    public <R> Future<R> executeAsync(IContext context, String action,
            Object... arguments) throws CoreException {
        // Without a client message id, the id from BackgroundJobInfo.NonClientBackgroundJobId() is
        // used.
        return executeAsync(context, action,
                BackgroundJobInfo.NonClientBackgroundJobId(), arguments);
    }

    /**
     * Accepts any ICoreAction but casts it to CoreAction for the action manager, so an
     * implementation that is not a CoreAction fails with ClassCastException.
     */
    public <T extends ICoreAction<R>, R> R executeSync(T action)
            throws CoreException {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (action.getContext() == null)
            throw new IllegalArgumentException(
                    "Action context should not be null");
        return (R) actionManager().executeSync((CoreAction<R>) action, true);

    }

    public <T extends CoreAction<R>, R> void executeVoid(T action) {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (action.getContext() == null)
            throw new IllegalArgumentException(
                    "Action context should not be null");
        // The Future is handed to the action manager's addFuture and not returned, so the caller
        // has no handle on the result.
        Future<R> future = executeAsync(action);
        actionManager().addFuture(future);
    }

    /**
     * This and the other pool and queue counters below are read from the action manager on every
     * call; none is cached here.
     */
    public int getActionQueueSize() {
        return actionManager().getActionQueueSize();
    }

    public int getActiveActionCount() {
        return actionManager().getActiveActionCount();
    }

    @Deprecated
    public ISession getActiveSession(String userName) {
        // Linear scan over all sessions. System sessions are skipped and the first user session
        // whose user name equals the argument is returned. A null userName never matches, since
        // equals(null) is false, and null is returned when nothing matches.
        for (ISession session : getActiveSessions()) {
            if (!session.isSystemSession()
                    && session.getUserName().equals(userName))
                return session;
        }
        return null;
    }

    @Deprecated
    public Collection<? extends ISession> getActiveSessions() {
        return cm().sessionManager().getSessions();
    }

    public Iterable<IDravivoObject> getAllDravivoObjects() {
        return cm().schemeManager().getAllDravivoObjects();
    }

    public long getCompletedActionCount() {
        return actionManager().getCompletedActionCount();
    }

    @Override
    public long getConcurrentUserCount(boolean logoutNonInteractiveSessions) {
        // The flag is passed to the session manager unchanged.
        return cm().sessionManager().getConcurrentUserCount(
                logoutNonInteractiveSessions);
    }

    public Configuration getConfiguration() {
        // Read from the runtime directly rather than through cm().
        return runtime.getConfiguration();
    }

    public int getCurrentPoolSize() {
        return actionManager().getCurrentPoolSize();
    }

    public String getDatabaseChildColumnName(IMetaAssociation association) {
        // Each of these database-name lookups rejects a null argument with
        // IllegalArgumentException and otherwise defers to the connection bus.
        if (association == null)
            throw new IllegalArgumentException(
                    "IMetaAssociation should not be null");
        return cm().connectionBus().getDatabaseChildColumnName(association);
    }

    public String getDatabaseColumnName(IMetaPrimitive primitive) {
        if (primitive == null)
            throw new IllegalArgumentException(
                    "IMetaPrimitive should not be null");
        return cm().connectionBus().getDatabaseColumnName(primitive);
    }

    public String getDatabaseParentColumnName(IMetaAssociation association) {
        if (association == null)
            throw new IllegalArgumentException(
                    "IMetaAssociation should not be null");
        return cm().connectionBus().getDatabaseParentColumnName(association);
    }

    public String getDatabaseTableName(IMetaObject metaObject) {
        if (metaObject == null)
            throw new IllegalArgumentException(
                    "IMetaObject should not be null");
        return cm().connectionBus().getDatabaseTableName(metaObject);
    }

    public String getDatabaseTableName(IMetaAssociation association) {
        if (association == null)
            throw new IllegalArgumentException(
                    "IMetaAssociation should not be null");
        return cm().connectionBus().getDatabaseTableName(association);
    }

    public ILanguage getDefaultLanguage() {
        // Asks the runtime's I18N module for the default language, passing the main component.
        return runtime.getI18NModule().getDefaultLanguage(cm());
    }

    public InputStream getFileDocumentContent(IContext context,
            IDravivoObject object) {
        // Only objects whose type is System.FileDocument or a subtype pass, checked by type name.
        // Failure raises DravivoRuntimeException, not the IllegalArgumentException the store
        // methods use; a null object throws NullPointerException at getType().
        if (!isSubClassOf("System.FileDocument", object.getType())) {
            throw new DravivoRuntimeException("An instance of type '"
                    + object.getType()
                    + "' cannot be used to store a file document.");
        }
        return cm().fileDocumentProcessor().getFileDocument(context, object);
    }

    public InputStream getImage(IContext context, IDravivoObject object,
            boolean generateThumbnail) {
        // No type check is made here, unlike getFileDocumentContent; the object goes straight to
        // the file document processor.
        return cm().fileDocumentProcessor().getImage(context, object,
                generateThumbnail);
    }

    public Map<String, IDataType> getInputParameters(String actionName) {
        // Microflows are checked first, so a name defined both as a microflow and as a Java action
        // yields the microflow's parameters. An unknown name yields a new, empty, mutable HashMap
        // rather than null.
        if (cm().store().getMicroflows().containsKey(actionName)) {
            return cm().microflowEngine()
                    .getMicroflowInputParameterTypes(actionName);
        } else if (cm().store().getJavaActions().containsKey(actionName)) {
            return actionFactory().getJavaActionInputParameters(actionName);
        } else {
            return Maps.newHashMap();
        }

    }

    public String getInternationalizedString(IContext context,
            String textTemplateKey, Object... substitutions) {
        // Chooses the two-argument I18N call when no substitutions are given and the
        // three-argument one otherwise. A call with only the key has length 0 and takes the first
        // branch; a null varargs array throws NullPointerException at length.
        return (substitutions.length == 0) ? runtime.getI18NModule()
                .getInternationalizedString(context, textTemplateKey)
                : runtime.getI18NModule().getInternationalizedString(context,
                        textTemplateKey, substitutions);
    }

    public String getInternationalizedString(String moduleName,
            String textKey, Object... substitutions) {
        // Same choice as the context overload, keyed by module name and text key instead of a
        // context.
        return (substitutions.length == 0) ? runtime.getI18NModule()
                .getInternationalizedString(moduleName, textKey)
                : runtime.getI18NModule().getInternationalizedString(
                        moduleName, textKey, substitutions);
    }

    public int getLargestPoolSize() {
        return actionManager().getLargestPoolSize();
    }

    public Locale getLocale(IContext context) {
        // Both locale lookups defer to the runtime's I18N module, one resolving from a context and
        // one from a key string.
        return runtime.getI18NModule().retrieveLocale(context);
    }

    public Locale getLocale(String localeKey) {
        return runtime.getI18NModule().retrieveLocale(localeKey);
    }

    public int getMaximumNumberConcurrentUsers() throws CoreException {
        // The long count is cast to int, which keeps only its low 32 bits; any count up to
        // Integer.MAX_VALUE comes back unchanged.
        return (int) getConcurrentUserCount(false);
    }

    public IMetaAssociation getMetaAssociation(String associationName) {
        return cm().schemeManager().getMetaAssociation(associationName);
    }

    public Iterable<IMetaAssociation> getMetaAssociations() {
        // The unchecked cast assumes the scheme manager's iterable holds only IMetaAssociation
        // elements.
        return (Iterable<IMetaAssociation>) cm().schemeManager().getMetaAssociations();
    }

    @Override
    public IMetaObject getMetaObject(String entityName) {
        // A null name is rejected before the scheme manager is asked; any other unknown name is
        // left to the scheme manager.
        if (entityName == null) {
            throw new IllegalArgumentException(
                    "Meta object name should not be null");
        }
        return cm().schemeManager().getMetaObject(entityName);
    }

    public Iterable<IMetaObject> getMetaObjects() {
        // Same unchecked cast as getMetaAssociations, for meta objects.
        return (Iterable<IMetaObject>) cm().schemeManager().getMetaObjects();
    }

    public IMetaPrimitive getMetaPrimitive(String qualifiedAttributename) {
        // Rejects a null name before the lookup; other unknown names are left to the scheme
        // manager.
        if (qualifiedAttributename == null) {
            throw new IllegalArgumentException(
                    "Qualified attribute name should not be null");
        }
        return cm().schemeManager().getMetaPrimitive(qualifiedAttributename);
    }

    public Set<String> getMicroflowNames() {
        // Returns the key set of the store's microflow map, which is a view backed by that map
        // rather than a copy.
        return cm().store().getMicroflows().keySet();
    }

    @Override
    public long getNamedUserCount() {
        // Counts active, non-anonymous users other than the configured admin user with an XPath
        // COUNT aggregate. The query runs in a new system session that try-with-resources closes
        // after the count, also when the query throws.
        try (SystemSession s = SessionFactory.createSystemSession(cm())) {
            // The query text is built on each call from the configured admin user name, placed
            // between single quotes in the Name filter.
            return retrieveXPathQueryAggregate(
                    s.createContext(),
                    "COUNT(//System.User[IsAnonymous= false()][Name!= '"
                            + getConfiguration().getAdminUserName()
                            + "'][Active= true()])");
        } catch (CoreException e) {
            // A CoreException from the count is rethrown unchecked, with the original as its
            // cause.
            throw new CoreRuntimeException("Error while retrieving user count",
                    e);
        }
    }

    public long getNumberConcurrentSessions() {
        // Without persistent sessions the in-memory sessions are counted. With them, the
        // System.Session objects are counted through an XPath COUNT in a new system context.
        if (!getConfiguration().enablePersistentSessions()) {
            return cm().sessionManager().getSessions().size();
        } else {
            try {
                return retrieveXPathQueryAggregate(createSystemContext(),
                        "COUNT(//System.Session)");
            } catch (CoreException e) {
                // Rethrown unchecked because the method declares no checked exception.
                throw new CoreRuntimeException(
                        "Failed to retrieve number of concurrent users");
            }
        }
    }

    @Override
    public IProfiler getProfiler() {
        // Returns null when no profiler is registered.
        return profiler;
    }

    public IDataType getReturnType(String actionName) {
        // Any name that is not a microflow is treated as a Java action, so an unknown name goes to
        // the Java action lookup rather than returning null here.
        if (cm().store().getMicroflows().containsKey(actionName)) {
            return cm().microflowEngine().getMicroflowReturnType(actionName);
        } else {
            return actionFactory().getJavaActionReturnType(actionName);
        }
    }

    public int getScheduledActionCount() {
        return actionManager().getScheduledActionCount();
    }

    public Date getStartupDateTime() {
        return runtime.getStartupDateTime();
    }

    public List<String> getSubtypesOf(String typeName) {
        // Rejects both null and the empty string; the null test runs first, so the equals call
        // never sees null.
        if (typeName == null || "".equals(typeName))
            throw new IllegalArgumentException(
                    "Object type should should not be null or empty");
        return cm().schemeManager().getSubNames(typeName);
    }

    @Override
    public User getUser(IContext context, String name) throws CoreException {
        User result = new User(cm(), context, name);
        // The User wrapper is built first; a missing Dravivo object means no user with that name
        // exists, and null is returned.
        return result.getDravivoObject() == null ? null : result;
    }

    public String getXASId() {
        // Read from the runtime's configuration directly, not through cm().
        return runtime.getConfiguration().getXASId();
    }

    @Override
    public ILogNode getLogger(String node) {
        // Delegates to the runtime's logger lookup with the given node name.
        return runtime.getLogger(node);
    }

    @Override
    public Session initializeGuestSession() throws CoreException {
        // A new guest user is created on each call and passed with a null context string.
        return initializeSession(User.createGuestUser(cm()), null);
    }

    @Override
    public Session initializeSession(IUser user, String context)
            throws CoreException {

        // Casts the IUser to the concrete User, so any other implementation fails with
        // ClassCastException.
        return cm().sessionManager().initializeSession((User) user, context);
    }

    @Override
    public IDravivoObject instantiate(IContext context, String entityName) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (entityName == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Creation runs as a synchronous transactional action with the scheme manager passed in;
        // the new object is returned as the action manager gives it.
        return actionManager()
                .executeInTransactionSync(
                        actionFactory().createCreateAction((Context) context,
                                entityName, cm().schemeManager()), true);
    }

    public IDravivoObject instantiateLocal(IContext context, String entityName,
            boolean isNew) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (entityName == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Same as instantiate, but through the local create action, which also receives the isNew
        // flag.
        return actionManager().executeInTransactionSync(
                actionFactory().createCreateLocalAction((Context) context,
                        entityName, cm().schemeManager(), isNew), true);
    }

    public Future<IDravivoObject> instantiateAsync(IContext context,
            String entityName) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (entityName == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Queues the same create action as instantiate without waiting; the object becomes
        // available through the Future.
        return executeAsync(actionFactory().createCreateAction(
                (Context) context, entityName, cm().schemeManager()));
    }

    public boolean isInDevelopment() {
        // Read from the runtime's configuration on each call.
        return runtime.getConfiguration().isInDevelopment();
    }

    public boolean isSubClassOf(IMetaObject superClass, IMetaObject objectType) {
        if (superClass == null)
            throw new IllegalArgumentException("Super class should not be null");
        if (objectType == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Compares by the names of both meta objects, so the scheme manager only sees names.
        return cm().schemeManager().isSubClassOf(superClass.getName(),
                objectType.getName());
    }

    public boolean isSubClassOf(String superClassName, short objectTypeId) {
        if (superClassName == null)
            throw new IllegalArgumentException("Super class should not be null");

        // Only the superclass name is checked; the short type id is passed as is.
        return cm().schemeManager().isSubClassOf(superClassName, objectTypeId);
    }

    @Override
    public boolean isSubClassOf(String superClassName, String objectTypeName) {
        if (superClassName == null)
            throw new IllegalArgumentException("Super class should not be null");
        if (objectTypeName == null)
            throw new IllegalArgumentException("Object type should not be null");

        // The name-based check used by the file document methods below.
        return cm().schemeManager().isSubClassOf(superClassName,
                objectTypeName);
    }

    public ISession login(Map<String, ? extends Object> loginData)
            throws CoreException {
        // Runs the login action synchronously and also passes the login data map as an extra
        // argument to executeSync. The raw CoreAction cast drops the type parameter, and the
        // result is cast to ISession.
        return (ISession) actionManager().executeSync(
                (CoreAction) actionFactory().createLoginAction(loginData), true, loginData);
    }

    public ISession login(String userName, String password)
            throws CoreException {
        // Delegates with an empty string as the current session id.
        return login(userName, password, "");
    }

    public ISession login(String userName, String password,
            IMxRuntimeRequest request) throws CoreException {
        if (userName == null)
            throw new IllegalArgumentException("User name should not be null");
        if (password == null)
            throw new IllegalArgumentException("Password should not be null");
        // The cookie name comes from configuration and is used to read the current session id from
        // the request; a null request throws NullPointerException at getCookie.
        String sessionIdCookieName = cm().configuration()
                .getSessionIdCookieName();

        // Uses the same keys as the string-session overload and adds the request itself under
        // "request".
        Map<String, Object> loginData = Maps.newHashMap();
        loginData.put("sessionManager", cm().sessionManager());
        loginData.put("userName", userName);
        loginData.put("password", password);
        loginData.put("currentSessionId",
                request.getCookie(sessionIdCookieName));
        loginData.put("request", request);

        return login(loginData);
    }

    public ISession login(String userName, String password, String sessionId)
            throws CoreException {
        if (userName == null)
            throw new IllegalArgumentException("User name should not be null");
        if (password == null)
            throw new IllegalArgumentException("Password should not be null");

        // Builds the login data by hand with the given session id; no request entry is added here.
        Map<String, Object> loginData = Maps.newHashMap();
        loginData.put("sessionManager", cm().sessionManager());
        loginData.put("userName", userName);
        loginData.put("password", password);
        loginData.put("currentSessionId", sessionId);

        return login(loginData);
    }

    public void logout(ISession session) {
        if (session == null)
            throw new IllegalArgumentException(
                    "Session should not be null or empty");
        // Only a UserSession can be logged out; any other session type is rejected before the
        // session manager is touched.
        if (!(session instanceof UserSession))
            throw new IllegalArgumentException(
                    "Session to logout should be a user session");
        this.cm().sessionManager().destroy((UserSession) session);
    }

    public void registerLogSubscriber(LogSubscriber subScriber) {
        runtime.registerLogSubscriber(subScriber);
    }

    public void registerProfiler(IProfiler performanceProfiler)
            throws DravivoException {
        // Registration is first-come: a second call while one profiler is set throws
        // DravivoException and keeps the first. Registering null is accepted and leaves the slot
        // free for the next call.
        if (profiler != null)
            throw new DravivoException(
                    "Cannot register more than one performance profiler");
        this.profiler = performanceProfiler;
    }

    public boolean removeScheduledFuture(
            RunnableScheduledFuture<?> scheduledFuture) {
        // Delegates removal to the action manager and returns its answer.
        return actionManager().removeScheduledFuture(scheduledFuture);
    }

    public <R> ScheduledFuture<?> reschedule(
            RunnableScheduledFuture<R> scheduledFuture, CoreAction<R> action,
            long delay, TimeUnit unit) {
        // Delegates to the action manager with the existing future, the action, and the new delay
        // and unit.
        return actionManager().reschedule(scheduledFuture, action, delay, unit);
    }

    public Object resolveTokens(IContext context, String subject) {
        // Token resolution takes the main component and the context cast to Context.
        return Tokens.resolveTokens(cm(), (Context) context, subject);
    }

    @Override
    public List<IDravivoObject> retrieveByIdWithSchema(IContext context,
            IDravivoIdentifier ids, IRetrievalSchema schema) {
        // No null checks here; the schema is cast to the concrete RetrievalSchema and the result
        // to a Java List.
        return (List<IDravivoObject>) actionManager().executeSync(
                actionFactory().createRetrieveByIdWithSchemaAction(
                        (Context) context, ids, (RetrievalSchema) schema),
                true);
    }

    public List<IDravivoObject> retrieveByPath(IContext context,
            IDravivoObject base, String path) {

        // Passes null as type and false for preferReload. The Scala iterable result is copied into
        // a new ArrayList, so the caller may change the returned list; false is passed to
        // executeSync here, where most methods pass true.
        RetrieveByPathAction action = actionFactory()
                .createRetrieveByPathAction((Context) context, base, path,
                        null, false);
        return new ArrayList<IDravivoObject>(JavaConverters
                .asJavaCollection((scala.collection.Iterable<IDravivoObject>) actionManager()
                        .executeSync(action, false)));
    }

    public List<IDravivoObject> retrieveByPath(IContext context,
            IDravivoObject base, String path, String type,
            boolean preferReload) {
        // Same as the three-argument form, but the caller supplies the type and preferReload.
        RetrieveByPathAction action = actionFactory()
                .createRetrieveByPathAction((Context) context, base, path,
                        type, preferReload);
        return new ArrayList<IDravivoObject>(JavaConverters
                .asJavaCollection((scala.collection.Iterable<IDravivoObject>) actionManager()
                        .executeSync(action, false)));
    }

    public List<IDravivoObject> retrieveByPath(IContext context,
            IDravivoObject base, String path, boolean preferReload) {
        // Same again with a null type and the caller's preferReload.
        RetrieveByPathAction action = actionFactory()
                .createRetrieveByPathAction((Context) context, base, path,
                        null, preferReload);
        return new ArrayList<IDravivoObject>(JavaConverters
                .asJavaCollection((scala.collection.Iterable<IDravivoObject>) actionManager()
                        .executeSync(action, false)));
    }

    @Override
    public IDravivoObject retrieveId(IContext context, IDravivoIdentifier id)
            throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (id == null)
            throw new IllegalArgumentException("Ids should not be null");

        // Runs the single-id retrieval synchronously and casts the result to IDravivoObject.
        return (IDravivoObject) actionManager().executeSync(
                actionFactory().createRetrieveIdAction((Context) context, id),
                true);
    }

    public Future<IDravivoObject> retrieveIdAsync(IContext context,
            IDravivoIdentifier id) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (id == null)
            throw new IllegalArgumentException("Ids should not be null");

        // Queues the same retrieval as retrieveId and returns without waiting.
        return executeAsync(actionFactory().createRetrieveIdAction(
                (Context) context, id));

    }

    @Override
    public List<IDravivoObject> retrieveIdList(IContext context,
            List<IDravivoIdentifier> ids) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (ids == null)
            throw new IllegalArgumentException("Ids should not be null");

        // -1 for offset and limit and an empty immutable Scala map for sorting mark the unpaged
        // case. The immutable Scala list result is copied into a new ArrayList.
        scala.collection.immutable.List<IDravivoObject> result = (scala.collection.immutable.List<IDravivoObject>) actionManager()
                .executeSync(
                        actionFactory().createRetrieveIdListAction(
                                (Context) context,
                                JavaConverters.asScalaBuffer(ids).toList(), -1,
                                -1, Map$.MODULE$.<String, String> empty()),
                        true);

        return new ArrayList<IDravivoObject>(
                JavaConverters.asJavaCollection(result));
    }

    public List<IDravivoObject> retrieveIdList(IContext context,
            List<IDravivoIdentifier> ids, int offset, int limit,
            Map<String, String> sorts) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (ids == null)
            throw new IllegalArgumentException("Ids should not be null");

        // offset, limit and sorts are passed on without range or null checks; sorts is wrapped as
        // a Scala map view.
        scala.collection.immutable.List<IDravivoObject> result = (scala.collection.immutable.List<IDravivoObject>) actionManager()
                .executeSync(
                        actionFactory().createRetrieveIdListAction(
                                (Context) context,
                                JavaConverters.asScalaBuffer(ids).toList(),
                                offset, limit,
                                JavaConverters.mapAsScalaMap(sorts)), true);

        return new ArrayList<IDravivoObject>(
                JavaConverters.asJavaCollection(result));
    }

    public Future<List<IDravivoObject>> retrieveIdListAsync(IContext context,
            List<IDravivoIdentifier> ids) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (ids == null)
            throw new IllegalArgumentException("Ids should not be null");

        // The Scala future becomes a Java stage, and thenApply copies the Scala list into an
        // ArrayList once the retrieval finishes. The raw Future cast treats that stage as the
        // declared return type.
        return (Future) FutureConverters.<scala.collection.immutable.List<IDravivoObject>> toJava(
                actionManager().execute(
                        actionFactory().createRetrieveIdListAction(
                                (Context) context,
                                JavaConverters.asScalaBuffer(ids).toList(), -1,
                                -1, Map$.MODULE$.<String, String> empty())))
                .thenApply(
                        list -> new ArrayList<IDravivoObject>(
                                JavaConverters.asJavaCollection(list)));
    }

    public scala.collection.immutable.List<IDravivoObject> retrieveIdListWithSchema(
            IContext context, scala.collection.immutable.List<IDravivoIdentifier> ids,
            RetrievalSchema schema) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (ids == null)
            throw new IllegalArgumentException("Ids should not be null");

        RetrieveIdListWithSchemaAction action = actionFactory()
                .createRetrieveIdListWithSchemaAction((Context) context, ids,
                        schema);
        // Takes and returns Scala lists, so no conversion happens on either side.
        return (scala.collection.immutable.List<IDravivoObject>) actionManager()
                .executeSync(action, true);
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, String oqlQuery,
            int offset, int limit) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context isn't set");
        if (oqlQuery == null)
            throw new IllegalArgumentException("oqlQuery should be != null");

        // offset and limit are passed on without range checks; -1 is what the shorter overload
        // uses for no paging.
        return (DataTable) actionManager().executeSync(
                actionFactory().createRetrieveOQLDataTableAction(
                        (Context) context, oqlQuery, offset, limit), true);
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, IGetRequest request)
            throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (request == null) {
            throw new IllegalArgumentException("Request should not be null");
        }
        // The request is cast to the concrete GetRequest before the action is built.
        return (DataTable) actionManager().executeSync(
                actionFactory().createRetrieveOQLDataTableAction(
                        (Context) context, (GetRequest) request), true);
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, String oqlQuery)
            throws CoreException {
        // Unpaged form: -1 for both offset and limit.
        return retrieveOQLDataTable(context, oqlQuery, -1, -1);
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context,
            String oqlQuery) {
        // Unpaged async form, again with -1 for offset and limit.
        return retrieveOQLDataTableAsync(context, oqlQuery, -1, -1);
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context,
            IGetRequest request) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (request == null) {
            throw new IllegalArgumentException("request should not be null");
        }

        // Queues the request-based OQL action and returns at once.
        return executeAsync(actionFactory().createRetrieveOQLDataTableAction(
                (Context) context, (GetRequest) request));
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context,
            String oqlQuery, int offset, int limit) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (oqlQuery == null)
            throw new IllegalArgumentException("Oql query should not be null");

        // Queues the text-based OQL action with the given paging values.
        return executeAsync(actionFactory().createRetrieveOQLDataTableAction(
                (Context) context, oqlQuery, offset, limit));

    }

    public Long retrieveXPathQueryAggregate(IContext context, String xpath)
            throws CoreException {
        // Preconditions.checkArgument throws IllegalArgumentException with this message when the
        // condition is false, matching the explicit checks elsewhere.
        Preconditions.checkArgument(context != null,
                "Context should not be null");
        Preconditions.checkArgument(xpath != null,
                "XPath query should not be null");

        return (Long) actionManager().executeSync(
                actionFactory().createRetrieveXPathAggregateActionLong(
                        (Context) context, xpath), true);
    }

    public Double retrieveXPathQueryAggregateDouble(IContext context,
            String xpath) throws CoreException {
        Preconditions.checkArgument(context != null,
                "Context should not be null");
        Preconditions.checkArgument(xpath != null,
                "XPath query should not be null");

        // The result is cast to Double, so the aggregate action must yield a Double.
        return (Double) actionManager().executeSync(
                actionFactory().createRetrieveXPathAggregateActionDouble(
                        (Context) context, xpath), true);
    }

    public BigDecimal retrieveXPathQueryAggregateDecimal(IContext context,
            String xpath) {

        // Unlike the Long and Double variants, neither argument is checked here before the action
        // is built.
        return (BigDecimal) actionManager()
                .executeSync(
                        actionFactory()
                                .createRetrieveXPathAggregateActionDecimal(
                                        (Context) context, xpath), true);
    }

    public IDataTable retrieveXPathQueryRaw(IContext context, String xpath,
            int offset, int limit, Map<String, String> sorting, int nestingDepth)
            throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (xpath == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if (sorting == null)
            throw new IllegalArgumentException(
                    "Sort expression should not be null");
        if (nestingDepth < 0)
            throw new IllegalArgumentException(
                    "Depth should be greater than or equal to 0");

        // An empty immutable map goes in the slot after xpath, alongside the caller's sorting map
        // and depth. A negative depth is rejected above, while negative offset and limit pass
        // through.
        return (IDataTable) actionManager()
                .executeSync(
                        actionFactory().createRetrieveXPathRawAction(
                                (Context) context, xpath,
                                Collections.<String, String> emptyMap(),
                                offset, limit, sorting, nestingDepth), true);

    }

    public List<IDravivoObject> retrieveXPathQuery(IContext context,
            String xpath, int offset, int limit, Map<String, String> sorting)
            throws CoreException {
        // Depth 0 is the default for the paged, sorted overload.
        return retrieveXPathQuery(context, xpath, offset, limit, sorting, 0);
    }

    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context,
            String xpath) throws CoreException {
        // Unpaged defaults: -1 offset and limit, a new empty LinkedHashMap for sorting, depth 0.
        return retrieveXPathQuery(context, xpath, -1, -1,
                new LinkedHashMap<String, String>(), 0);
    }

    public List<IDravivoObject> retrieveXPathQuery(IContext context,
            String xpath, int offset, int limit, Map<String, String> sorting,
            int nestingDepth) throws CoreException {
        // Flags default to 0.
        return retrieveXPathQuery(context, xpath, offset, limit, sorting,
                nestingDepth, 0);
    }

    public List<IDravivoObject> retrieveXPathQuery(IContext context,
            String xpath, int offset, int limit, Map<String, String> sorting,
            int nestingDepth, int flags) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (xpath == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if (sorting == null)
            throw new IllegalArgumentException(
                    "Sort expression should not be null");
        if (nestingDepth < 0)
            throw new IllegalArgumentException(
                    "Depth should be greater than or equal to 0");

        // Every shorter retrieveXPathQuery overload ends here; the caller's flags and depth are
        // passed to the action unchanged.
        RetrieveXPathAction action = actionFactory()
                .createRetrieveXPathAction((Context) context, xpath,
                        Collections.<String, String> emptyMap(), offset, limit,
                        sorting, nestingDepth, flags);

        // The raw List cast trusts the action to return IDravivoObject elements.
        return (List) actionManager().executeSync(action, true);
    }

    public Long retrieveXPathQueryAggregateSchema(IContext context,
            String xpath, IRetrievalSchema schema) throws CoreException {
        Preconditions.checkArgument(context != null,
                "Context should not be null");
        Preconditions.checkArgument(xpath != null,
                "XPath query should not be null");

        // Always passes false for preferReload; the four-argument overload lets the caller choose.
        return (Long) actionManager()
                .executeSync(
                        actionFactory().createRetrieveXPathAggregateActionSchema(
                                (Context) context, xpath, schema, false),
                        true);
    }

    public Long retrieveXPathQueryAggregateSchema(IContext context,
            String xpath, IRetrievalSchema schema, boolean preferReload)
            throws CoreException {
        // This overload performs no null checks before building the action.
        return (Long) actionManager().executeSync(
                actionFactory().createRetrieveXPathAggregateActionSchema(
                        (Context) context, xpath, schema, preferReload), true);
    }

    public Future<Double> retrieveXPathQueryAggregateAsyncDouble(
            IContext context, String xpath) {
        Preconditions.checkArgument(context != null,
                "Context should not be null");

        Preconditions.checkArgument(xpath != null,
                "XPath query should not be null");

        // Queues the Double aggregate and returns without waiting.
        return executeAsync(actionFactory()
                .createRetrieveXPathAggregateActionDouble((Context) context,
                        xpath));

    }

    public Future<Long> retrieveXPathQueryAggregateAsync(IContext context,
            String xpath) {

        Preconditions.checkArgument(context != null,
                "Context should not be null");
        Preconditions.checkArgument(xpath != null,
                "XPath query should not be null");
        return executeAsync(
                actionFactory().createRetrieveXPathAggregateActionLong(
                        (Context) context, xpath),
                true);
    }

    public Future<List<IDravivoObject>> retrieveXPathQueryAsync(
            IContext context, String xpath, int offset, int limit,
            Map<String, String> sorting, int nestingDepth) {

        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (xpath == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if (sorting == null)
            throw new IllegalArgumentException(
                    "Sort expression should not be null");
        if (nestingDepth < 0)
            throw new IllegalArgumentException(
                    "Depth should be greater than or equal to 0");

        // Flags are fixed at 0 here, unlike the synchronous overload that accepts them.
        return executeAsync(actionFactory().createRetrieveXPathAction(
                (Context) context, xpath,
                Collections.<String, String> emptyMap(), offset, limit,
                sorting, nestingDepth, 0));
    }

    public List<IDravivoObject> retrieveXPathSchema(IContext context,
            String xpath, IRetrievalSchema schema, boolean forceCommit,
            boolean preferReload) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (xpath == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if (schema == null)
            throw new IllegalArgumentException(
                    "Retrieval schema should not be null");

        // Schema must be non-null here; it is cast to RetrievalSchema and the result to a Java
        // List.
        return (List<IDravivoObject>) actionManager().executeSync(
                actionFactory().createRetrieveXPathSchemaAction(
                        (Context) context, xpath,
                        Collections.<String, String> emptyMap(),
                        (RetrievalSchema) schema, forceCommit, preferReload),
                true);
    }

    @Deprecated
    public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context,
            String xPathConstraint, String... constraintParameters)
            throws CoreException {
        // Unpaged defaults: -1 start and amount, an empty LinkedHashMap sort, depth 0.
        return retrieveXPathQueryEscaped(context, xPathConstraint, -1, -1,
                new LinkedHashMap<String, String>(), 0, constraintParameters);
    }

    @Deprecated
    public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context,
            String xPathConstraint, int start, int amount,
            Map<String, String> sort, int depth,
            String... constraintParameters) throws CoreException {
        // Each parameter is XML-escaped in place, then substituted with String.format, so the
        // constraint needs %s placeholders. "//Shop.Item[Name='%s']" with "A&B" becomes
        // "//Shop.Item[Name='A&amp;B']"; a caller that passed an array sees the escaped values in
        // it afterwards.
        for (int i = 0; i < constraintParameters.length; i++)
            constraintParameters[i] = StringEscapeUtils
                    .escapeXml(constraintParameters[i]);
        return retrieveXPathQuery(context,
                String.format(xPathConstraint, (Object[]) constraintParameters),
                start, amount, sort, depth);
    }

    @Deprecated
    public List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context,
            String xPathConstraint, IRetrievalSchema schema,
            boolean forceCommit, boolean preferReload,
            String... constraintParameters) throws CoreException {
        // Same in-place escaping and formatting as retrieveXPathQueryEscaped, then the schema
        // retrieval runs.
        for (int i = 0; i < constraintParameters.length; i++)
            constraintParameters[i] = StringEscapeUtils
                    .escapeXml(constraintParameters[i]);

        return retrieveXPathSchema(context,
                String.format(xPathConstraint, (Object[]) constraintParameters),
                schema, forceCommit, preferReload);
    }

    @Override
    public IDataTable retrieveXPathSchemaRaw(IContext context,
            String xPathConstraint, boolean forceCommit,
            IRetrievalSchema schema) throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (xPathConstraint == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if (schema == null)
            throw new IllegalArgumentException(
                    "Retrieval schema should not be null");
        // Context, constraint and schema are checked; the schema is cast to RetrievalSchema and
        // the result to IDataTable.
        return (IDataTable) actionManager().executeSync(
                actionFactory().createRetrieveXPathSchemaRawAction(
                        (Context) context, xPathConstraint, forceCommit,
                        (RetrievalSchema) schema), true);
    }

    public IDravivoObject rollback(IContext context, IDravivoObject dravivoObject)
            throws CoreException {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (dravivoObject == null)
            throw new IllegalArgumentException("Object should not be null");

        // Rollback runs as a synchronous transactional action and returns the object the action
        // yields.
        return actionManager().executeInTransactionSync(
                actionFactory()
                        .createRollbackAction((Context) context, dravivoObject),
                true);
    }

    public Future<IDravivoObject> rollbackAsync(IContext context,
            IDravivoObject dravivoObject) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null");
        if (dravivoObject == null)
            throw new IllegalArgumentException("Object should not be null");

        // Queues the rollback action and returns at once.
        return executeAsync(actionFactory().createRollbackAction(
                (Context) context, dravivoObject));
    }

    public RunnableScheduledFuture<?> schedule(String action, Date firstRun)
            throws CoreException {
        // The action name is passed both as the action and as the next argument, with an empty
        // string and null for the last two.
        return actionManager().schedule(action, firstRun, action, "", null);
    }

    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action,
            long delay, TimeUnit unit) {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        // A negative delay is rejected and zero is allowed. The action's context is not checked
        // here, unlike the fixed-rate methods.
        if (delay < 0)
            throw new IllegalArgumentException(
                    "Delay should be larger than or equal to zero");
        if (unit == null)
            throw new IllegalArgumentException("Time unit should not be null");
        return actionManager().schedule(action, delay, unit);
    }

    public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun,
            long delay, TimeUnit unit) {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (action.getContext() == null)
            throw new IllegalArgumentException(
                    "Action context should not be null");
        if (firstRun == null)
            throw new IllegalArgumentException(
                    "First run date should not be null");
        // The period must be at least 1 in the given unit; firstRun is only checked for null.
        if (delay < 1)
            throw new IllegalArgumentException(
                    "Period should be larger than zero");
        if (unit == null)
            throw new IllegalArgumentException("Time unit should not be null");
        actionManager().scheduleAtFixedRate(action, firstRun, delay, unit);
    }

    public <R> void scheduleAtFixedRate(CoreAction<R> action,
            long initialDelay, long delay, TimeUnit unit) {
        if (action == null)
            throw new IllegalArgumentException("Action should not be null");
        if (action.getContext() == null)
            throw new IllegalArgumentException(
                    "Action context should not be null");
        // initialDelay may be zero and delay must be positive: initialDelay 0 with delay 5 in
        // SECONDS passes, while delay 0 throws.
        if (initialDelay < 0)
            throw new IllegalArgumentException(
                    "Initial delay should be larger than or equal to zero");
        if (delay < 1)
            throw new IllegalArgumentException(
                    "Period should be larger than zero");
        if (unit == null)
            throw new IllegalArgumentException("Time unit should not be null");
        actionManager().scheduleAtFixedRate(action, initialDelay, delay, unit);

    }

    public void scheduleAtFixedRate(String action, Date firstRun, long delay,
            TimeUnit unit, String name, String group) {
        if (action == null)
            throw new IllegalArgumentException("Action name should not be null");
        if (firstRun == null)
            throw new IllegalArgumentException("First run should not be null");
        if (delay < 1)
            throw new IllegalArgumentException(
                    "Period should be larger than zero");
        if (unit == null)
            throw new IllegalArgumentException("Time unit should not be null");
        // Name and group are forwarded with null as the last argument.
        actionManager().scheduleAtFixedRate(action, firstRun, delay, unit,
                name, group, null);
    }

    public <R> void scheduleWithFixedDelay(CoreAction<R> action,
            long initialDelay, long delay, TimeUnit unit) {
        // Forwards all four arguments to the action manager unchanged.
        actionManager().scheduleWithFixedDelay(action, initialDelay, delay,
                unit);
    }

    public void storeFileDocumentContent(IContext context,
            IDravivoObject object, InputStream inputStream) {
        // Checks the type by name with isSubClassOf against System.FileDocument and raises
        // IllegalArgumentException on failure.
        if (!isSubClassOf("System.FileDocument", object.getType())) {
            throw new IllegalArgumentException("An instance of type '"
                    + object.getType()
                    + "' cannot be used to store a file document.");
        }
        cm().fileDocumentProcessor().storeFileDocument(context, object,
                inputStream);
    }

    public void storeFileDocumentContent(IContext context,
            IDravivoObject object, String name, InputStream inputStream) {
        // This overload tests the meta object's isFileDocument flag instead. Name is set before
        // storing, so it stays on the object even if storing the content throws.
        if (!object.getMetaObject().isFileDocument()) {
            throw new IllegalArgumentException("An instance of type '"
                    + object.getType()
                    + "' cannot be used to store a file document.");
        }
        object.setValue(context, "Name", name);
        cm().fileDocumentProcessor().storeFileDocument(context, object,
                inputStream);
    }

    public void storeImageDocumentContent(IContext context,
            IDravivoObject object, InputStream inputStream, int width, int height) {
        // The width and height are passed to the processor as given; no type check is made.
        cm().fileDocumentProcessor().storeImage(context, object, inputStream,
                width, height);
    }

    public void unregisterProfiler() {
        // Frees the slot so registerProfiler accepts a new profiler; it has no effect when none is
        // set.
        profiler = null;
    }

    public void addRequestHandler(String handlerPath, RequestHandler handler) {
        // The handler is added to the connector of the runtime reached through the main component.
        cm().runtime().getConnector()
                .addRequestHandler(handlerPath, handler);
    }

    public UUID getProjectId() {
        // Reads the project through cm().projectStore(), while createOQLTextGetRequestFromDataSet
        // reads runtime.getModelProjectStore().
        return cm().projectStore().getProject().getId();
    }

    public String getModelVersion() {
        return cm().projectStore().getProject().getModelVersion();
    }

    /**
     * Bridges the action manager's Scala future to a Java one with FutureConverters.toJava; the
     * raw Future cast fits the declared return. runBefore values are forwarded unchanged.
     */
    private <T extends CoreAction<R>, R> Future<R> executeAsync(T action,
            Object... runBefore) {
        return (Future) FutureConverters.toJava(actionManager().execute(action,
                runBefore));
    }

    /**
     * Same bridge as executeAsync, but passes the client message id; the public executeAsync
     * overloads that take a message id use it.
     */
    private <T extends CoreAction<R>, R> Future<R> executeWithAsyncId(
            T action, long clientMessageId) {
        return (Future) FutureConverters.toJava(actionManager().executeWithAsyncId(
                action, clientMessageId));
    }
}
