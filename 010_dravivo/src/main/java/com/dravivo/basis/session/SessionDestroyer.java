/*
 * Tears down a session at most once: destroy() runs under a private lock. For a non-system session
 * it then loads every object auto-committed under the session's id through a new system context
 * and deletes them group by group. It logs a warning listing the per-type counts for groups that
 * are not autocommit entries. The session id is set by the constructor or setSessionId and feeds
 * the load query, so it must be final before destroy() runs.
 */
package com.dravivo.basis.session;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.user.commithandling.AutoCommitUtil;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.JavaConverters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class SessionDestroyer {

	private LocalComponent component;
	
	/**
	 * Guards the check-and-set of isDestroyed so that concurrent destroy() calls perform the
	 * cleanup at most once.
	 */
	private final Object destroyLock = new Object();
	private boolean isDestroyed = false;
	public final boolean isSystemSession;
	private String userName;
	private UUID sessionId;
	protected final ILogNode logger;

	public SessionDestroyer(LocalComponent component, UUID sessionId, boolean isSystemSession) {
		ICore core = component.core();
		this.component = component;
		logger = core.getLogger("Core");
		this.sessionId = sessionId;
		this.isSystemSession = isSystemSession;
	}

	public final void destroy() {
		synchronized (destroyLock) {
			// When the runtime is not RUNNING nothing happens and isDestroyed stays false, so a
			// later call can still perform the cleanup.
			if (!isDestroyed && component.runtime().getStatus() == IMxRuntime.RuntimeState.RUNNING) {
				if (logger.isTraceEnabled())
					if (isSystemSession)
						logger.trace("Removing system session '" + sessionId
								+ "'");
					else
						logger.trace("Removing session for user '"
								+ getUserName() + "'");


				if(!isSystemSession) {
					deleteAutocommittedObjects();
				}
				// Set only after the deletion returns; if deleteAutocommittedObjects throws, the
				// flag stays false and destroy() can run the cleanup again.
				isDestroyed = true;
			}
		}
	}

	void deleteAutocommittedObjects() {
		// One newly created system context is shared by the load below and by every delete in the
		// loop.
		Context createRootSystemSessionContext = component.sessionManager().createSystemContext();
		// Groups by type name, e.g. three objects of one type and one of another give a map with
		// two entries.
		Map<String, List<IDravivoObject>> groupedObjects = JavaConverters
				.seqAsJavaList(AutoCommitUtil.loadAutoCommittedObjects(component.core(), createRootSystemSessionContext, sessionId)).stream()
				.collect(Collectors.groupingBy(IDravivoObject::getType));
				
		if (groupedObjects.size() > 0) {
			StringBuilder errorMessage = new StringBuilder(
				"Some autocommitted objects still existed on logout for session '" + (this.isSystemSession ? "System" : this.getUserName()) + "'.\n");
			errorMessage.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
			errorMessage.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. ");
			errorMessage.append("The autocommitted objects have been deleted from the database to prevent database corruption.");
			errorMessage.append("Number of autocommitted objects per type which still existed for this session:\n");

			// Stays false when every group is an autocommit entry type, so those groups are
			// deleted without any warning.
			boolean objectsShouldNotHaveBeenCommitted = false;
			for (Map.Entry<String, List<IDravivoObject>> entry : groupedObjects.entrySet()) {
				// autocommit entries are deleted as well, but not reported
				if (!AutoCommitUtil.isAutoCommitEntry(entry.getKey())) {
					objectsShouldNotHaveBeenCommitted = true;
					errorMessage.append("- ").append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" object(s).\n");
				}

				// Every group is deleted whether or not it was reported; the group's list is
				// handed over as a new ArrayList.
				this.component.core().deleteWithoutEvents(createRootSystemSessionContext, new ArrayList<>(entry.getValue()), true);

			}
			if (objectsShouldNotHaveBeenCommitted)
				this.logger.warn(errorMessage.toString());
		}
	}

	public boolean isDestroyed() {
		return isDestroyed;
	}

	public String getUserName() {
		return userName;
	}

	public UUID sessionId() {
		return sessionId;
	}

	protected void setUserName(String name) {
		this.userName = name;
	}

	void setSessionId(UUID sessionId) {
		this.sessionId = sessionId;
	}
}
