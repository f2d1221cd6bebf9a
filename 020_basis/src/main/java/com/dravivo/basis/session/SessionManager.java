/*
 * Tracks the user sessions of one component. Sign-in goes through initializeSession, which updates
 * the user, may kill the user's older sessions, and then either turns the caller's anonymous
 * session into a signed-in one or creates a new session. Sessions sit in an in-memory cache keyed
 * by their current id. When persistent sessions are enabled, that cache is backed by
 * System.Session objects, which are read and counted through XPath queries; otherwise the cache is
 * the only store. User roles and languages are each loaded once and then looked up by id or by
 * name or code. keepAlive fills a map that getSessionsToBeKeptAliveAndClearCurrentEntries drains.
 */
package com.dravivo.basis.session;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    /**
     * Filled only by initializeUserRoles; this map and userRolesOnName index the same role
     * objects, by id and by the role's Name attribute.
     */
    private final Map<IDravivoIdentifier, IDravivoObject> userRolesOnId = Maps.newConcurrentMap();
    private final Map<String, IDravivoObject> userRolesOnName = Maps.newConcurrentMap();
    private final Map<IDravivoIdentifier, Language> languagesOnId = Maps.newConcurrentMap();
    private final Map<String, Language> languagesOnCode = Maps.newConcurrentMap();
    /**
     * Keyed by the session's current id. reuseAnonymousSession re-keys an entry after regenerating
     * the id, so a session is never looked up under its old id.
     */
    private final Map<UUID, UserSession> sessionCache = Maps.newConcurrentMap();
    /**
     * Entries are only added in this class. The getter returns this map itself, not a copy.
     */
    private final Map<UUID, Date> killedSessionsWithKillDate = Maps.newConcurrentMap();
    private final SystemSession scheduledEventSession;
    private final SystemSession rootSystemSession;
    private final ProjectModelStore modelProjectStore;
    private final Configuration configuration;
    private final InternalCore core;
    private final LocalComponent component;
    private final Map<UUID, IDravivoObject> sessionObjectsToBeKeptAlive = new ConcurrentHashMap<>();

    public SessionManager(LocalComponent component,Configuration configuration, SystemSession scheduledEventSession) {
        this.component = component;
        this.core = component.core();
        this.scheduledEventSession = scheduledEventSession;
        // Built once per manager and never closed here; createRootSystemSessionContext hands out
        // contexts on it.
        this.rootSystemSession = new SystemSession(this.component);
        this.modelProjectStore = component.projectStore();
        this.configuration = configuration;
    }

    public UserSession initializeSession(User newUser, String existingSessionId) throws CoreException {
        // The user's login bookkeeping is committed before any session work, so it is stored even
        // if killing or creating sessions fails later.
        newUser.setFailedLogins(0);
        newUser.fixLanguage();
        newUser.updateLastLogin();
        newUser.commit();

        // Old sessions are killed when settings forbid multiple sessions, or when they allow them
        // but the license lacks concurrent-user restrictions. The license check, and its warning,
        // runs only in the second case because of short-circuiting. Example: allow is true and the
        // license check is false, so the sessions are killed and the warning is logged.
        if (!modelProjectStore.getProjectSettings().getModelSettings().getAllowUserMultipleSessions() || !hasConcurrentUserRestrictions()) {
            killExistingSessions(newUser);
        }

        // A null or empty id yields null, which leads to a fresh session. A non-empty id that is
        // not a UUID makes UUID.fromString throw.
        UserSession currentSession = getExistingSession(existingSessionId);
        if (currentSession == null) {
            return createSession(newUser, true);
        } else {
            // If the existing session is not anonymous, it is left untouched and the user gets a
            // new cached session instead.
            return reuseAnonymousSession(newUser, currentSession).orElseGet(() -> createSession(newUser, true));
        }
    }

    /**
     * Locking the session makes two concurrent sign-ins on the same anonymous session run one
     * after the other. The second sees a non-anonymous session and gets empty.
     */
    protected Optional<UserSession> reuseAnonymousSession(User newUser, UserSession currentSession) throws CoreException {
        //use anonymous session and anonymous user
        synchronized (currentSession) {
            if (!currentSession.isAnonymous()) {
                return Optional.empty();
            }

            //update session info
            IDravivoObject newTimeZone = newUser.getTimeZoneObject();
            if (newTimeZone != null) {
                currentSession.setTimeZone(newTimeZone);
            }

            User oldUser = currentSession.getUser();
            currentSession.associateWithUser(newUser);

            // The id is captured before regenerateId so the old cache key can still be removed.
            UUID previousSessionId = currentSession.getId();
            Context sudoContext = currentSession.createContext().createSudoClone();
            // The context comes from the session after associateWithUser, so the new User is built
            // under the signed-in association with sudo rights.
            final User currentUser = new User(component, sudoContext, newUser.getName());
            String signInMicroflow = component.projectStore().getSecurity().getSignInMicroflow();

            // The sign-in microflow runs only when one is configured. It receives the old
            // anonymous user and the new user's object under fixed parameter names.
            if (!signInMicroflow.isEmpty()) {
                ImmutableMap<String, Object> parameters = ImmutableMap.of(
                    "AnonymousUser", oldUser,
                    "SignedInUser", currentUser.getDravivoObject()
                );
                core.execute(currentSession.createContext().createSudoClone(), signInMicroflow, parameters);
            }

            currentSession.setUser(currentUser);
            // Between the remove and the put, the session is in the cache under neither id.
            currentSession.regenerateId();
            // The old key is removed and the session is put back under its new id.
            sessionCache.remove(previousSessionId);
            sessionCache.put(currentSession.getId(), currentSession);

            //delete old anonymous user
            IDravivoObject currentSessionMO = currentSession.getDravivoObject();
            try (SystemSession sysSession = SessionFactory.createSystemSession(component)) {
                Context sysContext = sysSession.createContext();
                // This throws inside the try-with-resources, so the system session is still
                // closed. The message names the new user, not the anonymous one.
                if (!oldUser.isAnonymous()) {
                    throw new IllegalStateException("Trying to delete the previous user of the anonymous session, but the user is not anonymous! (User: " + currentUser.getName() + ")");
                }
                // The deletion and the session commit use a separate system context rather than
                // the session's own.
                core.delete(sysContext, oldUser.getDravivoObject());
                core.commit(sysContext, currentSessionMO);
            }

            return Optional.of(currentSession);
        }
    }

    /**
     * Returns the license answer and logs a warning whenever it is false.
     */
    private boolean hasConcurrentUserRestrictions() {
        if (component.licenseUtil().hasConcurrentUserRestrictions()) {
            return true;
        }
        core.getLogger("Core").warn("Signing in multiple times with the same user is only allowed when the license supports this.");
        return false;
    }

    UserSession getExistingSession(String sessionId) throws CoreException {
        if (sessionId != null && !sessionId.isEmpty()) {
            return getSessionById(UUID.fromString(sessionId));
        } else {
            return null;
        }
    }

    /**
     * The license check runs before any session is built. With keepInCache false, the session is
     * returned but not cached, so in non-persistent mode getSessionById can never find it.
     */
    public UserSession createSession(User user, boolean keepInCache) {
        ISessionFactory sessionFactory = SessionFactory$.MODULE$;
        component.licenseUtil().checkSession(user);
        UserSession newSession;
        if (configuration.enablePersistentSessions()) {
            newSession = sessionFactory.createPersistentSession(component, user);
        } else {
            newSession = sessionFactory.createUserSession(component, user);
        }
        if (keepInCache) {
            sessionCache.put(newSession.getId(), newSession);
        }
        return newSession;
    }

    /**
     * In persistent mode, System.Session objects linked to the user are deleted and their ids
     * evicted from the cache. In memory mode, cached sessions are matched by user name and removed
     * through the values iterator, which removes them from the map. In both branches each killed
     * id is recorded with the current time.
     */
    private void killExistingSessions(User user) throws CoreException {
        if (configuration.enablePersistentSessions()) {
            try (SystemSession sysSession = SessionFactory.createSystemSession(component)) {
                Context context = sysSession.createContext();
                List<IDravivoObject> oldSessionObjects = core.createXPathQuery(String.format("//%s[%s=$mendixuser]", "System.Session", "System.Session_User")).setVariable("mendixuser", user.getDravivoObject()).execute(context);
                if (oldSessionObjects.isEmpty()) {
                    return;
                }

                // Logged once for the whole batch, unlike the in-memory branch, which logs once
                // per killed session.
                core.getLogger("Core").info("Killing old session for user " + user.getName() + " because new session is created.");
                for (IDravivoObject sessionObject : oldSessionObjects) {
                    core.delete(context, sessionObject);
                    // SessionId is read from the object already held after core.delete, not from
                    // the store.
                    UUID sessionId = UUID.fromString((String) sessionObject.getValue(context, "SessionId"));
                    sessionCache.remove(sessionId);
                    killedSessionsWithKillDate.put(sessionId, new Date());
                }
            }
        } else {
            Iterator<UserSession> iterator = getSessions().iterator();
            while (iterator.hasNext()) {
                UserSession session = iterator.next();
                if (session.getUser().getName().equals(user.getName())) {
                    iterator.remove();
                    killedSessionsWithKillDate.put(session.getId(), new Date());
                    core.getLogger("Core").info("Killing old session for user " + user.getName() + " because new session is created.");
                }
            }
        }
    }

    /**
     * In persistent mode, a cache hit that is not a system session must pass revalidate or it is
     * evicted and null is returned. A miss loads the object from the database, wraps it, and
     * caches it. In memory mode, only the cache is consulted.
     */
    public UserSession getSessionById(UUID sessionId) throws CoreException {
        if (configuration.enablePersistentSessions()) {
            UserSession cachedSession = sessionCache.get(sessionId);
            if (cachedSession != null) {
                // The cast relies on every non-system session cached in persistent mode being a
                // PersistentSession.
                if (!cachedSession.isSystemSession() && !((PersistentSession)cachedSession).revalidate()) {
                    sessionCache.remove(sessionId);
                    return null;
                }
                return cachedSession;
            }

            IDravivoObject session = retrieveUserSessionFromDatabase(sessionId);
            if (session == null) {
                return null;
            }
            UserSession newSession = SessionFactory.createPersistentSession(component, session);
            sessionCache.put(newSession.getId(), newSession);
            return newSession;
        } else {
            return sessionCache.get(sessionId);
        }
    }

    /**
     * Returns null both when nothing matches and when more than one object matches; the latter is
     * logged as critical.
     */
    private IDravivoObject retrieveUserSessionFromDatabase(UUID sessionId) throws CoreException {
        try (SystemSession sysSession = SessionFactory.createSystemSession(component)) {
            Context context = sysSession.createContext();
            List<IDravivoObject> session = core.createXPathQuery(String.format("//%s[%s=$sessionId]", "System.Session", "SessionId")).setVariable("sessionId", sessionId.toString()).execute(context);
            if (session.isEmpty()) {
                return null;
            }
            if (session.size() > 1) {
                core.getLogger("Core").critical("Multiple sessions found using session id " + sessionId.toString());
                return null;
            }

            return session.get(0);
        }
    }

    public boolean isSessionKilledByNewLogin(UUID sessionId) {
        return killedSessionsWithKillDate.containsKey(sessionId);
    }

    public Map<UUID, Date> getKilledSessionsWithKillDate() {
        return killedSessionsWithKillDate;
    }

    public Collection<UserSession> getSessions() {
        return sessionCache.values();
    }

    public void destroy(UserSession session) {
        destroy(session, 0);
    }

    /**
     * If another thread is still executing for the session, it is only marked non-interactive and
     * left in the cache. Otherwise it leaves the keep-alive map, is deleted from storage and
     * destroyed. A failure there is logged, and the cache entry is removed either way. The logged
     * retry delay divides the interval by 1000, e.g. 300000 becomes 300 seconds.
     */
    public void destroy(UserSession session, int flags) {
        if (hasRunningExecutionsInOtherThreads(session)) {
            session.setInteractive(false);

            // actions still run in other threads; keep the session for now and retry later
            component.core().getLogger("Core").warn(
                "Failed to remove session '" + session.getId() + "' for user '" +
                session.getUserName() + "' because actions are still running for this session. Client access has " +
                "been disabled. Session will be attempted to be removed again in " +
                component.configuration().getClusterManagerActionInterval() / 1000L + " seconds."
            );
            return;
        }
        component.core().getLogger("Core").info("Removing session for user '" + session.getUserName() + "'");
        sessionObjectsToBeKeptAlive.remove(session.getId());
        try {
            session.deleteFromStorage(session.createSudoContext(), flags);
            session.destroy();
        } catch (Exception e) {
            String message = String.format("Failed to destroy session '%s', probably caused by a lock or running transaction on the database.", session.getId().toString());
            component.core().getLogger("Core").error(message, e);
        }
        sessionCache.remove(session.getId());
    }

    /**
     * Cleared weak references and contexts with no execution thread are skipped. Only threads
     * whose id differs from the caller's count as running elsewhere.
     */
    private boolean hasRunningExecutionsInOtherThreads(ISession session) {
        for (WeakReference<IContext> contextRef : component.runtime().getCurrentExecutions(session.getId())) {
            if (
                contextRef.get() != null &&
                contextRef.get().getExecutionThread() != null &&
                contextRef.get().getExecutionThread().getId() != Thread.currentThread().getId()
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown names throw CoreRuntimeException rather than returning null; the id overload below
     * behaves the same way.
     */
    public IDravivoObject getUserRole(String roleName) {
        if (userRolesOnName.containsKey(roleName)) {
            return userRolesOnName.get(roleName);
        } else {
            throw new CoreRuntimeException("No UserRole with name '" + roleName + "' exists");
        }
    }

    public IDravivoObject getUserRole(IDravivoIdentifier roleId) {
        if (userRolesOnId.containsKey(roleId)) {
            return userRolesOnId.get(roleId);
        } else {
            throw new CoreRuntimeException("No UserRole with id '" + roleId + "' exists");
        }
    }

    /**
     * The guard only detects a previous load that added entries; after a call with an empty list,
     * a later call is still accepted. Each role's Name is read through a fresh system context from
     * createSystemContext.
     */
    public void initializeUserRoles(List<IDravivoObject> userRoles) {
        if (userRolesOnId.size() != 0 || userRolesOnName.size() != 0) {
            throw new CoreRuntimeException("UserRoles can only be initialized once");
        }
        for (IDravivoObject userRole : userRoles) {
            userRolesOnId.put(userRole.getId(), userRole);
            userRolesOnName.put((String) userRole.getValue(createSystemContext(), "Name"), userRole);
        }
    }

    /**
     * Subtypes of System.Session are accepted too. The wrapped session replaces any cache entry
     * with the same id.
     */
    public UserSession initializeSessionProxy(IDravivoObject sessionObject) {
        if (!core.isSubClassOf("System.Session", sessionObject.getType())) {
            throw new IllegalArgumentException("Session object should be of type System.Session or sub type");
        }
        UserSession persistentSession = SessionFactory.createPersistentSession(component, sessionObject);
        sessionCache.put(persistentSession.getId(), persistentSession);
        return persistentSession;
    }

    /**
     * If two languages share a code, the later one wins in languagesOnCode, while both stay in
     * languagesOnId.
     */
    public void initializeLanguages(List<IDravivoObject> languages) {
        if (languagesOnId.size() != 0 || languagesOnCode.size() != 0) {
            throw new CoreRuntimeException("Languages can only be initialized once");
        }
        for (IDravivoObject languageObject : languages) {
            Language language = new Language(component, languageObject);
            languagesOnId.put(languageObject.getId(), language);
            languagesOnCode.put(language.getCode(), language);
        }
    }

    /**
     * A null id maps to the default language, but an unknown id returns null.
     */
    public Language getLanguage(IDravivoIdentifier languageId) {
        if (languageId == null) {
            return component.runtime().getI18NModule().getDefaultLanguage(component);
        }

        return languagesOnId.get(languageId);
    }

    /**
     * Null and empty codes both map to the default language; an unknown code returns null.
     */
    public Language getLanguage(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return component.runtime().getI18NModule().getDefaultLanguage(component);
        }

        return languagesOnCode.get(languageCode);
    }

    /**
     * Each call creates a new system session and returns a sudo context on it. The trace message
     * is built only when trace logging is enabled.
     */
    public Context createSystemContext() {
        Session session = SessionFactory.createSystemSession(component);
        ILogNode logger = component.core().getLogger("Core");
        if (logger.isTraceEnabled()) {
            logger.trace("Creating system session '" + session.getId() + "'");
        }
        return session.createSudoContext();
    }

    public IContext createScheduledEventContext() {
        return scheduledEventSession.createSudoContext(IContext.ExecutionType.SCHEDULED_EVENT);
    }

    /**
     * Anonymous sessions are destroyed; other sessions stay and only have their autocommitted
     * objects deleted. destroy removes entries while this loop runs, which the concurrent map's
     * weakly consistent iterator tolerates.
     */
    public void shutDown() {
        for (UserSession session : sessionCache.values()) {
            if (session.isAnonymous()) {
                destroy(session);
            } else {
                session.getSessionDestroyer().deleteAutocommittedObjects();
            }
        }
    }

    /**
     * In memory mode, the condition counts sessions whose isAnonymous equals the argument. In
     * persistent mode, an XPath COUNT over stored sessions, filtered on the user's IsAnonymous
     * flag, gives the number. The mode is read from core's configuration, not from the field.
     */
    public long getConcurrentUserCount(final boolean anonymous) {
        long userCount = 0;
        if (!core.getConfiguration().enablePersistentSessions()) {
            for (UserSession session : getSessions()) {
                if ((anonymous && session.isAnonymous()) || (!anonymous && !session.isAnonymous())) {
                    userCount++;
                }
            }
        } else {
            try (SystemSession sysSession = SessionFactory.createSystemSession(component)) {
                Context context = sysSession.createContext();
                String xpath = "COUNT(//System.Session[System.Session_User/System.User/IsAnonymous= " + (anonymous ? "true()" : "false()") + "])";
                userCount = core.retrieveXPathQueryAggregate(context, xpath);
            } catch (CoreException e) {
                throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
            }
        }
        return userCount;
    }

    /**
     * One entry per session id; a later call for the same id replaces the stored object.
     */
    void keepAlive(UUID sessionId, IDravivoObject sessionObj) {
        sessionObjectsToBeKeptAlive.put(sessionId, sessionObj);
    }

    /**
     * Synchronized so two callers cannot both copy the same entries; puts from keepAlive are not
     * synchronized, so each entry is removed one by one and a later put stays for the next call.
     */
    public synchronized List<IDravivoObject> getSessionsToBeKeptAliveAndClearCurrentEntries() {
        List<IDravivoObject> result = Lists.newArrayList();

        // Removing while iterating the key set is allowed for a concurrent map. remove can return
        // null when destroy took the entry first, which is why null results are skipped.
        for (UUID sessionId : sessionObjectsToBeKeptAlive.keySet()) {
            IDravivoObject sessionObj = sessionObjectsToBeKeptAlive.remove(sessionId);
            if (sessionObj != null) {
                result.add(sessionObj);
            }
        }

        return result;
    }

    /**
     * Contexts come from the single root system session built in the constructor, not from a new
     * system session as in createSystemContext.
     */
    IContext createRootSystemSessionContext() {
        return rootSystemSession.createContext();
    }
}
