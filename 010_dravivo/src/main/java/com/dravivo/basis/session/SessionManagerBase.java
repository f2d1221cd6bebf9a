/*
 * Keeps a concurrent cache of user sessions keyed by session UUID. The cache is filled on demand
 * from System.Session records, and entries are dropped when a cached persistent session fails
 * revalidation, when a user's sessions are killed, or when an anonymous session gets a new id.
 * Short-lived system sessions, opened in try-with-resources, supply the contexts used for queries,
 * deletes and commits. User roles are loaded once into two concurrent maps, one keyed by id and
 * one by name, and lookups throw for unknown keys. Subclasses implement rememberKilledSession and
 * can override the session factory methods.
 */
package com.dravivo.basis.session;

import com.google.common.collect.Maps;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import scala.Option;
import scala.Some;
import scala.Tuple2;
import scala.jdk.CollectionConverters;

public abstract class SessionManagerBase {
    private final ICore core;
    /**
     * Keyed by session id, so any id change must remove the old key and put the new one, as
     * reuseAnonymousSession does.
     */
    protected final Map<UUID, UserSession> sessionCache;
    /**
     * Supplied by the caller and reused for every scheduled event context instead of being created
     * per call.
     */
    private final SystemSession scheduledEventSession;
    /**
     * Filled only by initializeUserRoles, which puts the same role objects into this map and into
     * userRolesOnName.
     */
    private final Map<IDravivoIdentifier, IDravivoObject> userRolesOnId;
    private final Map<String, IDravivoObject> userRolesOnName;
    private final LocalComponent component;

    public SessionManagerBase(final LocalComponent component, final SystemSession scheduledEventSession) {
        this.userRolesOnId = Maps.newConcurrentMap();
        this.userRolesOnName = Maps.newConcurrentMap();
        this.sessionCache = Maps.newConcurrentMap();
        this.component = component;
        this.core = component.core();
        this.scheduledEventSession = scheduledEventSession;
    }

    /**
     * Turns an anonymous session into the session of a signed-in user, or returns empty if the
     * session is no longer anonymous. Locking on the session object keeps two concurrent calls
     * from both converting it. The session takes the user's time zone and is bound to the user
     * found by name. It then gets a new id and is re-keyed in the cache, and its old anonymous
     * user record is deleted before the session object is committed.
     */
    protected Option<UserSession> reuseAnonymousSession(final User anonymousUser, final UserSession anonSession) throws CoreException {
        synchronized (anonSession) {
            if (!anonSession.isAnonymous()) {
                return Option.empty();
            }
            final IDravivoObject timeZoneObject = anonymousUser.getTimeZoneObject();
            if (timeZoneObject != null) {
                anonSession.setTimeZone(timeZoneObject);
            }
            final Context context = anonSession.createContext().createSudoClone();
            // Captured before associateWithUser rebinds the session, so the old anonymous user
            // record can still be deleted below.
            final User oldAnonymousUser = anonSession.getUser(context);
            anonSession.associateWithUser(anonymousUser);
            final UUID oldSessionId = anonSession.getId();
            // Throws if no System.User has this name, and findUser itself throws if more than one
            // does.
            final User authenticatedUser = User.findUser(this.component, context, anonymousUser.getName()).orElseThrow(() -> new RuntimeException("Cannot find authenticated user."));
            anonSession.setUser(authenticatedUser);
            // After the id is regenerated, the id the session had while anonymous no longer maps
            // to it in the cache.
            anonSession.regenerateId();
            this.logger().trace("Changed Id of session '" + oldSessionId + "' to '" + anonSession.getId() + "'");
            // Removing before putting means the cache never holds the session under both ids.
            this.sessionCache.remove(oldSessionId);
            this.sessionCache.put(anonSession.getId(), anonSession);
            IDravivoObject sessionObject = anonSession.getDravivoObject();
            try (final SystemSession systemSession = this.createSystemSession()) {
                IContext systemContext = systemSession.createContext();
                // The old user is deleted only if it is anonymous; otherwise nothing is deleted
                // and an IllegalStateException is thrown.
                if (oldAnonymousUser.isAnonymous()) {
                    this.core.delete(systemContext, new IDravivoObject[]{oldAnonymousUser.getDravivoObject()});
                    this.core.commit(systemContext, sessionObject);
                }
                else {
                    throw new IllegalStateException("Trying to delete the previous user of the anonymous session, but the " +
                            "user is not anonymous! (User: " + authenticatedUser.getName() + ")");
                }
            }
            // The guard skips building the message, including the concurrent-session count, when
            // trace logging is off.
            if (this.logger().isTraceEnabled()) {
                this.logger().trace("Reusing anonymous session '" + anonSession.getId() + "' for user " + authenticatedUser.getName() + " (Number of concurrent sessions: " + this.core.getNumberConcurrentSessions() + ").");
            }
            return Some.apply(anonSession);
        }
    }

