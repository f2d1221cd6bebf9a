package com.dravivo.basis.action.system;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.session.UserSession;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Claims cluster management when needed and, as cluster manager, updates the statistics and clears timed-out sessions and instances.
 */
public class ClusterManagerAction extends CoreAction<Boolean> {
	
	private final Configuration configuration;
	private final SessionManager sessionManager;
	
	// The number of milliseconds the app should wait before it removes a killed session from memory.
	private final int killedSessionTimeout = 2 * 2 * 60 * 1000;
	
	private final ICore core;
	private final ILogNode logger;
	
	public ClusterManagerAction(LocalComponent component) {
		super(component.core().createSystemContext());
		setSystemAction(true);
		setMetaInfo(new JSONObject().put("type", "ClusterManagerAction"));

		this.core = component.core();
		this.configuration = core.getConfiguration();
		this.sessionManager = component.sessionManager();
		this.logger = core.getLogger("Core");
	}

	@Override
	public Boolean execute() throws Exception {
		// Must run before the staleness check below, so this instance's own LastUpdate is fresh
		// and it is never treated as dead by a manager running checkXASInstancesTimeout.
		IDravivoObject xasInstance = retrieveMe(); // The XASInstance object of this instance
		IDravivoObject statistics = retrieveStatistics(xasInstance); 
		
		// Keep sessions alive
		SessionKeepAlive.keepAlive(getContext(), sessionManager, core, logger);
		
		// Check whether this object claimed cluster management, whether the statistics object is new or whether the statistics object has an old LastUpdate value (potential sign of timeout/downtime)
		if (statistics.getValue(getContext(), "System.ClusterManager") == null|| 
			((Date)statistics.getValue(getContext(), "LastUpdate")).getTime() < System.currentTimeMillis() - (configuration.getClusterManagerActionInterval() * 2l)) {
			// Any instance that sees a stale LastUpdate (older than two intervals, e.g. 2 x 30000
			// ms = 60000 ms) takes over; several instances may do so in the same round, and the
			// last commit wins.
			statistics.setValue(getContext(), "System.ClusterManager", xasInstance.getId());
			
			// Committed before the manager check so the claim is stored even if the following
			// activities throw.
			core.commit(getContext(), statistics);
			
			logger.debug("Statistics update timeout, claiming cluster management");
		}
		
		// Check whether this object is the cluster manager
		if (xasInstance.getId().equals(statistics.getValue(getContext(), "System.ClusterManager"))) {
			// Only the instance whose id is stored in Statistics gets here; its updateStatistics
			// refreshes LastUpdate, which keeps other instances from reclaiming.
			processClusterManagerActivities(statistics);
		} else if (!configuration.enablePersistentSessions()) {
			// Non-persistent sessions are checked by every instance, not only the cluster manager.
			checkNonPersistentSessionsTimeout();
		}
		
		return true;
	}
	
	/**
	 * Retrieves this XAS instance in the system. If the record was not present yet, it will create a XASInstance record.
	 * @return The XASInstance object of this instance.
	 * @throws CoreException
	 */
	private IDravivoObject retrieveMe() throws CoreException {
		IDravivoObject xasInstance = null;
		String xasId = core.getXASId();
		Date now = new Date();
		
		// The XASId is concatenated into the XPath unescaped, so the query relies on the id
		// containing no quote character.
		List<IDravivoObject> xasInstances = core.retrieveXPathQuery(getContext(), "//System.XASInstance[XASId = '" + xasId + "']");
		
		// First run of this instance: the record is created and committed with LastUpdate set, so
		// it counts as alive right away.
		if (xasInstances.size()==0) {
			xasInstance = core.instantiate(getContext(), "System.XASInstance");
			xasInstance.setValue(getContext(), "XASId", xasId);
			xasInstance.setValue(getContext(), "LastUpdate", now);
			
			logger.debug("Creating XASInstance object for {" + xasId + "}");
			
			core.commit(getContext(), xasInstance);
		} else {
			// This should not happen, just a sanity check.
			if (xasInstances.size() > 1) {
				logger.error("Multiple XASInstance objects with XASId {" + xasId + "} found. This should not happen!");
			}
			// With duplicates, only the first is refreshed; the others keep their old LastUpdate
			// and are later removed by the manager's timeout check.
			xasInstance = xasInstances.get(0);
			xasInstance.setValue(getContext(), "LastUpdate", now);
			
			logger.debug("Setting LastUpdate for XASInstance {" + xasId + "} to " + now);
			
			core.commit(getContext(), xasInstance);
		}
		
		return xasInstance;
	}
	
