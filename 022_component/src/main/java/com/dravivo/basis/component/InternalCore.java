/*
 * Exposes the runtime's core operations as one component: creating, changing, committing,
 * deleting, rolling back and retrieving objects; running actions and microflows; scheduling;
 * sessions and login; metadata lookups; and file and image storage. Nearly every method checks its
 * arguments, asks the action factory for an action and hands that action to the action manager. It
 * runs either synchronously (executeSync or executeInTransactionSync) or asynchronously (execute,
 * which returns a Future). The action factory, the action manager and the session manager, schema
 * manager and connection bus are all fetched from the runtime's main component on each call, so
 * setRuntime must run before any other method. The only state held here is that runtime reference
 * and at most one registered profiler. Commit adds its own snapshot, rollback and undo logic
 * around the transaction.
 */
package com.dravivo.basis.component;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.ActionFactory;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.user.AutoCommitUtil;
import com.dravivo.basis.action.user.ChangeAction;
import com.dravivo.basis.action.user.CommitAction;
import com.dravivo.basis.action.user.DeleteAction;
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
import com.dravivo.basis.objectmanagement.DravivoObject;
import com.dravivo.basis.objectmanagement.DravivoObjectMember;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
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
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.immutable.Set;

/**
 * Registered as a service under both the concrete class and the ICore contract, so a dependent
 * component can bind to either type and receive this same instance.
 */
@Component(provide = {InternalCore.class, ICore.class})
public class InternalCore implements ICore {
    // Set once by the component framework through setRuntime. Every helper below dereferences it
    // on each call, so any method invoked before injection fails at the first helper call.
    private MxRuntime runtime;
    // Holds at most one profiler: registerProfiler refuses to replace a non-null value,
    // unregisterProfiler sets it back to null, and getProfiler returns null while none is
    // registered.
    private IProfiler profiler;

    // The bnd @Reference annotation marks this setter as the binding method the component
    // framework calls to inject the runtime dependency.
    @Reference
    public void setRuntime(MxRuntime runtime) {
        this.runtime = runtime;
    }

    // Resolved from the runtime on every call rather than cached in a field, so each helper and
    // public method reads whatever main component the runtime currently returns.
    private LocalComponent cm() {
        return runtime.getMainComponent();
    }

    // Every synchronous, asynchronous, transactional and scheduled execution in this class goes
    // through the action manager returned here.
    private ActionManager actionManager() {
        return cm().actionManager();
    }

    // Builds the concrete actions for create, change, commit, delete, retrieve, login,
    // authenticate and user actions; callers here pass the result straight to the action manager.
    private ActionFactory actionFactory() {
        return cm().actionFactory();
    }

    // Registration goes to the action manager. The generic bound restricts the listener to a
    // CoreAction subtype T.
    public <T extends CoreAction<?>> void addListener(final ActionListener<T> listener) {
        actionManager().register(listener);
    }

    // Returns the main component's registry directly, with no wrapping or copying here.
    public ListenersRegistry getListenersRegistry() {
        return cm().listenersRegistry();
    }

    // Adds a user action class to the main component's action registry by class, not by instance.
    public void addUserAction(final Class<? extends UserAction<?>> userActionClass) {
        cm().actionRegistry().registerUserAction(userActionClass);
    }

    @Override
    public boolean authenticate(IContext context, IUser user, final String password) throws CoreException {
        // The authenticate action's untyped result is cast to Boolean. The context is cast to the
        // concrete Context type, so another IContext implementation fails with ClassCastException.
        return (Boolean) actionManager().executeSync(actionFactory().createAuthenticateAction((Context) context, user, password), true);
    }

    @Override
    public void buildException(StringBuilder sb, Throwable ex) {
        // Delegates to Exceptions.buildException, which writes the description of ex into the
        // caller's builder.
        Exceptions.buildException(sb, ex);
    }