    /**
     * Sends a session-killed event carrying the user, then deletes every System.Session record
     * linked to that user. Each deleted session is evicted from the cache and its id is passed to
     * rememberKilledSession. The event is sent even when no sessions are found.
     */
    protected void killExistingSessions(final User user) {
        try (final SystemSession systemSession = this.createSystemSession()) {
            final IContext adminContext = systemSession.createContext();
            final List<Tuple2<String, Object>> list = new ArrayList<Tuple2<String, Object>>();
            list.add(new Tuple2<String, Object>(EventConstants.User(), user));
            // The Java list is converted to a Scala Seq for sendEvent.
            this.component.runtime().sendEvent(EventConstants.SessionKilledTopic(), CollectionConverters.IterableHasAsScala(list).asScala().toSeq());
            // Binds the user object as a query variable and matches sessions whose
            // System.Session_User association points to it.
            final List<IDravivoObject> oldSessionList = (List<IDravivoObject>) this.core
                    .createXPathQuery(String.format("//%s[%s=$mendixuser]", "System.Session", "System.Session_User"))
                    .setVariable("mendixuser", user.getDravivoObject()).execute(adminContext);
            if (oldSessionList.isEmpty()) {
                return;
            }
            this.logger().info("Killing old session for user " + user.getName() + " because new session is created.");
            for (final IDravivoObject oldSession : oldSessionList) {
                this.core.delete(adminContext, new IDravivoObject[]{oldSession});
                // SessionId is read from the deleted object held in memory; a value that is not a
                // UUID string makes fromString throw and ends the loop.
                final UUID oldSessionUuid = UUID.fromString((String) oldSession.getValue(adminContext, "SessionId"));
                this.sessionCache.remove(oldSessionUuid);
                this.rememberKilledSession(oldSessionUuid);
            }
        }
    }

    /**
     * Called once for each killed session id, after that id has been removed from the cache.
     */
    protected abstract void rememberKilledSession(final UUID p0);

    /**
     * A cached session is returned if it is a system session or a persistent session that still
     * revalidates. A cached session that fails revalidation is evicted and null is returned, with
     * no database lookup. On a cache miss, the System.Session record with this id is wrapped in a
     * new PersistentSession and cached, and null means no unique record exists.
     */
    public UserSession getSessionById(final UUID sessionId) {
        UserSession cachedSession = this.sessionCache.get(sessionId);
        if (cachedSession != null) {
            // Any cached session that is not a system session is cast to PersistentSession.
            if (cachedSession.isSystemSession() || ((PersistentSession)cachedSession).revalidate()) {
                return cachedSession;
            }
            this.sessionCache.remove(sessionId);
            return null;
        }
        else {
            IDravivoObject sessionObject = this.retrieveUserSessionFromDatabase(sessionId);
            if (sessionObject == null) {
                return null;
            }
            PersistentSession persistentSession = this.createPersistentSession(sessionObject);
            this.sessionCache.put(persistentSession.getId(), persistentSession);
            return persistentSession;
        }
    }
    /**
     * Returns null for zero matches and also for more than one, logging the duplicate case as
     * critical, so an ambiguous id is treated like an unknown one.
     */
    private IDravivoObject retrieveUserSessionFromDatabase(UUID id) {
        try (SystemSession systemSession = this.createSystemSession()) {
            IContext context = systemSession.createContext();
            List<IDravivoObject> sessionObjects = core.createXPathQuery(String.format("//%s[%s=$sessionId]", "System.Session", "SessionId")).setVariable("sessionId", id.toString()).execute(context);
            if (sessionObjects.isEmpty()) {
                return null;
            }
            if (sessionObjects.size() > 1) {
                logger().critical("Multiple sessions found using session id " + id.toString());
                return null;
            }
            return sessionObjects.get(0);
        }
    }