	/**
	 * Retrieves the statistics from the database, and checks whether a statistic object exists. If it doesn't exists, it will create a new statistics object.
	 * @param me : this XASInstance
	 * @return The statistics object.
	 * @throws CoreException
	 */
	private IDravivoObject retrieveStatistics(IDravivoObject me) throws CoreException {
		IDravivoObject statistics = null;
		
		// Find the oldest statistics object
		Map<String, String> sort = new LinkedHashMap<String, String>();
		// Ascending creation date makes the oldest object the one every instance picks, so all
		// instances agree on a single Statistics record even when duplicates exist.
		sort.put("createdDate", "ASC");
		
		List<IDravivoObject> results = core.retrieveXPathQuery(getContext(), "//System.Statistics", 0, 0, sort);
		// If there is no statistics object yet, this means we have just been initialized and we should obtain the cluster management
		if (results.size() == 0) {
			statistics = core.instantiate(getContext(), "System.Statistics");
			// A freshly created Statistics object is claimed by its creator, and LastUpdate is set
			// to now so no other instance sees it as stale.
			statistics.setValue(getContext(), "System.ClusterManager", me.getId());
			statistics.setValue(getContext(), "MaxNumberOfConcurrentUsers", 0);
			statistics.setValue(getContext(), "LastUpdate", new Date());

			core.commit(getContext(), statistics);
			logger.debug("Statistics created, claiming cluster management");
		} else {
			statistics = results.get(0);
			// This should not happen, just a sanity check.
			if (results.size() > 1) {
				logger.error("Multiple Statistics objects found!");
			}
		}
		
		return statistics;
	}
	
	/**
	 * Processes activities the cluster manager should perform. Currently:
	 * - updating the statistics,
	 * - checking sessions timeout,
	 * - removing killed sessions after their timeout,
	 * - checking XAS instances timeout
	 * - unblocking blocked users
	 * @param statistics : the statistics object
	 * @throws CoreException 
	 */
	private void processClusterManagerActivities(IDravivoObject statistics) throws CoreException {

		// Statistics are written first so LastUpdate stays current even if a later cleanup step
		// throws a CoreException.
		updateStatistics(statistics);
		checkSessionsTimeout();
		checkExpiredSessionsTimeout();
		checkXASInstancesTimeout();
		unblockBlockedUser();
		
	}
	
	/**
	 * Sets the statistics.
	 * @param statistics : the statistics object
	 */
	private void updateStatistics(IDravivoObject statistics) {
		// Keep the peak user counts up to date
		long currentUsers = core.getConcurrentUserCount(false);
		// The stored value is cast to Integer, so a null MaxNumberOfConcurrentUsers causes a
		// NullPointerException on unboxing.
		if (currentUsers > (Integer)statistics.getValue(getContext(), "MaxNumberOfConcurrentUsers")) {
			statistics.setValue(getContext(), "MaxNumberOfConcurrentUsers", (int)currentUsers);
		}

		long currentAnonymousUsers = core.getConcurrentUserCount(true);
		// MaxNumberOfAnonymousConcurrentUsers is not set when Statistics is created, so on a new
		// object this unboxing relies on the attribute having a default value.
		if (currentAnonymousUsers > (Integer)statistics.getValue(getContext(), "MaxNumberOfAnonymousConcurrentUsers")) {
			statistics.setValue(getContext(), "MaxNumberOfAnonymousConcurrentUsers", (int)currentAnonymousUsers);
		}

		long currentNamedUsers = core.getNamedUserCount();
		if (currentNamedUsers > (Integer)statistics.getValue(getContext(), "MaxNumberOfNamedUsers")) {
			statistics.setValue(getContext(), "MaxNumberOfNamedUsers", currentNamedUsers);
		}

		statistics.setValue(getContext(), "LastUpdate", new Date());

		try {
			// Failure is logged and not rethrown, so the session and instance cleanup that follows
			// still runs.
			core.commit(getContext(), statistics, configuration.getClusterManagerQueryTimeout());
		} catch (Exception e) {
			logger.error("Cluster manager failed to update statistics, probably caused by a lock or running transaction on the database.", e);
		}
	}
	
	/**
	 * Retrieves dead sessions and kills them from the system.
	 * @throws CoreException
	 */
	private void checkSessionsTimeout() throws CoreException {

		if(core.getConfiguration().enablePersistentSessions()) {
			checkPersistentSessionsTimeout();
		} else {
			checkNonPersistentSessionsTimeout();
		}

	}