    // A null context or a null change map is rejected before any action is built. The object
    // itself is passed through unchecked, and the string-to-string map goes to the change action
    // as given. The action runs synchronously with the same trailing true flag most synchronous
    // calls here use, and its result is cast to Boolean.
    public boolean change(final IContext context, final IDravivoObject object, final Map<String, String> changes) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        } else if (changes == null) {
            throw new IllegalArgumentException("Changes should not be null");
        } else {
            return (Boolean) actionManager().executeSync(actionFactory().createChangeAction(cm(), (Context) context, object, changes), true);
        }
    }

    // Same checks and the same change action as change, but the action is submitted with execute.
    // The caller receives a Future of its Boolean result instead of blocking.
    public Future<Boolean> changeAsync(final IContext context, final IDravivoObject object, final Map<String, String> changes) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (changes == null) {
            throw new IllegalArgumentException("Changes should not be null");
        }

        final ChangeAction action = actionFactory().createChangeAction(cm(), (Context) context, object, changes);
        return actionManager().execute(action);
    }

    @Override
    public IDravivoObject commit(final IContext context, final IDravivoObject object) throws CoreException {
        // saveMode 0 is the value every convenience overload in this class supplies when the
        // caller gives none. This includes the commit, commitWithoutEvents and delete overloads.
        return this.commit(context, object, 0);
    }

    // Wraps the single object in a one-element list and runs the list commit with events on. The
    // first entry of the returned list is returned, or null when that list is empty. The list
    // commit returns an empty list when any commit action yields null.
    public IDravivoObject commit(final IContext context, final IDravivoObject object, int saveMode) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        final List<IDravivoObject> asList = new ArrayList<>();
        asList.add(object);
        final List<IDravivoObject> commit = commit(context, asList, saveMode);
        if (commit != null && commit.size() > 0) {
            return commit.get(0);
        }
        return null;
    }

    @Override
    public List<IDravivoObject> commit(final IContext context, final List<IDravivoObject> objects) {
        return this.commit(context, objects, 0);
    }

    // Public list commits always pass fireEvents true. commitWithoutEvents reaches the same
    // private method with false.
    public List<IDravivoObject> commit(final IContext context, final List<IDravivoObject> objects, int saveMode) {
        return commit(context, objects, saveMode, true);
    }

    // Commits a batch in one transaction on the caller's context. It first works out which extra
    // objects must be auto-committed and snapshots every input object. Then it runs each commit
    // action, deletes auto-commit entries that became stale, and returns only the caller-visible
    // objects. If an action yields null, it rolls back, restores the snapshots and returns an
    // empty list. If anything throws, it does the same and rethrows the cause as an unchecked
    // CoreRuntimeException.
    private List<IDravivoObject> commit(final IContext context, final List<IDravivoObject> objects,
            int saveMode, boolean fireEvents) {
        if (context == null) {
            throw new IllegalArgumentException("Context isn't set");
        } else if (objects != null && objects.size() == 0) {
            return Lists.newArrayList();
        }

        List<IDravivoObject> result = Lists.newArrayList();
        // Computed before anything is committed. The set is later removed from the returned list
        // and, on failure, stripped again from the context's auto-commit entries.
        Set<IDravivoObject> autoCommitObjects = AutoCommitUtil.determineToBeAutoCommittedObjects((Context) context, asScala(objects));
        // Loaded before the commit actions run. It is consulted afterwards, together with the full
        // result, to decide which auto-commit entries are now stale.
        AutoCommitUtil.AutoCommitEntryMapper autoCommitEntryMapper = AutoCommitUtil.loadAutoCommitEntryWrapper((Context) context);

        // Snapshots are cloned before the transaction opens and before any action can mutate the
        // objects, so undoCommit can restore their pre-commit state. A clone failure throws here,
        // outside the try block, so no rollback or undo is attempted.
        OriginalMapper originalMapper = cloneObjectsToMap(objects);
        // From this point each exit path either ends the transaction or attempts a rollback inside
        // the catch block.
        context.startTransaction();

        try {
            // The factory turns the batch into a list of commit actions. Each one receives the
            // same save mode, auto-commit set and entry mapper.
            List<CommitAction> commitActions = actionFactory().createCommitActions((Context) context, objects, saveMode, autoCommitObjects,
                    autoCommitEntryMapper);

            for (CommitAction action : commitActions) {
                // Events fire for an action only when the caller asked for them and that action
                // has at least one event object. An action with no event objects runs without
                // events even on the public commit path.
                boolean performEvents = fireEvents && action.getEventObjects().size() > 0;
                // Runs inside the transaction opened above and blocks until the action completes.
                // Its collection result is merged below.
                Collection<IDravivoObject> commitResult = actionManager().executeInTransactionSync(action, performEvents);

                // A null result from any single action fails the whole batch. The transaction is
                // rolled back, every input object is restored from its snapshot, and the
                // auto-commit entries are removed. The caller gets an immutable empty list, not an
                // exception.
                if (commitResult == null) {
                    context.rollbackTransAction();
                    undoCommit((Context) context, objects, originalMapper); // Commit failed so the
                    // modified objects should restored to original
                    ((Context) context).internalState().removeAutoCommitEntries(context.createSudoClone(), autoCommitObjects.toList());
                    return Collections.emptyList();
                }

                // Results accumulate in action order, so the batch result is the concatenation of
                // each action's returned collection, auto-committed objects included.
                result.addAll(commitResult);
            }

            // Stale entries are computed from the full result, including auto-committed objects.
            // They are deleted through a sudo clone of the caller's context, using this class's
            // delete with saveMode 0 and events on.
            Seq<IDravivoObject> staleEntries = AutoCommitUtil.determineAutoCommitEntriesToBeDeleted(autoCommitEntryMapper,
                    asScala(result));
            // This delete runs before endTransaction. An exception from it lands in the catch
            // block and rolls back the whole commit, including the actions that already succeeded.
            delete(context.createSudoClone(), asJava(staleEntries));

            // Copies the result so auto-committed objects can be dropped without altering result.
            // Example: result [A, B] with auto-commit set {B} gives publicResult [A].
            List<IDravivoObject> publicResult = new ArrayList<IDravivoObject>(result);
            publicResult.removeAll(asJava(autoCommitObjects));

            ((Context) context).markAsCommitted(publicResult);
            // The transaction ends only after every action, the stale-entry delete and the
            // committed marking of publicResult have finished without a null result or an
            // exception.
            context.endTransaction();
            return publicResult;
        } catch (Exception e) {
            // The revert steps mirror the null-result path: rollback, restoring the snapshots,
            // then removing the auto-commit entries. A failure while reverting is logged and
            // swallowed, so the exception rethrown below is always the one that caused the revert.
            try {
                context.rollbackTransAction();
                undoCommit((Context) context, objects, originalMapper); // Commit failed so the
                // modified objects should restored to original
                ((Context) context).internalState().removeAutoCommitEntries(context.createSudoClone(), autoCommitObjects.toList());
            } catch (Exception revertException) {
                // Reported on the Core log node with the revert exception attached. The original
                // failure is still rethrown afterwards.
                getLogger("Core").error("Error occurred during the revert of an unsuccessful commit", revertException);
            }

            // The cause is wrapped in the unchecked CoreRuntimeException. The public commit
            // overloads therefore surface it as a runtime exception even where they declare
            // CoreException.
            throw new CoreRuntimeException("Failed to commit", e);
        }
    }

    // Converts a Java list to an immutable Scala list for the auto-commit helpers. asScalaBuffer
    // wraps the Java list, and toList builds an immutable list from it.
    private static <A> scala.collection.immutable.List<A> asScala(final List<A> in) {
        return JavaConversions.asScalaBuffer(in).toList();
    }

    // Wraps a Scala set as a java.util.Set view. commit uses it to remove auto-committed objects
    // from the public result.
    private static <A> java.util.Set<A> asJava(final scala.collection.Set<A> in) {
        return JavaConversions.setAsJavaSet(in);
    }

    // Wraps a Scala sequence as a java.util.List. commit uses it to pass stale auto-commit entries
    // into delete.
    private static <A> List<A> asJava(final Seq<A> in) {
        return JavaConversions.seqAsJavaList(in);
    }

    // Maps each object identifier to the snapshots taken for it. A list is kept per identifier
    // because the input may hold several distinct instances with the same id. Lookup then picks
    // the snapshot whose live object is that very instance.
    private static class OriginalMapper {
        private final Map<IDravivoIdentifier, List<OriginalMapping>> mapping;

        /**
         * Pairs a live object from the commit input with the clone taken of it before any commit
         * action ran.
         */
        static class OriginalMapping {
            private final IDravivoObject object;
            final IDravivoObject originalState;

            OriginalMapping(final IDravivoObject object, final IDravivoObject originalState) {
                this.object = object;
                this.originalState = originalState;
            }

            /**
             * Uses reference equality, not equals, so two distinct instances sharing an identifier
             * each find their own snapshot rather than the first one in the bucket.
             */
            boolean matches(final IDravivoObject object) {
                return object == this.object;
            }

            /**
             * Serves as the grouping key in cloneObjectsToMap. The id is read from the live object
             * when the snapshot is grouped.
             */
            IDravivoIdentifier getId() {
                return object.getId();
            }
        }

        OriginalMapper(final Map<IDravivoIdentifier, List<OriginalMapping>> mapping) {
            this.mapping = mapping;
        }

        /**
         * Looks up the bucket for the object's id and then scans it for the same instance. Returns
         * null when the id has no bucket or no entry matches. Example: instances X1 and X2 both
         * with id 7 give the bucket [X1 mapping, X2 mapping], and get(X2) returns X2's clone.
         */
        IDravivoObject get(final IDravivoObject object) {
            return Optional.ofNullable(mapping.get(object.getId()))
                    .flatMap(list -> list.stream().filter(entry -> entry.matches(object)).findFirst())
                    .map(value -> value.originalState)
                    .orElse(null);
        }
    }

    // Restores each committed-but-failed object from its snapshot, working through a sudo clone of
    // the context. The object-level state is restored first. Then, for each non-virtual member,
    // the initial value, value state, member state and value are restored. Hashed-string members
    // use their hash setters, and auto-number members keep their current value. Finally the
    // context's internal state is notified once per object.
    private static void undoCommit(final Context context, final List<IDravivoObject> objects, final OriginalMapper originalMapper) {
        final Context sudoContext = context.createSudoClone();

        objects.forEach(object -> {
            final DravivoObject savedObject = (DravivoObject) originalMapper.get(object);
            final DravivoObject editedObject = (DravivoObject) object;

            // Object-level state is restored before any member is touched.
            editedObject.setState(savedObject.getState());

            // Iterates the live object's members by name. Each name is then looked up on the
            // snapshot to find the saved values.
            editedObject.getMembers(sudoContext).forEach((memberName, member) -> {
                // Virtual members are skipped. The return exits only this lambda invocation, so
                // iteration continues with the next member.
                if (member.isVirtual()) {
                    return;
                }

                DravivoObjectMember savedMember = savedObject.getMember(sudoContext, memberName);
                // Hashed-string members are restored through their own setters, in this order: the
                // initial hash from the saved original value, the value state, the member state,
                // and the hash value itself last.
                if (member instanceof DravivoHashStringImpl) {
                    final DravivoHashStringImpl hashMember = (DravivoHashStringImpl) member;
                    hashMember.setInitialHash((String) savedMember.getOriginalValue(sudoContext));
                    hashMember.setMemberValueState(savedMember.getMemberValueState(sudoContext));
                    hashMember.setState(savedMember.getState());
                    hashMember.setHash(sudoContext, (String) savedMember.getValue(sudoContext));
                } else {
                    final DravivoObjectMember normalMember = member;
                    // The initial value, value state and member state are reset before the current
                    // value. Auto-number members stop after these three steps.
                    normalMember.setInitialValue(savedMember.getOriginalValue(sudoContext));
                    normalMember.setMemberValueState(savedMember.getMemberValueState(sudoContext));
                    normalMember.setState(savedMember.getState());

                    // Auto-number members keep whatever current value they have. Only their
                    // initial value and states were reset above.
                    if (member instanceof DravivoAutoNumber) {
                        // Do nothing
                    } else {
                        // Other member types get their current value back from the snapshot, with
                        // false passed as the third setValue argument.
                        normalMember.setValue(sudoContext, savedMember.getValue(sudoContext), false);
                    }
                }
            });

            // Called after all members of the object are restored, so the context's internal state
            // sees the object in its reverted form.
            context.internalState().onUndoCommit(editedObject);
        });
    }

    // Clones every input object and groups the mappings by identifier. A
    // CloneNotSupportedException becomes an unchecked RuntimeException, which aborts the commit
    // before its transaction starts.
    private static OriginalMapper cloneObjectsToMap(final List<IDravivoObject> objects) {
        return new OriginalMapper(objects.stream().map(object -> {
            try {
                return new OriginalMapper.OriginalMapping(object, object.clone());
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.groupingBy(OriginalMapper.OriginalMapping::getId)));
    }

    // Wraps one whole synchronous commit, with events on, in a single anonymous core action. The
    // action manager runs it, and its one Future is returned inside a singleton list. The commit
    // inside runs on the action's own context from getContext.
    public List<Future<List<IDravivoObject>>> commitAsync(final IContext context, final List<IDravivoObject> objects) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        return Collections.singletonList(actionManager().execute(new CoreAction<List<IDravivoObject>>(context) {
            @Override
            public List<IDravivoObject> execute() {
                // Qualified with InternalCore.this to call the outer component's commit from
                // inside the anonymous CoreAction.
                return InternalCore.this.commit(getContext(), objects);
            }
        }));
    }

    // Mirrors commit(context, object) with the default saveMode 0, but reaches the private commit
    // with fireEvents false.
    public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object) {
        return commitWithoutEvents(context, object, 0);
    }

    // Like the single-object commit: wraps the object in a list, returns the first committed
    // entry, and returns null for an empty result.
    public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object, int saveMode) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        final List<IDravivoObject> asList = new ArrayList<>();
        asList.add(object);
        final List<IDravivoObject> commit = commitWithoutEvents(context, asList, saveMode);
        if (commit != null && commit.size() > 0) {
            return commit.get(0);
        }
        return null;
    }

    @Override
    public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objectList) {
        return commitWithoutEvents(context, objectList, 0);
    }

    // fireEvents false means every commit action runs without events, regardless of its event
    // objects.
    public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects, int saveMode) {
        return commit(context, objects, saveMode, false);
    }

    // Data types are built against the main component. sqlType, and length in the two-argument
    // form, are passed through as strings without checks here.
    public IDataType createDataType(String sqlType) {
        return new DataType(cm(), sqlType);
    }

    public IDataType createDataType(String sqlType, String length) {
        return new DataType(cm(), sqlType, length);
    }

    @Override
    public IDravivoIdentifier createDravivoIdentifier(long id) {
        // Identifiers can come from a numeric id or, in the next overload, from a UUID string.
        // Both bind to the main component.
        return new DravivoIdentifier(cm(), id);
    }

    public IDravivoIdentifier createDravivoIdentifier(String uuid) {
        return new DravivoIdentifier(cm(), uuid);
    }

    // This and the following request and schema factories delegate to the main component's
    // connection bus, which creates a fresh object on each call.
    public MetaAssociationSchema createMetaAssociationSchema(String assocName, RetrievalSchema retrievalSchema) {
        return cm().connectionBus().createMetaAssociationSchema(assocName, retrievalSchema);
    }

    @Override
    public OQLTextGetRequest createOQLTextGetRequest() {
        return cm().connectionBus().createOQLTextGetRequest();
    }

    // Builds an OQL request from a data set named "Module.DataSet". The first '.' must come after
    // at least one character. "Sales.Orders" passes; ".Orders" (index 0) and "Orders" (index -1)
    // are rejected.
    public IOQLTextGetRequest createOQLTextGetRequestFromDataSet(String dataSetName) {
        if (dataSetName == null) {
            throw new IllegalArgumentException("DataSet qualified name should not be null");
        }

        if (dataSetName.indexOf('.') < 1) {
            throw new IllegalArgumentException(
                    "DataSet qualified name has invalid format.It must include module and data set names separated by '.' character.");
        }

        // Walks every module of the model project and every data set document in it. The first
        // exact match on the qualified name decides the outcome.
        final Iterator<ModelModule> moduleIt = runtime.getModelProjectStore().getProject().getModules().iterator();
        while (moduleIt.hasNext()) {
            final ModelModule module = moduleIt.next();
            final List<ModelDataSet> dataSets = module.getDocuments(ModelDataSet.class);
            for (ModelDataSet current : dataSets) {
                if (dataSetName.equals(current.getQualifiedName())) {
                    // Only a data set whose source is OQL can yield a query. A matching name with
                    // any other source type throws instead of continuing the search.
                    if (current.getSource() instanceof ModelOqlDataSetSource) {
                        // A new request from the connection bus receives the data set's query
                        // text. Nothing else is set on it here.
                        final IOQLTextGetRequest request = this.createOQLTextGetRequest();
                        request.setQuery(((ModelOqlDataSetSource) current.getSource()).getQuery());
                        return request;
                    } else {
                        throw new IllegalArgumentException(
                                "OQL cannot be extracted from Java action source, defined in the '" + dataSetName + "' DataSet.");
                    }
                }
            }
        }
        // Reached only when no module contains a data set with this qualified name.
        throw new IllegalArgumentException("DataSet with qualified name '" + dataSetName + "' does not exist.");
    }

    @Override
    public RetrievalSchema createRetrievalSchema() {
        return cm().connectionBus().createRetrievalSchema();
    }

    @Override
    public Context createSystemContext() {
        // Declared to return the concrete Context, narrowing the interface return type for callers
        // inside this module.
        return cm().sessionManager().createSystemContext();
    }

    // A checked CoreException from the session manager is rethrown wrapped in an unchecked runtime
    // exception.
    public ISession getSessionById(UUID sessionId) {
        try {
            return cm().sessionManager().getSessionById(sessionId);
        } catch (final CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    @Override
    public XPathTextGetRequest createXPathTextGetRequest() {
        return cm().connectionBus().createXPathTextGetRequest();
    }

    @Override
    public boolean delete(IContext context, IDravivoObject... objects) {
        // Varargs delete with the default saveMode 0 and events on.
        return delete(context, 0, objects);
    }

    // Security is validated for every object before any delete action is created, and only then is
    // the delete batch built.
    @Override
    public boolean delete(IContext context, int saveMode, IDravivoObject... objects) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        for (final IDravivoObject obj : objects) {
            DeleteAction.validateSecurity(cm(), context, obj);
        }

        boolean success = true;
        // Passes true in the position where the async and no-event variants pass the caller's
        // cascade flag. This overload also forwards saveMode.
        List<DeleteAction> deleteActions = actionFactory().createDeleteActions(context, Lists.newArrayList(objects), true, saveMode);
        for (DeleteAction action : deleteActions) {
            // Each delete action runs in a transaction with events. A null result counts as
            // failure but does not stop the remaining actions.
            Boolean partialResult = actionManager().executeInTransactionSync(action, true);
            // Example: partial results true, null, true leave success false, yet all three actions
            // still run.
            success &= partialResult == null ? false : partialResult;
        }

        return success;
    }

    @Override
    public boolean delete(IContext context, List<IDravivoObject> objects) {
        // Copies the list into an array so the varargs overload can be used. saveMode is therefore
        // 0 and events stay on.
        final IDravivoObject[] objs = new IDravivoObject[objects.size()];
        objects.toArray(objs);
        return delete(context, objs);
    }

    // Rejects a null context or object, then submits each delete action separately. Returns one
    // Future per action rather than one for the batch, in the order the factory created them.
    public List<Future<Boolean>> deleteAsync(final IContext context, final IDravivoObject object, final boolean cascade) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        final List<Future<Boolean>> futures = Lists.newArrayList();
        final List<DeleteAction> actions = actionFactory().createDeleteActions(context, Lists.newArrayList(object), cascade);
        for (final DeleteAction action : actions) {
            futures.add(actionManager().execute(action));
        }

        return futures;
    }

    // Same as the single-object form, except the caller's list is handed to the factory as given
    // rather than copied into a new list.
    public List<Future<Boolean>> deleteAsync(final IContext context, final List<IDravivoObject> objects, final boolean cascade) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (objects == null) {
            throw new IllegalArgumentException("List should not be null");
        }
        final List<Future<Boolean>> futures = Lists.newArrayList();
        final List<DeleteAction> actions = actionFactory().createDeleteActions(context, objects, cascade);
        for (final DeleteAction action : actions) {
            futures.add(actionManager().execute(action));
        }
        return futures;
    }

    @Override
    public boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objects, boolean cascade) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        boolean success = true;
        final List<DeleteAction> actions = actionFactory().createDeleteActions(context, Lists.newArrayList(objects), cascade);
        for (final DeleteAction action : actions) {
            Boolean result = (Boolean) actionManager().executeInTransactionSync(action, false);
            success &= result == null ? false : result;
        }
        return success;
    }

    // Parses the expression text on every call and evaluates it against the parameter map, using
    // the context cast to Context.
    public Object evaluateExpression(final IContext context, final Map<String, Object> parameters, final String expression) {
        return LanguageParser.parseMxExpression(cm(), expression).evaluate((Context) context, parameters);
    }

    // Runs a named microflow synchronously. Any exception from creating or executing it, checked
    // or unchecked, is wrapped in CoreException. The result is cast unchecked to R, so a wrong R
    // only fails where the caller uses the value.
    public <R> R execute(final IContext context, final String action, final boolean forceSingleExecution,
                         final Map<String, Object> parameters) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        Object res = null;
        try {
            final CoreAction<?> uma = cm().microflowEngine().createMicroflow(context, action, forceSingleExecution, parameters);
            // The microflow action carries its own context. The block below copies that context's
            // current identifier back to the caller's context when it is set.
            res = actionManager().executeSync(uma, true);

            // Carry the current identifier of the microflow's context over to the caller's context
            if (uma.getContext().getCurrentIdentifier() != null) {
                ((Context) context).setCurrentIdentifier(uma.getContext().getCurrentIdentifier());
            }
        } catch (final Exception e) {
            // Even a MicroflowException is wrapped here, unlike the varargs execute below, which
            // rethrows it unchanged.
            throw new CoreException(e);
        }

        return (R) res;
    }

    // forceSingleExecution defaults to true.
    public <R> R execute(IContext context, String action, Map<String, Object> parameters) throws CoreException {
        return execute(context, action, true, parameters);
    }

    // Runs a named action, built by the action factory as a user action, with positional
    // parameters, synchronously and with events on.
    public <R> R execute(final IContext context, final String action, final Object... parameters) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        Object res = null;
        try {
            final UserAction<?> ua = actionFactory().createUserAction(context, action, parameters);
            res = actionManager().executeSync(ua, true);

        } catch (MicroflowException me) {
            throw me;
        } catch (Exception e) {
            throw new CoreException(e);
        }
        return (R) res;
    }

    // Submits a prebuilt action asynchronously. Both the action and its context must be non-null.
    public <T extends CoreAction<R>, R> Future<R> execute(T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }

        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }

        return actionManager().execute(action);
    }

    // Async microflow run tagged with asyncId. Only exceptions thrown while creating or submitting
    // the action are wrapped in CoreException here.
    public <R> Future<R> executeAsync(final IContext context, final String action, final long asyncId, final boolean forceSingleExecution,
            final Map<String, Object> parameters) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        Object res = null;
        final CoreAction<?> uma;
        try {
            uma = cm().microflowEngine().createMicroflow(context, action, forceSingleExecution, parameters);
            return actionManager().executeWithAsyncId(uma, asyncId);
        } catch (final Exception e) {
            throw new CoreException(e);
        }
    }

    // Async user action run tagged with asyncId, with the same wrapping of creation and submission
    // exceptions.
    public <R> Future<R> executeAsync(final IContext context, final String action, final long asyncId, final Object... parameters)
            throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        Object res = null;
        final UserAction<?> ua;
        try {
            ua = actionFactory().createUserAction(context, action, parameters);
            return actionManager().executeWithAsyncId(ua, asyncId);
        } catch (final Exception e) {
            throw new CoreException(e);
        }
    }

    // Uses the id that BackgroundJobInfo supplies for non-client background jobs, then takes the
    // varargs user-action path.
    public <R> Future<R> executeAsync(final IContext context, final String action, final Object... parameters) throws CoreException {
        return executeAsync(context, action, BackgroundJobInfo.NonClientBackgroundJobId(), parameters);
    }

    // Accepts any ICoreAction but casts it to CoreAction. The action must therefore be a
    // CoreAction at runtime, or a ClassCastException results.
    public <T extends ICoreAction<R>, R> R executeSync(T action) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }

        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        return actionManager().executeSync((CoreAction<R>) action, true);
    }

    // The Future is handed back to the action manager through addFuture instead of to the caller,
    // so the caller cannot wait on this action.
    public <T extends CoreAction<R>, R> void executeVoid(T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        } else if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        } else {
            actionManager().addFuture(actionManager().execute(action));
        }
    }

    // This and the following pool and queue counters are read straight from the action manager on
    // each call.
    public int getActionQueueSize() {
        return actionManager().getActionQueueSize();
    }

    public int getActiveActionCount() {
        return actionManager().getActiveActionCount();
    }

    // Scans all sessions linearly. The first non-system session whose user name equals the
    // argument exactly is returned, or null if there is none.
    @Deprecated
    public ISession getActiveSession(String username) {
        for (ISession session : getActiveSessions()) {
            if (!session.isSystemSession() && session.getUserName().equals(username)) {
                return session;
            }
        }

        return null;
    }

    @Deprecated
    public Collection<? extends ISession> getActiveSessions() {
        return cm().sessionManager().getSessions();
    }

    // Returns the schema manager's iterable as is.
    public Iterable<IDravivoObject> getAllDravivoObjects() {
        return cm().schemeManager().getAllDravivoObjects();
    }

    public long getCompletedActionCount() {
        return actionManager().getCompletedActionCount();
    }

    // includeAnonymous controls whether anonymous users are part of the session manager's count.
    public long getConcurrentUserCount(boolean includeAnonymous) {
        return cm().sessionManager().getConcurrentUserCount(includeAnonymous);
    }

    @Override
    public Configuration getConfiguration() {
        return runtime.getConfiguration();
    }

    public int getCurrentPoolSize() {
        return actionManager().getCurrentPoolSize();
    }

    // This and the following column and table name lookups reject null metadata, then ask the
    // connection bus for the database-side name.
    public String getDatabaseChildColumnName(IMetaAssociation ma) {
        if (ma == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseChildColumnName(ma);
    }

    public String getDatabaseColumnName(IMetaPrimitive prim) {
        if (prim == null) {
            throw new IllegalArgumentException("IMetaPrimitive should not be null");
        }
        return cm().connectionBus().getDatabaseColumnName(prim);
    }

    public String getDatabaseParentColumnName(IMetaAssociation ma) {
        if (ma == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseParentColumnName(ma);
    }

    public String getDatabaseTableName(IMetaObject object) {
        if (object == null) {
            throw new IllegalArgumentException("IMetaObject should not be null");
        }
        return cm().connectionBus().getDatabaseTableName(object);
    }

    public String getDatabaseTableName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseTableName(association);
    }

    // Asks the I18N module for the default language of the main component.
    public ILanguage getDefaultLanguage() {
        return runtime.getI18NModule().getDefaultLanguage(cm());
    }

    // Checks the object's type by name against System.FileDocument before reading. A
    // non-file-document type throws a runtime exception instead of returning a stream.
    public InputStream getFileDocumentContent(IContext context, IDravivoObject object) {
        if (!this.isSubClassOf("System.FileDocument", object.getType())) {
            throw new DravivoRuntimeException("An instance of type '" + object.getType() + "' cannot be used to store a file document.");
        }

        return cm().fileDocumentProcessor().getFileDocument(context, object);
    }

    // Passes the thumbnail flag through, so one method serves both full images and thumbnails.
    public InputStream getImage(final IContext context, final IDravivoObject object, final boolean thumbnail) {
        return cm().fileDocumentProcessor().getImage(context, object, thumbnail);
    }

    // Microflows are looked up before Java actions, so a name registered as both resolves to the
    // microflow's parameter types.
    public Map<String, IDataType> getInputParameters(final String microflowName) {
        if (cm().store().getMicroflows().containsKey(microflowName)) {
            return cm().microflowEngine().getMicroflowInputParameterTypes(microflowName);
        } else if (cm().store().getJavaActions().containsKey(microflowName)) {
            return actionFactory().getJavaActionInputParameters(microflowName);
        } else {
            // Neither a microflow nor a Java action, so return an empty map.
            return Maps.newHashMap();
        }
    }

    public String getInternationalizedString(final IContext ic, final String key, final Object... objects) {
        // without arguments no formatting is needed in the I18N module
        if (objects.length == 0) {
            return runtime.getI18NModule().getInternationalizedString(ic, key);
        }
        return runtime.getI18NModule().getInternationalizedString(ic, key, objects);
    }

    // Same dispatch as the context-based overload, but the I18N lookup is keyed by a context name
    // string.
    public String getInternationalizedString(final String contextName, final String key, final Object... objects) {
        // without arguments no formatting is needed in the I18N module
        if (objects.length == 0) {
            return runtime.getI18NModule().getInternationalizedString(contextName, key);
        }
        return runtime.getI18NModule().getInternationalizedString(contextName, key, objects);
    }

    public int getLargestPoolSize() {
        return actionManager().getLargestPoolSize();
    }

    // Locale lookups delegate to the I18N module, either from a context or from a language string.
    public Locale getLocale(final IContext context) {
        return runtime.getI18NModule().retrieveLocale(context);
    }

    public Locale getLocale(final String language) {
        return runtime.getI18NModule().retrieveLocale(language);
    }

    // Counts concurrent users excluding anonymous ones, and narrows the long count to int.
    public int getMaximumNumberConcurrentUsers() throws CoreException {
        return (int) getConcurrentUserCount(false);
    }

    // Metadata lookups go to the schema manager. The collection getters below cast its results
    // unchecked to the interface element types.
    public IMetaAssociation getMetaAssociation(String qualifiedName) {
        return cm().schemeManager().getMetaAssociation(qualifiedName);
    }

    public Iterable<IMetaAssociation> getMetaAssociations() {
        return (Iterable<IMetaAssociation>) cm().schemeManager().getMetaAssociations();
    }

    @Override
    public IMetaObject getMetaObject(String objectName) {
        if (objectName == null) {
            throw new IllegalArgumentException("Meta object name should not be null");
        }
        return cm().schemeManager().getMetaObject(objectName);
    }

    public Iterable<IMetaObject> getMetaObjects() {
        return (Iterable<IMetaObject>) cm().schemeManager().getMetaObjects();
    }

    public IMetaPrimitive getMetaPrimitive(String qualifiedAttributeName) {
        if (qualifiedAttributeName == null) {
            throw new IllegalArgumentException("Qualified attribute name should not be null");
        }

        return cm().schemeManager().getMetaPrimitive(qualifiedAttributeName);
    }

    // Returns the key set of the store's microflow map directly.
    public java.util.Set<String> getMicroflowNames() {
        return cm().store().getMicroflows().keySet();
    }

    public long getNamedUserCount() {
        // Opens a short-lived system session in try-with-resources, which closes it after the
        // count. The query counts active, non-anonymous users whose name differs from the
        // configured admin user name.
        try (final SystemSession session = SessionFactory.createSystemSession(cm())) {
            return retrieveXPathQueryAggregate(session.createContext(),
                    "COUNT(//System.User[IsAnonymous= false()][Name!= '" + getConfiguration().getAdminUserName() + "'][" + "Active"
                            + "= true()])");
        } catch (final CoreException e) {
            throw new CoreRuntimeException("Error while retrieving user count", e);
        }
    }

    public long getNumberConcurrentSessions() {
        // Without persistent sessions, the in-memory session count from the session manager is
        // returned. With them, System.Session objects are counted by an XPath aggregate instead.
        if (!getConfiguration().enablePersistentSessions()) {
            return cm().sessionManager().getSessions().size();
        }

        try {
            return retrieveXPathQueryAggregate(createSystemContext(), "COUNT(//System.Session)");
        } catch (CoreException e) {
            throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
        }
    }

    @Override
    public IProfiler getProfiler() {
        return this.profiler;
    }

    // Names not found among the microflows are passed on as Java actions. Unlike
    // getInputParameters, there is no empty fallback for an unknown name.
    public IDataType getReturnType(final String microflowName) {
        if (cm().store().getMicroflows().containsKey(microflowName)) {
            return cm().microflowEngine().getMicroflowReturnType(microflowName);
        } else {
            return actionFactory().getJavaActionReturnType(microflowName);
        }
    }

    public int getScheduledActionCount() {
        return actionManager().getScheduledActionCount();
    }

    public Date getStartupDateTime() {
        return runtime.getStartupDateTime();
    }

    // Rejects null and the empty string, then returns the names the schema manager lists as
    // subtypes of the entity.
    public List<String> getSubtypesOf(String entityType) {
        if (entityType == null || "".equals(entityType)) {
            throw new IllegalArgumentException("Object type should should not be null or empty");
        }
        return cm().schemeManager().getSubNames(entityType);
    }

    /**
     * Gets the user by name. Creates a new instance of User class as wrapper for user object. If the user does not exist, null is
     * returned.
     *
     * @param context the context to retrieve the user with
     * @param userName the name of the user
     * @return User user, or null if no such user exists
     * @throws CoreException CoreException
     */
    @Override
    public User getUser(final IContext context, String userName) throws CoreException {
        // A user wrapper is built first. A null result from its getDravivoObject turns the call
        // into a null return.
        User user = new User(cm(), context, userName);
        // only return user if a Mx object with the user exist. Otherwise return
        // NULL
        return user.getDravivoObject() == null ? null : user;
    }

    public String getXASId() {
        return runtime.getConfiguration().getXASId();
    }

    @Override
    public ILogNode getLogger(String nodeName) {
        return runtime.getLogger(nodeName);
    }

    @Override
    public Session initializeGuestSession() throws CoreException {
        // Guest sessions use a guest user from User.createGuestUser and a null locale.
        return initializeSession(User.createGuestUser(cm()), null);
    }

    @Override
    public Session initializeSession(IUser user, String locale) throws CoreException {
        // The IUser is cast to User, so another IUser implementation fails with
        // ClassCastException.
        return cm().sessionManager().initializeSession((User) user, locale);
    }

    // Creates a new object of the named entity through a create action, run in a transaction with
    // events on.
    @Override
    public IDravivoObject instantiate(final IContext context, final String entityName) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entityName == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        return (IDravivoObject) actionManager().executeInTransactionSync(actionFactory().createCreateAction((Context) context, entityName, cm().schemeManager()), true);
    }

    public IDravivoObject instantiate(final IContext context, final String entityName, final boolean isSingleInstance) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entityName == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        // isSingleInstance selects the single-instance create action. Otherwise this behaves
        // exactly like the two-argument instantiate.
        if (isSingleInstance) {
            return (IDravivoObject) actionManager().executeInTransactionSync(actionFactory().createCreateSingleInstanceAction((Context) context, entityName, cm().schemeManager()), true);
        }
        return (IDravivoObject) actionManager().executeInTransactionSync(actionFactory().createCreateAction((Context) context, entityName, cm().schemeManager()), true);
    }

    // Submits the create action through execute rather than executeInTransactionSync. The created
    // object arrives through the Future.
    public Future<IDravivoObject> instantiateAsync(final IContext context, final String entityName) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (entityName == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }

        return actionManager().execute(actionFactory().createCreateAction((Context) context, entityName, cm().schemeManager()));
    }

    public boolean isInDevelopment() {
        return runtime.getConfiguration().isInDevelopment();
    }

    // Compares entity names, so two metadata objects with the same name count as the same entity.
    public boolean isSubClassOf(final IMetaObject superObject, final IMetaObject subObject) {
        if (superObject == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }

        if (subObject == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }

        return cm().schemeManager().isSubClassOf(superObject.getName(), subObject.getName());
    }

    // The subtype is given as a short id, boxed into Short for the schema manager.
    public boolean isSubClassOf(String superObject, short subObject) {
        if (superObject == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }

        return cm().schemeManager().isSubClassOf(superObject, Short.valueOf(subObject));
    }

    @Override
    public boolean isSubClassOf(String superObject, final String subObject) {
        if (superObject == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }

        if (subObject == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        return cm().schemeManager().isSubClassOf(superObject, subObject);
    }

    // The argument map is used twice: once to build the login action and again as an extra
    // argument to executeSync. The result is cast to ISession.
    public ISession login(final Map<String, ? extends Object> args) throws CoreException {
        return ((ISession) actionManager().executeSync(((CoreAction<?>) (actionFactory().createLoginAction(args))), true, args));
    }

    public ISession login(String username, final String password) throws CoreException {
        // Delegates with an empty string as the current session id.
        return login(username, password, "");
    }

    // Builds the login arguments from the request. The current session id is read from the cookie
    // whose name comes from configuration, and the request itself is stored under "request".
    public ISession login(String username, final String password, final IMxRuntimeRequest request) throws CoreException {

        if (username == null) {
            throw new IllegalArgumentException("User name should not be null");
        }

        if (password == null) {
            throw new IllegalArgumentException("Password should not be null");
        }

        String cookieName = cm().configuration().getSessionIdCookieName();

        Map<String, Object> args = Maps.newHashMap();

        args.put("sessionManager", cm().sessionManager());
        args.put("userName", username);
        args.put("password", password);
        args.put("currentSessionId", request.getCookie(cookieName));
        args.put("request", request);

        return login(args);
    }

    // Uses the same keys as the request overload minus "request". The caller supplies the current
    // session id directly.
    public ISession login(String username, final String password, String currentSessionId) throws CoreException {

        if (username == null) {
            throw new IllegalArgumentException("User name should not be null");
        }

        if (password == null) {
            throw new IllegalArgumentException("Password should not be null");
        }

        // create the basic arguments that the login action needs
        Map<String, Object> args = Maps.newHashMap();
        args.put("sessionManager", cm().sessionManager());
        args.put("userName", username);
        args.put("password", password);
        args.put("currentSessionId", currentSessionId);

        return login(args);
    }

    // Only user sessions can be logged out. A system session or any other ISession type is refused
    // with IllegalArgumentException before the session manager is called.
    public void logout(ISession session) {
        if (session == null) {
            throw new IllegalArgumentException("Session should not be null or empty");
        }

        if (!(session instanceof UserSession)) {
            throw new IllegalArgumentException("Session to logout should be a user session");
        }
        cm().sessionManager().destroy((UserSession) session);
    }

    public void registerLogSubscriber(LogSubscriber subscriber) {
        runtime.registerLogSubscriber(subscriber);
    }

    @Override
    public void registerProfiler(IProfiler profiler) throws DravivoException {
        // Refuses a second profiler instead of replacing the first, so unregisterProfiler must run
        // before a new one can be registered.
        if (this.profiler != null) {
            throw new DravivoException("Cannot register more than one performance profiler");
        }

        this.profiler = profiler;
    }

    public boolean removeScheduledFuture(RunnableScheduledFuture<?> future) {
        return actionManager().removeScheduledFuture(future);
    }

    // The action manager swaps the current scheduled future for the action rescheduled with the
    // new period and unit.
    public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> currentFuture, CoreAction<R> action, long period, TimeUnit unit) {
        return actionManager().reschedule(currentFuture, action, period, unit);
    }

    // Resolves tokens in the text with the context cast to Context. The result is typed as Object,
    // not String.
    public Object resolveTokens(final IContext context, final String text) {
        return Tokens.resolveTokens(cm(), (Context) context, text);
    }

    @Override
    public List<IDravivoObject> retrieveByIdWithSchema(final IContext context, final IDravivoIdentifier id, final IRetrievalSchema rs) {
        // The retrieval schema is cast to RetrievalSchema, so it must be that concrete type at
        // runtime.
        return (List<IDravivoObject>) actionManager().executeSync(
                actionFactory().createRetrieveByIdWithSchemaAction((Context) context, id, (RetrievalSchema) rs), true);
    }

    // The path retrievals pass false as the second executeSync argument, where most retrievals
    // here pass true. This overload supplies null sorting and deep false.
    public List<IDravivoObject> retrieveByPath(final IContext context, final IDravivoObject object, final String assocPath) {
        return (List<IDravivoObject>) actionManager().executeSync(actionFactory().createRetrieveByPathAction((Context) context, object, assocPath, null, false), false);
    }

    // Sorting and deep go straight into the path action with the association name.
    public List<IDravivoObject> retrieveByPath(final IContext context, final IDravivoObject object, final String assocName, final String sorting, final boolean deep) {
        return (List<IDravivoObject>) actionManager().executeSync(actionFactory().createRetrieveByPathAction((Context) context, object, assocName, sorting, deep), false);
    }

    // Like the first path overload, but the caller chooses deep; sorting stays null.
    public List<IDravivoObject> retrieveByPath(final IContext context, final IDravivoObject object, final String assocPath, final boolean deep) {
        return (List<IDravivoObject>) actionManager().executeSync(actionFactory().createRetrieveByPathAction((Context) context, object, assocPath, null, deep), false);
    }

    @Override
    public IDravivoObject retrieveId(final IContext context, final IDravivoIdentifier id) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (id == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        // Retrieves a single object by identifier synchronously, with the result cast from the
        // untyped action result.
        return (IDravivoObject) actionManager().executeSync(actionFactory().createRetrieveIdAction((Context) context, id), true);
    }

    public Future<IDravivoObject> retrieveIdAsync(final IContext context, final IDravivoIdentifier id) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (id == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return actionManager().execute(actionFactory().createRetrieveIdAction((Context) context, id));
    }

    @Override
    public List<IDravivoObject> retrieveIdList(final IContext context, final List<IDravivoIdentifier> ids) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return (List<IDravivoObject>) actionManager().executeSync(
                actionFactory().createRetrieveIdListAction((Context) context, ids, -1, -1, new LinkedHashMap<String, String>()), true);
    }

    // The factory takes limit before offset, in the same order as this method's parameters. The
    // sort map is passed as given.
    public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int limit, int offset, Map<String, String> sort) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }
        return (List<IDravivoObject>) actionManager().executeSync(
                actionFactory().createRetrieveIdListAction((Context) context, ids, limit, offset, sort), true);
    }

    // Async form of retrieveIdList with the same -1, -1 and empty-sort defaults.
    public Future<List<IDravivoObject>> retrieveIdListAsync(final IContext context, final List<IDravivoIdentifier> ids) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return actionManager().execute(
                actionFactory().createRetrieveIdListAction((Context) context, ids, -1, -1, new LinkedHashMap<String, String>()));
    }

    // Takes and returns Scala lists. The ids list is handed to the action without conversion.
    public scala.collection.immutable.List<IDravivoObject> retrieveIdListWithSchema(IContext context, scala.collection.immutable.List<IDravivoIdentifier> ids,
            RetrievalSchema schema) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        RetrieveIdListWithSchemaAction action = actionFactory().createRetrieveIdListWithSchemaAction((Context) context, ids, schema);
        return (scala.collection.immutable.List<IDravivoObject>) actionManager().executeSync(action, true);
    }

    // Rejects a null context or statement. The factory here takes offset before limit, the reverse
    // of retrieveIdList.
    @Override
    public DataTable retrieveOQLDataTable(final IContext context, final String statement, final int offset, final int limit) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context isn't set");
        }

        if (statement == null) {
            throw new IllegalArgumentException("oqlQuery should be != null");
        }

        return (DataTable) actionManager().executeSync(actionFactory().createRetrieveOQLDataTableAction((Context) context, statement, offset, limit),
                true);
    }

    // Runs a prepared get request, cast to GetRequest, and returns the resulting data table.
    @Override
    public DataTable retrieveOQLDataTable(final IContext context, final IGetRequest request) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("Request should not be null");
        }
        return (DataTable) actionManager().executeSync(
                actionFactory().createRetrieveOQLDataTableAction((Context) context, (GetRequest) request), true);
    }

    // Fills both offset and limit with -1.
    @Override
    public DataTable retrieveOQLDataTable(final IContext context, final String statement) throws CoreException {
        return retrieveOQLDataTable(context, statement, -1, -1);
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String statement) {
        return retrieveOQLDataTableAsync(context, statement, -1, -1);
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("request should not be null");
        }
        return actionManager().execute(actionFactory().createRetrieveOQLDataTableAction((Context) context, (GetRequest) request));
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String statement, int offset, int limit) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (statement == null) {
            throw new IllegalArgumentException("Oql query should not be null");
        }
        return actionManager()
                .execute(actionFactory().createRetrieveOQLDataTableAction((Context) context, statement, offset, limit));
    }

    // Guava's checkArgument throws IllegalArgumentException with the given message, the same
    // exception type the hand-written checks elsewhere use.
    @Override
    public Long retrieveXPathQueryAggregate(IContext context, String xpath) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpath != null, "XPath query should not be null");
        return (Long) actionManager()
                .executeSync(actionFactory().createRetrieveXPathAggregateActionLong((Context) context, xpath), true);
    }

    // Same checks as the Long aggregate, but the action is built for a Double result.
    public Double retrieveXPathQueryAggregateDouble(IContext context, String xpath) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpath != null, "XPath query should not be null");
        return (Double) actionManager()
                .executeSync(actionFactory().createRetrieveXPathAggregateActionDouble((Context) context, xpath), true);
    }

    // Decimal aggregate: builds the BigDecimal-typed aggregate action and casts its result.
    public BigDecimal retrieveXPathQueryAggregateDecimal(IContext context, String xpath) {
        return (BigDecimal) actionManager()
                .executeSync(actionFactory().createRetrieveXPathAggregateActionDecimal((Context) context, xpath), true);
    }

    // Returns raw rows as a data table instead of objects. Sort must be non-null, and depth must
    // be zero or more.
    public IDataTable retrieveXPathQueryRaw(IContext context, String xpath, int offset, int amount, Map<String, String> sort, int depth) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        if (depth < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }

        return (IDataTable) actionManager().executeSync(
                actionFactory().createRetrieveXPathRawAction((Context) context, xpath, offset, amount, sort, depth), true);
    }

    // The shorter overloads all end in the seven-argument form, with depth 0 and options 0 where
    // the caller gives none.
    public List<IDravivoObject> retrieveXPathQuery(final IContext context, final String queryString, final int offset, final int limit,
            final Map<String, String> sort) throws CoreException {
        return retrieveXPathQuery(context, queryString, offset, limit, sort, 0);
    }

    @Override
    public List<IDravivoObject> retrieveXPathQuery(final IContext context, final String queryString) throws CoreException {
        return retrieveXPathQuery(context, queryString, -1, -1, new LinkedHashMap<String, String>(), 0);
    }

    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int offset, int amount, Map<String, String> sort,
            int depth) throws CoreException {
        return this.retrieveXPathQuery(context, xpath, offset, amount, sort, depth, 0);
    }

    // Validation runs before the action is built. Offset and amount are not range-checked here,
    // and the other overloads themselves pass -1 for both.
    public List<IDravivoObject> retrieveXPathQuery(final IContext context, final String xpath, final int offset, final int amount,
            final Map<String, String> sort, final int depth, int options) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }

        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }

        if (depth < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }

        RetrieveXPathAction retrieveXPathAction = actionFactory().createRetrieveXPathAction((Context) context, xpath, offset, amount, sort, depth, options);
        return (List<IDravivoObject>) actionManager().executeSync(retrieveXPathAction, true);

    }

    // Passes useCache false; the four-argument overload lets the caller choose.
    public Long retrieveXPathQueryAggregateSchema(IContext context, String queryString, IRetrievalSchema schema) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(queryString != null, "XPath query should not be null");
        return (Long) actionManager()
                .executeSync(actionFactory().createRetrieveXPathAggregateActionSchema((Context) context, queryString, schema, false), true);
    }


    public Long retrieveXPathQueryAggregateSchema(final IContext context, final String query,
            final IRetrievalSchema schema, boolean useCache) throws CoreException {
        return (Long) actionManager()
                .executeSync(actionFactory().createRetrieveXPathAggregateActionSchema((Context) context, query, schema, useCache), true);
    }

    // Async Double aggregate, with the same checks as the synchronous version.
    public Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String queryString) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(queryString != null, "XPath query should not be null");
        return actionManager().execute(actionFactory().createRetrieveXPathAggregateActionDouble((Context) context, queryString));
    }

    public Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String queryString) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(queryString != null, "XPath query should not be null");
        // This execute call takes an extra true argument, unlike the other async submissions in
        // this class.
        return actionManager().execute(actionFactory().createRetrieveXPathAggregateActionLong((Context) context, queryString), true);
    }

    // Async XPath retrieval with the same checks as the synchronous form. options is fixed at 0.
    public Future<List<IDravivoObject>> retrieveXPathQueryAsync(final IContext context, final String xpath, final int offset, final int amount,
            final Map<String, String> sort, final int depth) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }

        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }

        if (depth < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }

        return actionManager().execute(actionFactory().createRetrieveXPathAction((Context) context, xpath, offset, amount, sort, depth, 0));
    }

    // Rejects a null context, XPath query or schema. The schema is cast to RetrievalSchema and the
    // two flags are forwarded unchanged.
    public List<IDravivoObject> retrieveXPathSchema(final IContext context, final String xpath, final IRetrievalSchema schema,
            final boolean includesAssociations, final boolean fetchInternalAssociationObjects) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }

        if (schema == null) {
            throw new IllegalArgumentException("Retrieval schema should not be null");
        }

        return (List<IDravivoObject>) actionManager().executeSync(
                actionFactory().createRetrieveXPathSchemaAction((Context) context, xpath, (RetrievalSchema) schema, includesAssociations,
                        fetchInternalAssociationObjects), true);
    }

    @Override
    public List<IDravivoObject> retrieveXPathQueryEscaped(final IContext context, final String xpath, final String... params) throws CoreException {
        // Escaped retrieval with the -1, -1, empty-sort and depth 0 defaults.
        return retrieveXPathQueryEscaped(context, xpath, -1, -1, new LinkedHashMap<String, String>(), 0, params);
    }

    public List<IDravivoObject> retrieveXPathQueryEscaped(final IContext context, final String queryMask, final int offset, final int amount,
            final Map<String, String> sort, final int depth, final String... params)
            throws CoreException {
        // Each parameter is XML-escaped in place, so the caller's array is modified, and then
        // substituted into the mask with String.format. Example: mask "//M.E[Name='%s']" with the
        // parameter a&b becomes "//M.E[Name='a&amp;b']".
        for (int i = 0; i < params.length; i++) {
            params[i] = StringEscapeUtils.escapeXml(params[i]);
        }
        return retrieveXPathQuery(context, String.format(queryMask, (Object[]) params), offset, amount, sort, depth);
    }

    public List<IDravivoObject> retrieveXPathSchemaEscaped(final IContext context, final String xpath, final IRetrievalSchema schema,
            final boolean includesAssociations, final boolean fetchInternalAssociationObjects, final String... params) throws CoreException {
        // Same in-place escaping and formatting. The formatted query then goes through
        // retrieveXPathSchema and its null checks.
        for (int i = 0; i < params.length; i++) {
            params[i] = StringEscapeUtils.escapeXml(params[i]);
        }
        return retrieveXPathSchema(context, String.format(xpath, (Object[]) params), schema, includesAssociations, fetchInternalAssociationObjects);
    }

    // Raw schema retrieval: rejects a null context, XPath query or schema, and returns a data
    // table rather than objects.
    @Override
    public IDataTable retrieveXPathSchemaRaw(IContext context, String xpath, boolean fetchInternalAssociationObjects, IRetrievalSchema retrievalSchema)
            throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("Retrieval schema should not be null");
        }

        return (IDataTable) actionManager().executeSync(
                actionFactory().createRetrieveXPathSchemaRawAction((Context) context, xpath, fetchInternalAssociationObjects,
                        (RetrievalSchema) retrievalSchema), true);
    }

    // Runs a rollback action in a transaction with events on and returns the resulting object.
    public IDravivoObject rollback(IContext context, IDravivoObject object) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }

        return (IDravivoObject) actionManager().executeInTransactionSync(actionFactory().createRollbackAction((Context) context, object), true);
    }

    // Same checks as rollback, but the action is submitted through execute and the object arrives
    // through a Future.
    public Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }

        return actionManager().execute(actionFactory().createRollbackAction((Context) context, object));
    }

    // The action name is passed both as the action and as a later argument, with an empty string
    // and null in the remaining positions.
    public RunnableScheduledFuture<?> schedule(String action, Date startTime) throws CoreException {
        return actionManager().schedule(action, startTime, action, "", null);
    }

    // The delay may be zero but not negative, and the time unit must be given.
    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        } else if (delay < 0) {
            throw new IllegalArgumentException("Delay should be larger than or equal to zero");
        } else if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        } else return actionManager().schedule(action, delay, unit);
    }

    // The period must be at least 1 in the given unit. firstRun sets the time of the first
    // execution.
    public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        } else if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        } else if (firstRun == null) {
            throw new IllegalArgumentException("First run date should not be null");
        } else if (period < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        } else if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        } else {
            actionManager().scheduleAtFixedRate(action, firstRun, period, unit);
        }
    }

    // The initial delay may be zero, and the period must be at least 1.
    public <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long period, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        } else if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        } else if (initialDelay < 0) {
            throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
        } else if (period < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        } else if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        } else {
            actionManager().scheduleAtFixedRate(action, initialDelay, period, unit);
        }
    }

    // Named-action variant: group and description are forwarded, followed by a trailing null.
    public void scheduleAtFixedRate(final String actionName, final Date firstRun, final long period, final TimeUnit unit, final String group,
            final String description) {
        if (actionName == null) {
            throw new IllegalArgumentException("Action name should not be null");
        } else if (firstRun == null) {
            throw new IllegalArgumentException("First run should not be null");
        } else if (period < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        } else if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        } else {
            actionManager().scheduleAtFixedRate(actionName, firstRun, period, unit, group, description, null);
        }
    }

    public <R> void scheduleWithFixedDelay(CoreAction<R> action, long initialDelay, long delay, TimeUnit unit) {
        actionManager().scheduleWithFixedDelay(action, initialDelay, delay, unit);
    }

    // Checks the type by name. A mismatch throws IllegalArgumentException here, while
    // getFileDocumentContent throws a runtime exception of another type for the same case.
    public void storeFileDocumentContent(IContext context, IDravivoObject object, InputStream inputstream) {
        if (!this.isSubClassOf("System.FileDocument", object.getType())) {
            throw new IllegalArgumentException("An instance of type '" + object.getType() + "' cannot be used to store a file document.");
        }

        cm().fileDocumentProcessor().storeFileDocument(context, object, inputstream);
    }

    // Uses the entity's file-document flag rather than the name-based subtype test. It then sets
    // the Name member to the filename before the stream is stored on the same object.
    public void storeFileDocumentContent(IContext context, IDravivoObject object, String filename, InputStream inputstream) {
        if (!object.getMetaObject().isFileDocument()) {
            throw new IllegalArgumentException("An instance of type '" + object.getType() + "' cannot be used to store a file document.");
        }

        object.setValue(context, "Name", filename);
        cm().fileDocumentProcessor().storeFileDocument(context, object, inputstream);
    }

    // Passes maxWidth and maxHeight through to the file document processor with the stream.
    public void storeImageDocumentContent(IContext context, IDravivoObject object, InputStream inputstream, int maxWidth, int maxHeight) {
        cm().fileDocumentProcessor().storeImage(context, object, inputstream, maxWidth, maxHeight);
    }

    @Override
    public void unregisterProfiler() {
        // Clears the slot, so registerProfiler accepts a new profiler afterwards.
        this.profiler = null;
    }

    // Request handlers are registered on the runtime's connector under the given path.
    public void addRequestHandler(final String path, final RequestHandler requestHandler) {
        cm().runtime().getConnector().addRequestHandler(path, requestHandler);
    }

    // The project id and, below, the model version are read from the main component's project
    // store on each call.
    public UUID getProjectId() {
        return cm().projectStore().getProject().getId();
    }

    public String getModelVersion() {
        return cm().projectStore().getProject().getModelVersion();
    }
}
