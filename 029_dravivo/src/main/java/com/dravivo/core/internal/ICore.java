/*
 * Declares the core runtime as the runtime's own modules use it, extending the public core
 * contract. It adds data-type creation, project and model facts, handlers for requests, web
 * sockets, logs and profiling, and internationalised strings. It also adds action execution, pool
 * statistics and scheduling, domain-model and database-name lookups, and asynchronous forms of
 * object, file-document and retrieval operations. Sessions and login are covered too. Many
 * operations pair a blocking form with an Async form that returns a Future. A failure in an Async
 * form reaches the caller through that Future's get, so discarding the Future also discards any
 * error.
 */
package com.dravivo.core.internal;

import com.dravivo.basis.action.InternalXPathQuery;
import com.dravivo.basis.actionmanagement.InternalMicroflowCallBuilder;
import com.dravivo.basis.actionmanagement.InternalUserActionCallBuilder;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.session.Session;
import com.dravivo.basis.session.User;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ListenersRegistry;
import com.dravivo.externalinterface.connector.IRequestHandler;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.*;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The core of the runtime as the runtime's own parts use it (InternalCore implements it). Results
 * typed Future&lt;?&gt; hold a Boolean, Long or Double.
 */
public interface ICore extends com.dravivo.core.ICore {
  /**
   * A data type can be built from a type name, or from an object type plus one of its attribute
   * names.
   */
  IDataType createDataType(String dataType);
  IDataType createDataType(String objectType, String attributeName);
  UUID getProjectId();
  String getModelVersion();
  Date getStartupDateTime();
  boolean isInDevelopment();
  /**
   * Writes into the StringBuilder the caller passes in instead of returning a String, so the
   * caller owns and reads the builder afterwards.
   */
  void buildException(StringBuilder trace, Throwable throwable);
  ListenersRegistry getListenersRegistry();
  void addRequestHandler(String path, IRequestHandler handler);
  /**
   * Declares the checked javax.websocket DeploymentException, which every caller has to handle.
   */
  void addWebSocketEndpoint(String path, Endpoint endpoint) throws DeploymentException;
  void registerLogSubscriber(LogSubscriber subscriber);
  void registerProfiler(IProfiler profiler);
  void unregisterProfiler();
  IProfiler getProfiler();
  /**
   * The two forms differ in how the language is found: from the context, or from an explicit
   * language code. The trailing arguments are passed with the key.
   */
  String getInternationalizedString(IContext context, String key, Object... arguments);
  String getInternationalizedString(String language, String key, Object... arguments);

  // actions
  int getActionQueueSize();
  /**
   * Pool figures for actions. Only the completed count is a long; the queue, active and pool sizes
   * are ints.
   */
  int getActiveActionCount();
  long getCompletedActionCount();
  int getCurrentPoolSize();
  int getLargestPoolSize();
  /**
   * Registers a UserAction subclass by its class, not an instance.
   */
  void addUserAction(Class<? extends UserAction<? extends Object>> userActionClass);
  Object evaluateExpression(IContext context, Map<String, Object> variables, String expression);
  Object resolveTokens(IContext context, String text);
  Set<String> getMicroflowNames();
  /**
   * The parameter map is keyed by String, with each value an IDataType, looked up by action name.
   */
  Map<String, IDataType> getInputParameters(String actionName);
  IDataType getReturnType(String actionName);
  /**
   * The builders are looked up by the microflow or user-action name passed in.
   */
  InternalMicroflowCallBuilder microflowCall(String name);
  InternalUserActionCallBuilder userActionCall(String name);
  <R> Future<R> execute(ICoreAction<R> action);
  <R> Future<R> executeAsync(IContext context, String microflowName, boolean executeInTransaction, Map<String, Object> params) throws CoreException;
  <R> Future<R> executeAsync(IContext context, String fullyQualifiedActionName, Object... parameters) throws CoreException;
  <R> R executeSync(ICoreAction<R> action);
  <R> void executeVoid(ICoreAction<R> action);