	private void checkPersistentSessionsTimeout() throws CoreException {

		StringBuilder xpathBuilder = new StringBuilder();
		xpathBuilder.append("//");
		xpathBuilder.append("System.Session");
		xpathBuilder.append("[LastActive < ");
		// Cutoff in epoch milliseconds, e.g. now minus a 600000 ms timeout gives sessions idle for
		// over ten minutes. Web service users are left out.
		xpathBuilder.append(System.currentTimeMillis() - configuration.getSessionTimeout());
		xpathBuilder.append(" and ");
		xpathBuilder.append("System.Session_User");
		xpathBuilder.append('/');
		xpathBuilder.append("System.User");
		xpathBuilder.append('/');
		xpathBuilder.append("WebServiceUser");
		xpathBuilder.append(" = false()]");

		for (IDravivoObject sessionObject : core.retrieveXPathQuery(getContext(), xpathBuilder.toString())) {
			destroySession(sessionManager.initializeSessionProxy(sessionObject));
		}
	}

	private void checkNonPersistentSessionsTimeout() {

		// Only sessions held in this instance's memory; other instances check their own from
		// execute().
		for (UserSession session : sessionManager.getSessions()) {
			if (session.getLastActive().getTime() < System.currentTimeMillis() - configuration.getSessionTimeout()) {
				destroySession(session);
			}
		}

	}

	private void destroySession(UserSession session) {

		try {
			sessionManager.destroy(session, configuration.getClusterManagerQueryTimeout());
		} catch (Exception e) {
			logger.error("Cluster manager failed to destroy session'" + session.getId() + "', probably caused by a lock or running transaction on the database.", e);
		}

	}
	
	private void checkExpiredSessionsTimeout() {
		Date now = new Date();
		
		Map<String, Date> killedSessions = sessionManager.getKilledSessionsWithKillDate();
		for (Map.Entry<String, Date> killedSession : killedSessions.entrySet()) {
			// Kill date plus 240000 ms (four minutes).
			if (now.getTime() > killedSession.getValue().getTime() + killedSessionTimeout) {
				// This removes entries while iterating over entrySet, so it depends on the
				// returned map tolerating concurrent modification.
				killedSessions.remove(killedSession.getKey());
			}
		}
	}
	
	private void checkXASInstancesTimeout() throws CoreException {
		StringBuilder xpath = new StringBuilder();
		xpath.append("//")
			.append("System.XASInstance")
			.append("[")
			.append("LastUpdate")
			.append("< '")
			.append(System.currentTimeMillis() - (configuration.getClusterManagerActionInterval() * 2l))
			.append("']");

		List<IDravivoObject> deadXASInstances = core.retrieveXPathQuery(getContext(), xpath.toString());

		// Delete dead XASInstance objects
		for (IDravivoObject deadXASInstance : deadXASInstances) {
			// Skip the dead XAS instance if it is this instance
			if (!Objects.equals(deadXASInstance.getValue(getContext(), "XASId"), core.getXASId())) {
				try {
					logger.info("XAS instance {" + deadXASInstance.getValue(getContext(), "XASId") + "} expired, removing this instance now");
					
					// Each deletion is tried on its own, so one locked row does not stop the rest.
					core.delete(getContext(), configuration.getClusterManagerQueryTimeout(), new IDravivoObject[] { deadXASInstance });
				} catch (Exception e) {
					logger.error("Cluster manager failed to expire XAS instance '" + deadXASInstance.getValue(getContext(), "XASId") + "', probably caused by a lock or running transaction on the database.", e);
				}
			}
		}
	}
	
	/**
	 * Retrieve 'blocked' users and unblock them.
	 * @throws CoreException 
	 */
	private void unblockBlockedUser() throws CoreException {
		List<IDravivoObject> users = core.retrieveXPathQuery(getContext(), "//" + "System.User" + "[Blocked = true()]");

		for (IDravivoObject user : users) {
			// FailedLogins is reset together with Blocked, so an unblocked user starts with a
			// clean count of failed attempts.
			user.setValue(getContext(), "FailedLogins", 0);
			user.setValue(getContext(), "Blocked", false);

			try {
				// Committed without events, so commit handlers on User do not run for this
				// system-level change.
				core.commitWithoutEvents(this.getContext(), user, configuration.getClusterManagerQueryTimeout());
				logger.info("Unblocked user '" + user.getValue(getContext(), "Name") + "'");
			} catch (Exception e) {
				logger.error("Cluster manager failed to unblock user '" + user.getValue(getContext(), "Name") + "', probably caused by a lock or running transaction on the user table.", e);
			}
		}
	}

	
}
