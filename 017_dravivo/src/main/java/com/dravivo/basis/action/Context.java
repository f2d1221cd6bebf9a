/*
 * Declares the request context that actions run with, adding action stack handling,
 * commit/delete/rollback marking, clone variants and runtime request/response binding on top of
 * IContext. ContextImpl in this document implements it and hands much of its state to a request
 * scope.
 */
package com.dravivo.basis.action;

import com.dravivo.basis.action.user.commithandling.AutoCommitAdministration;
import com.dravivo.basis.session.Session;
import com.dravivo.basis.state.ClientState;
import com.dravivo.basis.state.RequestState;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

import scala.collection.Seq;

/**
 * Core context of basis and building stone of the Basis API
 *
 */
public interface Context extends IContext, Cloneable {
	/**
	 * Callback that takes no arguments and returns nothing.
	 */
	public interface AfterTransactionHandler {
		public void apply();
	}

	@Override
	public Context clone();

	public void setCurrentIdentifier(IDravivoIdentifier mxid);

	public void setContextObjects(List<IDravivoIdentifier> contextObjects);

	public String getActionStackMetaInfoAsString();

	/**
	 * Calls should be paired around each action; in ContextImpl the unwrapped action is pushed,
	 * and popping an empty stack throws EmptyStackException.
	 */
	public void pushOnStack(CoreAction<?> action);

	public void popFromStack();

	public void markAsCommitted(Seq<IDravivoObject> pemos);

	void markAsDeleted(Seq<IDravivoObject> pemos);

	void markAsRollbacked(Seq<IDravivoObject> pemos);

	RequestState internalState();

	AutoCommitAdministration autoCommitAdministration();

	/**
	 * Unlike createSudoClone, the ContextImpl version gives the copy a fresh empty action stack
	 * and the CLIENT_ASYNC execution type.
	 */
	Context createAsyncActionClone();

	ClientState state();

	@Override
	public Session getSession();

	@Override
	public Context createSudoClone();

	public void setRuntimeRequest(IMxRuntimeRequest request);

	public void setRuntimeResponse(IMxRuntimeResponse response);
}
