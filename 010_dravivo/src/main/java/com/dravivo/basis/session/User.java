/*
 * Wraps a System.User object together with the context it was created with, and reads and writes
 * its attributes through that context. These include the name, password, active and blocked flags,
 * language, time zone and role associations. Changes are saved only when commit or
 * commitWithoutEvents is called. Static helpers find a user by unique name and create a committed
 * anonymous guest user. Role names and grantable role names are computed lazily into a volatile
 * cache, which is rebuilt after a role is added and reset when roles are cleared.
 */
package com.dravivo.basis.session;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.core.internal.ICore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class User implements IUser {

    private final IContext context;
    private final ProjectModelStore projectModelStore;
    private final Languages languages;
    private final InternalCore core;
    private final IDravivoObject userObject;
    private final SessionManager sessionManager;
    private final I18NProcessor i18NProcessor;
    /**
     * Null until first needed. It is written under the object's lock in
     * initializeUserRolesAndGrantableRoles or reset by clearUserRoles, and read without locking.
     */
    private volatile RoleNames userRoles;

    /**
     * Each later attribute read and write on this user uses the context given here, unless a
     * method takes its own context or makes a sudo clone.
     */
    public User(LocalComponent component, IContext context, IDravivoObject userObject) {
        if (userObject == null) {
            throw new IllegalArgumentException("UserObject must not be null.");
        }
        this.sessionManager = component.sessionManager();
        this.core = component.core();
        this.i18NProcessor = component.i18nModule();
        this.languages = component.languages();
        this.projectModelStore = component.projectStore();
        this.userObject = userObject;
        this.context = context;
    }

    /**
     * Returns empty when no user has the name and throws DravivoRuntimeException when more than
     * one does.
     */
    public static Optional<User> findUser(LocalComponent component, IContext context, String username) {
        List<IDravivoObject> userObjects = component.core().createXPathQuery(String.format("//%s[%s=$username]", "System.User", "Name")).setVariable("username", username).execute(context);
        int numberOfUsers = userObjects.size();
        if (numberOfUsers > 1) {
            throw new DravivoRuntimeException("UserManager: Incorrect number (" + numberOfUsers + ") of user objects found for username '" + username + "'");
        }
        return userObjects.stream().findFirst().map(o -> new User(component, context, o));
    }

    /**
     * Builds a unique name from "Anonymous_" and a random UUID. It sets the anonymous flag,
     * password, zero failed logins and the current login time, applies the language and the
     * configured guest role, and commits. All of this happens within a system session that is
     * closed on return.
     */
    public static User createGuestUser(LocalComponent component, ILanguage language) {
        try (SystemSession sys = new SystemSession(component)) {
            Context context = sys.createContext();
            String username = "Anonymous_" + UUID.randomUUID();
            User user = new User(component, context, createUser(component.core(), context, username));
            user.setIsAnonymousUser(true);
            user.setPassword("<guest-password>");
            user.setFailedLogins(0);
            user.updateLastLogin();
            // fixLanguage falls back to the default language when language is null.
            user.fixLanguage(language);
            user.addUserRole(component.configuration().getGuestUserRoleName());
            user.commit();
            if (component.core().getLogger("Core").isTraceEnabled()) {
                component.core().getLogger("Core").trace("Anonymous user " + username + " created.");
            }
            return user;
        }
    }

    /**
     * Only instantiates the object and sets its Name; nothing is committed here.
     */
    public static IDravivoObject createUser(ICore core, IContext context, String username) {
        IDravivoObject user = core.instantiate(context, "System.User");
        user.setValue(context, "Name", username);
        return user;
    }

    /**
     * Loops until the cache is non-null, copying it into a local so the returned set comes from
     * one snapshot even if clearUserRoles resets the field concurrently.
     */
    public Set<String> getUserRoleNames() {
        RoleNames roles;
        while ((roles = userRoles) == null) {
            initializeUserRolesAndGrantableRoles(false);
        }
        return roles.roleNames();
    }

    public Set<String> getGrantableRoleNames() {
        if (userRoles == null) {
            initializeUserRolesAndGrantableRoles(false);
        }
        return userRoles.grantableRoleNames();
    }

    /**
     * Synchronized so concurrent first reads build the cache once; hasChanged forces a rebuild
     * after the role association changes.
     */
    private synchronized void initializeUserRolesAndGrantableRoles(boolean hasChanged) {
        if (userRoles == null || hasChanged) {
            userRoles = RoleNames.of(this.userObject, this.context, this.sessionManager);
        }
    }

    public boolean isAdmin() {
        return UserUtil.isAdmin(this, projectModelStore);
    }

    public void setHashedPassword(String hashedPassword) {
        // setHashUnsafe stores the given string as the hash itself, whereas setPassword passes
        // plain text to setValue.
        DravivoHashStringImpl pw = (DravivoHashStringImpl) this.userObject.getMember(this.context, "Password");
        pw.setHashUnsafe(this.context, hashedPassword);
    }

    public void setPassword(String plainTextPassword) {
        this.userObject.setValue(this.context, "Password", plainTextPassword);
    }

    public boolean verifyPassword(String plainTextPassword) {
        DravivoHashStringImpl pw = (DravivoHashStringImpl)this.userObject.getMember(this.context, "Password");
        return pw.verifyValue(this.context.createSudoClone(), plainTextPassword);
    }

    /**
     * Adds the role id only if it is absent, so repeated calls have no effect, then rebuilds the
     * role cache. Nothing is committed.
     */
    public void addUserRole(IContext context, IDravivoIdentifier id) {
        // The list returned by getValue is modified and then written back with setValue.
        List<IDravivoIdentifier> userRoleIds = (List<IDravivoIdentifier>)this.userObject.getValue(context, "System.UserRoles");
        if (!userRoleIds.contains(id)) {
            userRoleIds.add(id);
            this.userObject.setValue(context, "System.UserRoles", userRoleIds);
            this.initializeUserRolesAndGrantableRoles(true);
        }
    }

    public void addUserRole(String userRoleName) {
        // Requires exactly one role with this name; zero matches and several matches both throw.
        List<IDravivoObject> userRoles = this.core.createXPathQuery("//System.UserRole[Name=$userRole]").setVariable("userRole", userRoleName).execute(this.context);
        if (userRoles.size() != 1) {
            throw new DravivoRuntimeException("Userrole '" + userRoleName + "' not found");
        }
        IDravivoObject userRole = userRoles.get(0);
        this.addUserRole(this.context, userRole.getId());
    }

    @Override
    public String getName() {
        return (String) this.userObject.getValue(this.context.createSudoClone(), "Name");
    }

    /**
     * Leaves an existing language untouched. Otherwise it uses the given language, or the i18n
     * default when that is null, and sets nothing if both are null.
     */
    public void fixLanguage(ILanguage language) {
        IDravivoIdentifier languageId = (IDravivoIdentifier) this.userObject.getValue(this.context, "System.User_Language");
        if (languageId != null)
            return;
        ILanguage user_language = language != null ? language : i18NProcessor.getDefaultLanguage();
        if (user_language != null)
            this.userObject.setValue(this.context, "System.User_Language", user_language.getDravivoObject().getId());
    }

    public void setActive(boolean active) {
        this.userObject.setValue(this.context, "Active", active);
    }

    public Boolean isActive() {
        return (Boolean) this.userObject.getValue(this.context, "Active");
    }

    public void setBlocked(boolean blocked) {
        this.userObject.setValue(this.context, "Blocked", blocked);
    }

    public Boolean isBlocked() {
        return (Boolean) this.userObject.getValue(this.context, "Blocked");
    }

    public void setFailedLogins(int failedAttempts) {
        this.userObject.setValue(this.context, "FailedLogins", failedAttempts);

    }

    public Integer getFailedLogins() {
        return (Integer) this.userObject.getValue(this.context, "FailedLogins");
    }

    /**
     * Checks if the user is a web service user or not.
     *
     * @return <code>true</code> if the user is a web service user or <code>false</code> otherwise.
     */
    public Boolean isWebserviceUser() {
        return (Boolean) this.userObject.getValue(this.context, "WebServiceUser");
    }

    public void updateLastLogin() {
        this.userObject.setValue(this.context, "LastLogin", new Date());
    }

    public IDravivoObject getDravivoObject() {
        return this.userObject;
    }

    public void commit() {
        this.core.commit(this.context, this.userObject);
    }

    public void commitWithoutEvents() {
        this.core.commitWithoutEvents(this.context, this.userObject);
    }

    /**
     * With no language association, falls back to the project model's default language.
     */
    public ILanguage getLanguage() {
        IDravivoIdentifier id = (IDravivoIdentifier) this.userObject.getValue(this.context, "System.User_Language");
        if (id == null) {
            return this.languages.getLanguage(this.projectModelStore.defaultLanguage());
        }
        return this.languages.getLanguage(id);
    }

    public Boolean isAnonymous() {
        // if we have a sudo context we can retrieve the attribute value directly
        IContext context = this.context.isSudo() ? this.context : this.context.createSudoClone();
        return (Boolean) this.userObject.getValue(context, "IsAnonymous");
    }

    public void setIsAnonymousUser(boolean isAnonymousUser) {
        this.userObject.setValue(this.context, "IsAnonymous", isAnonymousUser);
    }

    public IDravivoObject getTimeZoneObject() {
        IDravivoIdentifier id = (IDravivoIdentifier) this.userObject.getValue(this.context, "System.User_TimeZone");
        // Loads the time zone object by its id, or returns null when no time zone is associated.
        return id != null ? this.core.retrieveId(this.context, id) : null;
    }

    public IDravivoIdentifier getId() {
        return this.userObject.getId();
    }

    /**
     * Removes all the user roles associated with this user.
     */
    public void clearUserRoles() {
        this.clearUserRoles(this.context);
    }

    /**
     * Removes all the user roles associated with this user.
     */
    public void clearUserRoles(IContext context) {
        // Resetting the cache makes the next role read rebuild it from the now empty association.
        this.userObject.setValue(context, "System.UserRoles", new ArrayList<IDravivoIdentifier>());
        this.userRoles = null;
    }

    /**
     * Resets the counter, fills in a missing language, optionally stamps the login time, and
     * commits.
     */
    public void loginSuccessful(boolean updateLastLoginDate) {
        setFailedLogins(0);
        fixLanguage(null);
        if (updateLastLoginDate){
            updateLastLogin();
        }
        commit();
    }

    /**
     * For example, with maxPasswordAttempts 3 and blocking on, a user at 2 failures goes to 3 and
     * is blocked. With blocking off, the counter just keeps rising.
     */
    public void loginFailed(int maxPasswordAttempts, boolean blockAfterPasswordAttempts) {
        setFailedLogins(getFailedLogins() + 1);

        if (blockAfterPasswordAttempts && getFailedLogins() >= maxPasswordAttempts) {
            setBlocked(true);
        }
        commit();
    }

}
