// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.basis.action.TransactionListener;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.m2ee.api.MxRuntimeRequest;
import com.dravivo.m2ee.api.MxRuntimeResponse;
import com.dravivo.modelstorage.time.CalendarFactory;
import scala.Option;
import scala.collection.immutable.Seq;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.UUID;

/**
 * Carries the state of one execution: session, execution type, transaction control, the action
 * stack, collected validation results, runtime request and response, and clones including sudo and
 * materializer variants.
 */
public interface IContext {
  enum ExecutionType {
    UNKNOWN, CLIENT, CLIENT_ASYNC, WEB_SERVICE, SCHEDULED_EVENT, CUSTOM;

    /** Only an async client action runs outside the request that monitors it. */
    public boolean shouldBeMonitored() { return this == CLIENT_ASYNC; }

    /**
     * Maps CLIENT_ASYNC to CLIENT and returns every other type unchanged; for example,
     * SCHEDULED_EVENT stays SCHEDULED_EVENT.
     */
    public ExecutionType destinationType() { return this == CLIENT_ASYNC ? CLIENT : this; }
  }

  UUID contextId();

  ExecutionType getExecutionType();

  void setExecutionType(ExecutionType executionType);

  ISession getSession();

  long getRequestStartTime();

  Map<String, Object> getData();

  Map<String, Object> getVariables();

  Option<IDravivoObject> getCurrentUserObjectOpt();

  /**
   * Returns null when no user object is present rather than throwing.
   */
  default IDravivoObject getCurrentUserObject() {
    Option<IDravivoObject> user = getCurrentUserObjectOpt();
    return user.isDefined() ? user.get() : null;
  }

  Configuration getSystemConfiguration();

  void registerTransactionListener(TransactionListener listener);

  UUID getTransactionId();

  boolean isInTransaction();

  void startTransaction();

  void rollbackTransaction();

  void endTransaction();

  /**
   * These take a Scala immutable Seq, so Java callers must build a Scala sequence of identifiers
   * first.
   */
  void markAsCommitted(Seq<IDravivoIdentifier> ids);

  void markAsDeleted(Seq<IDravivoIdentifier> ids);

  void markAsUpdated(Seq<IDravivoIdentifier> ids);

  void markAsRollbacked(Seq<IDravivoIdentifier> ids);

  /**
   * Validation info added here can be read back through getDataValidationList.
   */
  void addDataValidation(DataValidationInfo dataValidationInfo);

  Collection<DataValidationInfo> getDataValidationList();

  Stack<ICoreAction<?>> getActionStack();

  String getExecutionId();

  void setExecutionId(String executionId);

  IDravivoIdentifier getCurrentIdentifier();

  List<IDravivoIdentifier> getContextObjects();

  boolean isSudo();

  boolean isMaterializer();

  Thread getExecutionThread();

  void setExecutionThread(Thread executionThread);

  Option<MxRuntimeRequest> runtimeRequest();

  /**
   * Uses the Scala setter naming (name_$eq); together with runtimeRequest() it forms a Scala var
   * property. runtimeResponse_$eq does the same for the response.
   */
  void runtimeRequest_$eq(MxRuntimeRequest request);

  Option<MxRuntimeResponse> runtimeResponse();

  void runtimeResponse_$eq(MxRuntimeResponse response);

  /**
   * Java Optional counterparts of the Scala Option accessors above, typed to the request and
   * response interfaces.
   */
  Optional<IMxRuntimeRequest> getRuntimeRequest();

  Optional<IMxRuntimeResponse> getRuntimeResponse();

  /**
   * Three ways to copy the context: a plain clone, a sudo clone and a materializer clone. The
   * copies can be told apart through isSudo and isMaterializer.
   */
  IContext createClone();

  IContext createSudoClone();

  IContext createMaterializerClone();

  CalendarFactory calendarFactory();
}