  // scheduling
  int getScheduledActionCount();
  /**
   * The boolean reports whether the given future was removed.
   */
  boolean removeScheduledFuture(RunnableScheduledFuture<?> future);
  <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, ICoreAction<R> action, long newDelay, TimeUnit timeUnit);
  /**
   * Returns a RunnableScheduledFuture, which can later be handed to removeScheduledFuture or
   * reschedule.
   */
  RunnableScheduledFuture<?> schedule(String actionName, Date date);
  <R> RunnableScheduledFuture<?> schedule(ICoreAction<R> action, long delay, TimeUnit timeUnit);
  <R> void scheduleAtFixedRate(ICoreAction<R> action, Date firstRun, long period, TimeUnit timeUnit);
  <R> void scheduleAtFixedRate(ICoreAction<R> action, long initialDelay, long period, TimeUnit timeUnit);
  /**
   * Returns void, so unlike schedule the caller gets no future to remove or reschedule. name and
   * description go along with the named action.
   */
  void scheduleAtFixedRate(String actionName, Date firstRun, long period, TimeUnit timeUnit, String name, String description);
  <R> void scheduleWithFixedDelay(ICoreAction<R> action, long initialDelay, long delay, TimeUnit timeUnit);

  // domain model and database mapping
  IMetaAssociation getMetaAssociation(String association);
  /**
   * Returns a Scala Iterable, which is not a java.lang.Iterable. Java code must convert it before
   * using it in a for-each loop.
   */
  scala.collection.Iterable<IMetaAssociation> getMetaAssociations();
  IMetaObject getMetaObject(String metaObjectName);
  scala.collection.Iterable<IMetaObject> getMetaObjects();
  IMetaPrimitive getMetaPrimitive(String qualifiedAttributeName);
  /**
   * Subtypes come back as a list of names.
   */
  List<String> getSubtypesOf(String objectType);
  /**
   * Maps domain-model metadata to database names: table names for objects and associations, column
   * names for attributes, and the parent and child columns of an association.
   */
  String getDatabaseTableName(IMetaObject metaObject);
  String getDatabaseTableName(IMetaAssociation metaAssociation);
  String getDatabaseColumnName(IMetaPrimitive metaPrimitive);
  String getDatabaseParentColumnName(IMetaAssociation metaAssociation);
  String getDatabaseChildColumnName(IMetaAssociation metaAssociation);

  // objects
  Iterable<IDravivoObject> getAllDravivoObjects();
  Future<IDravivoObject> instantiateAsync(IContext context, String objectType);
  /**
   * The changes are given as String-to-String pairs, and success is reported as a boolean.
   */
  boolean change(IContext context, IDravivoObject obj, Map<String, String> changes);
  Future<?> changeAsync(IContext context, IDravivoObject obj, Map<String, String> changes);
  /**
   * Returns a list of futures rather than one, so a caller must wait on every element to know the
   * delete has finished.
   */
  List<? extends Future<?>> deleteAsync(IContext context, IDravivoObject mxObject, boolean useDeleteBehavior);
  List<? extends Future<?>> deleteAsync(IContext context, List<IDravivoObject> objects, boolean useDeleteBehavior);
  boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objects, boolean useDeleteBehavior);
  /**
   * Each element is a Future of a List, so results arrive in batches and must be flattened by the
   * caller.
   */
  List<Future<List<IDravivoObject>>> commitAsync(IContext context, List<IDravivoObject> objects);
  /**
   * rollback hands back an IDravivoObject, and rollbackAsync wraps the same kind of result in a
   * Future.
   */
  IDravivoObject rollback(IContext context, IDravivoObject mxObject);
  Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject mxObject);

  // file documents
  InputStream getFileDocumentContent(IContext context, IDravivoObject fileDocument);
  /**
   * retrieveThumbnail selects between the thumbnail and the full image content.
   */
  InputStream getImage(IContext context, IDravivoObject imageDocument, boolean retrieveThumbnail);
  void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, InputStream input);
  /**
   * Same as the overload above, but also takes a fileName.
   */
  void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String fileName, InputStream input);
  /**
   * The thumbnail size is given as separate int width and height.
   */
  void storeImageDocumentContent(IContext context, IDravivoObject imageDocument, InputStream inputStream, int thumbnailWidth, int thumbnailHeight);

  // retrieval
  Future<IDravivoObject> retrieveIdAsync(IContext context, IDravivoIdentifier id);
  Future<List<IDravivoObject>> retrieveIdListAsync(IContext context, List<IDravivoIdentifier> ids);
  /**
   * These create the schema, request and query objects used by the retrieval calls below.
   */
  IRetrievalSchema createRetrievalSchema();
  XPathTextGetRequest createXPathTextGetRequest();
  InternalXPathQuery createXPathQuery(String xPath);
  /**
   * The overloads narrow the path lookup: one adds an isSelfAssociationChild flag, and the longest
   * also names an entity.
   */
  List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject mxObject, String path);
  List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject mxObject, String path, boolean isSelfAssociationChild);
  List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject mxObject, String path, String entity, boolean isSelfAssociationChild);
  /**
   * Aggregates come in three result types: long, double and BigDecimal. Only the BigDecimal form
   * declares no CoreException.
   */
  long retrieveXPathQueryAggregate(IContext context, String xpathQuery) throws CoreException;
  double retrieveXPathQueryAggregateDouble(IContext context, String xpathQuery) throws CoreException;
  BigDecimal retrieveXPathQueryAggregateDecimal(IContext context, String xpathQuery);
  IDataTable retrieveXPathQueryRaw(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth) throws CoreException;
  long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema) throws CoreException;
  /**
   * The extra disableSecurity flag is the only difference from the overload above.
   */
  long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity) throws CoreException;
  /**
   * The Double variant is the async counterpart of retrieveXPathQueryAggregateDouble; the other is
   * the counterpart of the long aggregate.
   */
  Future<?> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xpathQuery);
  Future<?> retrieveXPathQueryAggregateAsync(IContext context, String xpathQuery);
  Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth);
  List<IDravivoObject> retrieveXPathSchema(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean shouldRetrieveCount, boolean disableSecurity);
  /**
   * The data set is identified by its qualified name.
   */
  IOQLTextGetRequest createOQLTextGetRequestFromDataSet(String dataSetQualifiedName);
  Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery);
  Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request);
  Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int amount, int offset);

  // sessions
  boolean authenticate(IContext context, IUser user, String password);
  /**
   * Language and Locale can be resolved from a context, and a Locale also from a plain language
   * code.
   */
  ILanguage getLanguage(IContext context);
  ILanguage getDefaultLanguage();
  Locale getLocale(IContext context);
  Locale getLocale(String languageCode);
  ISession getSessionById(UUID sessionId);
  ISession getActiveSession(String userName);
  Collection<? extends ISession> getActiveSessions();
  /**
   * The maximum comes back as an int and the current session count as a long.
   */
  int getMaximumNumberConcurrentUsers();
  long getNumberConcurrentSessions();
  User getUser(IContext context, String userName);
  /**
   * Both session initialisers declare CoreException. initializeSession also takes the id of the
   * session the caller currently holds.
   */
  Session initializeGuestSession() throws CoreException;
  Session initializeSession(IUser user, String currentSessionId) throws CoreException;
  /**
   * The login overloads take the credentials either as a parameter map or as name and password.
   * The name-and-password forms can add the runtime request or a current session id.
   */
  ISession login(Map<String, ?> params) throws CoreException;
  ISession login(String userName, String password) throws CoreException;
  ISession login(String userName, String password, IMxRuntimeRequest request) throws CoreException;
  ISession login(String userName, String password, String currentSessionId) throws CoreException;
  void logout(ISession session);
}