    /**
     * The returned values view is backed by the concurrent map, so it reflects later additions and
     * removals.
     */
    public Collection<UserSession> getCachedSessions() {
        return this.sessionCache.values();
    }

    /**
     * True if any live execution for this session runs on a thread other than the caller's.
     * Cleared references and executions with no thread are skipped.
     */
    protected boolean hasRunningExecutionsInOtherThreads(final ISession session) {
        final long currentThreadId = Thread.currentThread().getId();
        return this.component.runtime().getCurrentExecutions(session.getId()).stream()
                .map(Reference::get).filter(Objects::nonNull)
                .map(IContext::getExecutionThread).filter(Objects::nonNull)
                .anyMatch(thread -> thread.getId() != currentThreadId);
    }

    /**
     * Throws CoreRuntimeException for any name that initializeUserRoles has not loaded, including
     * every name before it has run.
     */
    public IDravivoObject getUserRole(final String userRoleName) {
        if (!this.userRolesOnName.containsKey(userRoleName)) {
            throw new CoreRuntimeException("No UserRole with name '" + userRoleName + "' exists");
        }
        return this.userRolesOnName.get(userRoleName);
    }

    public IDravivoObject getUserRole(final IDravivoIdentifier userRoleId) {
        if (!this.userRolesOnId.containsKey(userRoleId)) {
            throw new CoreRuntimeException("No UserRole with id '" + userRoleId + "' exists");
        }
        return this.userRolesOnId.get(userRoleId);
    }

    /**
     * Rejects a second call once either map holds entries. An empty list leaves both maps empty,
     * so the method can still be called again. Roles that share a Name overwrite each other in the
     * name map only.
     */
    public void initializeUserRoles(final List<IDravivoObject> userRoles) {
        if (this.userRolesOnId.size() != 0 || this.userRolesOnName.size() != 0) {
            throw new CoreRuntimeException("UserRoles can only be initialized once");
        }
        for (final IDravivoObject userRole : userRoles) {
            this.userRolesOnId.put(userRole.getId(), userRole);
            // A new system context is created for each role's Name read.
            this.userRolesOnName.put((String) userRole.getValue(this.createSystemContext(), "Name"), userRole);
        }
    }

    /**
     * Creates a fresh system session on each call and returns its sudo context.
     */
    public Context createSystemContext() {
        return this.createSystemSession().createSudoContext();
    }

    public IContext createScheduledEventContext() {
        return this.scheduledEventSession.createSudoContext(IContext.ExecutionType.SCHEDULED_EVENT);
    }

    /**
     * Counts System.Session records whose user's IsAnonymous matches the flag; for example,
     * anonymous=true counts guest sessions. A CoreException is rethrown as a CoreRuntimeException.
     */
    public long getConcurrentUserCount(final boolean anonymous) {
        try (final SystemSession systemSession = this.createSystemSession()) {
            final IContext context = systemSession.createContext();
            final String xpath = "COUNT(//System.Session[System.Session_User/System.User/IsAnonymous= " + (anonymous ? "true()" : "false()") + "])";
            return this.core.retrieveXPathQueryAggregate(context, xpath);
        } catch (CoreException ce) {
            throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
        }
    }

    protected ILogNode logger() {
        return this.core.getLogger("Core");
    }

    /**
     * Overridable factory; the callers in this class close the result with try-with-resources.
     */
    protected SystemSession createSystemSession() {
        return new SystemSession(this.component);
    }

    protected PersistentSession createPersistentSession(final User user) {
        return new PersistentSession(this.component, user);
    }

    protected PersistentSession createPersistentSession(final IDravivoObject session) {
        return new PersistentSession(this.component, session);
    }
}
