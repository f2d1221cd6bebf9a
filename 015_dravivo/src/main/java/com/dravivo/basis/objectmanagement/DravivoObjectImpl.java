/*
 * A persistent object is modelled as a map of named members plus its meta object, identifier,
 * lifecycle state and delete-rights state. Read access per member filters most views: a sudo
 * context sees every member, and initializeSecurity sets each member's read and write flags from
 * the meta object's access rules and the session's roles. Change tracking lives in the members:
 * isChanged and getChangedMembers look for CHANGED, and onCommit resets them through
 * setInitialState. System attributes are reached through fixed member names, and each is guarded
 * by a flag that must be set before use. Copies made by createClone and withId clone every member
 * and repoint it to the new object.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.member.DravivoDateTimeImpl;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceImpl;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

public class DravivoObjectImpl implements DravivoObject {

    /**
     * May be null when the object is built with the constructor that takes no id. hashCode and
     * equals both tolerate that.
     */
    private final IDravivoIdentifier id;
    private final MetaObject metaObject;
    /**
     * Keyed by member name. The main constructor stores the caller's map as given, so later
     * changes to that map show up in this object.
     */
    private final Map<String, DravivoObjectMember<?>> members;
    private final LocalComponent component;
    private ObjectState state;
    private boolean hasChangedByAttribute;
    private boolean hasChangedDateAttribute;
    private boolean hasOwnerAttribute;
    private boolean hasCreatedDateAttribute;
    /**
     * Three states: null means not yet determined, which makes hasDeleteRights fetch it lazily.
     * setDeleteRights only accepts the first assignment. overrideDeleteRights and
     * initializeSecurity overwrite it freely.
     */
    private Boolean hasDeleteRights;

    public DravivoObjectImpl(
        final MetaObject metaObject,
        final Map<String, DravivoObjectMember<?>> members,
        final LocalComponent runtime
    ) {
        this(runtime, null, metaObject, members);
    }

    public DravivoObjectImpl(
        final long id,
        final MetaObject metaObject,
        final Map<String, DravivoObjectMember<?>> members,
        final LocalComponent runtime
    ) {
        this(runtime, new DravivoIdentifier(id, metaObject), metaObject, members);
    }

    /**
     * Validates the arguments. A given id must resolve, through component.core(), to a meta object
     * that isSubClassOf the given type. The id is then cast to DravivoIdentifier and linked back
     * to this instance, so component must be non-null whenever id is.
     */
    protected DravivoObjectImpl(
        final LocalComponent component,
        final IDravivoIdentifier id,
        final MetaObject metaObject,
        final Map<String, DravivoObjectMember<?>> members
    ) {
        if (metaObject == null) {
            throw new IllegalArgumentException("Object type should not be null");
        } else if (members == null) {
            throw new IllegalArgumentException("Members should not be null");
        } else if (id != null) {
	        if (!component.core().getMetaObject(id.getObjectType()).isSubClassOf(metaObject)) {
            throw new IllegalArgumentException(
                "The current id belongs to another object type than the given type to set. Type of this DravivoObject is '" +
                metaObject.getName() +
                "', the given id is of type '" +
                id.getObjectType() +
                "'"
            );
        }

              ((DravivoIdentifier) id).setObject(this);
        }

        this.id = id;
        this.metaObject = metaObject;
        this.members = members;
        this.component = component;
        this.state = ObjectState.NORMAL;
        this.hasChangedByAttribute = false;
        this.hasChangedDateAttribute = false;
        this.hasOwnerAttribute = false;
        this.hasCreatedDateAttribute = false;
        this.hasDeleteRights = null;
    }

    /**
     * Copy constructor behind createClone and withId. The meta object and component are shared
     * with the source. State, attribute flags and delete rights are copied. Each member is cloned
     * and its parent object set to the new instance, so edits to the copy do not touch the source.
     * Every member must be a DravivoObjectMemberImpl, or the cast fails.
     */
    protected DravivoObjectImpl(final DravivoObjectImpl mo, final IDravivoIdentifier id) {
        final DravivoObjectImpl dravivoObject = mo;
        this.id = id;
        this.metaObject = dravivoObject.metaObject;
        this.members = new LinkedHashMap<String, DravivoObjectMember<?>>(dravivoObject.members.size());
        this.component = dravivoObject.component;
        this.state = dravivoObject.state;
        this.hasChangedByAttribute = dravivoObject.hasChangedByAttribute;
        this.hasChangedDateAttribute = dravivoObject.hasChangedDateAttribute;
        this.hasOwnerAttribute = dravivoObject.hasOwnerAttribute;
        this.hasCreatedDateAttribute = dravivoObject.hasCreatedDateAttribute;
        this.hasDeleteRights = dravivoObject.hasDeleteRights;

        for (Entry<String, DravivoObjectMember<?>> entry : dravivoObject.members.entrySet()) {
            DravivoObjectMemberImpl member = (DravivoObjectMemberImpl) entry.getValue();
            DravivoObjectMember cloned = member.createClone();
            cloned.setParentObject(this);
            members.put(entry.getKey(), cloned);
        }
    }

    /**
     * Ignores the context and read access. Members come back in the map's iteration order.
     */
    public Map<String, DravivoObjectMember<?>> getVirtualMembers(final IContext context) {
        final Map<String, DravivoObjectMember<?>> virtualMembers = new LinkedHashMap<String, DravivoObjectMember<?>>();
        Iterator<Entry<String, DravivoObjectMember<?>>> it = this.members.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, DravivoObjectMember<?>> next = it.next();
            String key = next.getKey();
            DravivoObjectMember<?> dravivoObjectMember = next.getValue();
            if (dravivoObjectMember.isVirtual()) {
                virtualMembers.put(key, dravivoObjectMember);
            }
        }
        return virtualMembers;
    }

    public boolean isVirtual(final IContext context, final String memberName) {
        final DravivoObjectMember<?> member = this.getMember(context, memberName);
        if (member == null) {
            throw new IllegalArgumentException(
                "The given member name '" +
                memberName +
                "' has no corresponding member in this object of type '" +
                this.getType() +
                "'"
            );
        }
        return member.isVirtual();
    }

    /**
     * With sudo, the result is an unmodifiable view over the live map, so it reflects later
     * changes. Otherwise it is a new ordered snapshot holding only the members this context may
     * read.
     */
    @Override
    public Map<String, DravivoObjectMember<?>> getMembers(final IContext context) {
        if (context.isSudo()) {
            return Collections.unmodifiableMap(this.members);
        }

        final Map<String, DravivoObjectMember<?>> result = new LinkedHashMap<>();
        for (Entry<String, DravivoObjectMember<?>> e : members.entrySet()) {
            DravivoObjectMember<?> mom = e.getValue();
            if (mom.hasReadAccess(context)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * Gets all readable members that are changed in this object. A member is considered changed
     * when its state is MemberState.CHANGED.
     */
    @Override
    public List<DravivoObjectMember<?>> getChangedMembers(final IContext context) {
        final List<DravivoObjectMember<?>> members = new ArrayList<DravivoObjectMember<?>>();
        for (DravivoObjectMember<?> m : this.members.values()) {
            if (m.hasReadAccess(context)) {
                if (m.getState() == IDravivoObjectMember.MemberState.CHANGED) {
                    members.add(m);
                }
            }
        }
        return members;
    }

    public boolean hasNullValues(final IContext context) {
        return this.hasNullValues(context, true);
    }

    /**
     * Verify if the dravivoObject has null values (includeReferences decides if this counts for references)
     */
    @Override
    public boolean hasNullValues(final IContext context, final boolean includeReferences) {
        // Only readable members are checked, because iteration goes through getMembers. Example: a
        // readable text member that is null gives true either way, but if the only null is a
        // reference, the result is true with includeReferences and false without.
        for (DravivoObjectMember<?> member : getMembers(context).values()) {
            if (includeReferences) {
                // references are also counted
                if (member.getValue(context) == null) {
                    return true;
                }
            } else {
                // references are not counted
                if (!(member instanceof DravivoObjectReference) && !(member instanceof DravivoObjectReferenceSet)) {
                    if (member.getValue(context) == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isChanged() {
        // Unlike getChangedMembers, this looks at every member regardless of read access.
        for (DravivoObjectMember<?> m : this.members.values()) {
            if (m.getState() == IDravivoObjectMember.MemberState.CHANGED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the object is committed; makes the current member values the new original values.
     */
    @Override
    public void onCommit(final IContext context) {
        // The context is not used; committing only resets the change tracking.
        this.setInitialState();
    }

    /**
     * Marks all members as unchanged and updates the original value of all non-virtual members.
     */
    @Override
    public void setInitialState() {
        for (DravivoObjectMember<?> m : this.members.values()) {
            m.setState(IDravivoObjectMember.MemberState.UNCHANGED);
            // Virtual members are marked unchanged too, but their original value is left as it
            // was.
            if (!m.isVirtual()) {
                m.setOriginalValue();
            }
        }
    }

    /**
     * Returns only the reference-set members the context may read. getReferences does the same for
     * single references, and getPrimitives for all other members.
     */
    public List<? extends DravivoObjectReferenceSet> getReferenceSets(final IContext context) {
        final List<DravivoObjectReferenceSet> referenceSets = new ArrayList<DravivoObjectReferenceSet>();
        for (DravivoObjectMember<?> m : this.members.values()) {
            if (m instanceof DravivoObjectReferenceSet && m.hasReadAccess(context)) {
                referenceSets.add((DravivoObjectReferenceSet) m);
            }
        }
        return referenceSets;
    }

    public List<? extends DravivoObjectReference> getReferences(final IContext context) {
        final List<DravivoObjectReference> ret = new ArrayList<DravivoObjectReference>();
        for (DravivoObjectMember<?> m : this.members.values()) {
            if (m instanceof DravivoObjectReference && m.hasReadAccess(context)) {
                ret.add((DravivoObjectReference) m);
            }
        }
        return ret;
    }

    @Override
    public List<DravivoObjectMember<?>> getPrimitives(final IContext context) {
        final ArrayList<DravivoObjectMember<?>> list = new ArrayList<DravivoObjectMember<?>>();
        for (DravivoObjectMember<?> m : this.members.values()) {
            if (!(m instanceof DravivoObjectReference) && !(m instanceof DravivoObjectReferenceSet)) {
                if (m.hasReadAccess(context)) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public String getType() {
        return metaObject.getName();
    }

    @Override
    public final void setValue(final IContext context, final String memberName, final Object value) {
        // Defaults forceInitialization to true.
        this.setValue(context, memberName, value, true);
    }

    @Override
    public final void setValue(
        final IContext context,
        final String memberName,
        final Object value,
        final boolean forceInitialization
    ) {
        final DravivoObjectMember<?> member = this.members.get(memberName);
        if (member != null) {
            // Any String value is handed to the member's parser, whatever the member type. Other
            // values go to setValue.
            if (value instanceof String) {
                member.parseValueFromString(context, (String) value, forceInitialization);
            } else {
                try {
                    // A ClassCastException from the member is rethrown as
                    // IllegalArgumentException, naming the value's class, or "NULL" for a null
                    // value.
                    member.setValue(context, value, forceInitialization);
                } catch (ClassCastException e) {
                    String valueType = "NULL";
                    if (value != null) {
                        valueType = value.getClass().toString();
                    }
                    throw new IllegalArgumentException(
                        "The given value '" +
                        value +
                        "' with type '" +
                        valueType +
                        "' is not of the same type as the member corresponding with the given member name '" +
                        memberName +
                        "'",
                        e
                    );
                }
            }
        } else {
            throw new IllegalArgumentException(
                "The given member name '" +
                memberName +
                "' has no corresponding member in this object of type '" +
                this.getType() +
                "'"
            );
        }
    }

    @Override
    public final <T> T getValue(final IContext context, final String memberName) {
        // No read-access check happens here. The unchecked cast means a wrong T surfaces as a
        // ClassCastException at the caller's assignment, not inside this method.
        final DravivoObjectMember<?> member = this.members.get(memberName);
        if (member != null) {
            Object value = member.getValue(context);
            @SuppressWarnings("unchecked")
            T val = (T) value;
            return val;
        }
        throw new IllegalArgumentException(
            "The given member name '" +
            memberName +
            "' has no corresponding member in this object of type '" +
            this.getType() +
            "'"
        );
    }

    /**
     * Throws instead of returning null for an unknown name. Every system-attribute accessor below
     * relies on that.
     */
    DravivoObjectMember<?> getMember(String name) {
        DravivoObjectMember<?> member = this.members.get(name);
        if (member == null) {
            throw new IllegalArgumentException(
                "The given member name '" +
                name +
                "' has no corresponding member in this object of type '" +
                this.getType() +
                "'"
            );
        }
        return member;
    }

    @Override
    public final DravivoObjectMember<?> getMember(final IContext context, final String name) {
        // The context is ignored, so this lookup is not filtered by read access.
        return getMember(name);
    }

    public final boolean hasMember(final String memberName) {
        return this.members.get(memberName) != null;
    }

    public final IDravivoIdentifier getChangedBy(final IContext context) throws CoreException {
        if (!this.hasChangedByAttribute) {
            throw new CoreException("This object does not have a 'System.changedBy' attribute");
        }

        // The flag is checked before the lookup, so an object without the attribute gets a
        // CoreException rather than an IllegalArgumentException for the missing member.
        DravivoObjectReference reference = (DravivoObjectReference) getMember(context, "System.changedBy");
        return reference.getValue(context);
    }

    public final Date getChangedDate(final IContext context) throws CoreException {
        if (!this.hasChangedDateAttribute) {
            throw new CoreException("This object does not have a 'changedDate' attribute");
        }

        final DravivoDateTime changedDateMember = (DravivoDateTime) this.getMember(context, "changedDate");
        return changedDateMember.getValue(context);
    }

    public final Date getCreatedDate(final IContext context) throws CoreException {
        if (!this.hasCreatedDateAttribute) {
            throw new CoreException("This object does not have a 'createdDate' attribute");
        }

        final DravivoDateTime createdDateMember = (DravivoDateTime) this.getMember(context, "createdDate");
        return createdDateMember.getValue(context);
    }

    @Override
    public final IDravivoIdentifier getOwner(final IContext context) throws CoreException {
        if (!this.hasOwnerAttribute) {
            throw new CoreException("This object does not have a 'System.owner' attribute");
        }
        return ((DravivoObjectReference) this.getMember(context, "System.owner")).getValue(context);
    }

    @Override
    public final void setChangedBy(final IContext context, final IDravivoIdentifier user) throws CoreException {
        if (!this.hasChangedByAttribute) {
            throw new CoreException("This object does not have a 'System.changedBy' attribute");
        }
        DravivoObjectReference reference = (DravivoObjectReference) this.getMember(context, "System.changedBy");
        reference.setValue(context, user);
    }

    @Override
    public final void setChangedDate(final IContext context, final Date date) {
        if (!this.hasChangedDateAttribute) {
            // Unlike the other attribute accessors, this one reports a missing attribute with an
            // unchecked exception.
            throw new DravivoRuntimeException("This object does not have a 'changedDate' attribute");
        }
        DravivoDateTime dateTime = (DravivoDateTime) this.getMember(context, "changedDate");
        dateTime.setValue(context, date);
    }

    @Override
    public IDravivoIdentifier getId() {
        return id;
    }

    @Override
    public final ObjectState getState() {
        return this.state;
    }

    @Override
    public MetaObject getMetaObject() {
        return metaObject;
    }

    @Override
    public final void setState(final ObjectState state) {
        this.state = state;
    }

    @Override
    public final boolean hasChangedByAttribute() {
        return hasChangedByAttribute;
    }

    @Override
    public final boolean hasChangedDateAttribute() {
        return hasChangedDateAttribute;
    }

    public final boolean hasOwnerAttribute() {
        return hasOwnerAttribute;
    }

    @Override
    public final void setHasChangedByAttribute(final boolean hasChangedByAttribute) {
        this.hasChangedByAttribute = hasChangedByAttribute;
    }

    @Override
    public final void setHasChangedDateAttribute(final boolean hasChangedDateAttribute) {
        this.hasChangedDateAttribute = hasChangedDateAttribute;
    }

    @Override
    public final void setHasOwnerAttribute(final boolean hasOwnerAttribute) {
        this.hasOwnerAttribute = hasOwnerAttribute;
    }

    public final boolean hasCreatedDateAttribute() {
        return hasCreatedDateAttribute;
    }

    @Override
    public final void setHasCreatedDateAttribute(boolean hasCreatedDateAttribute) {
        this.hasCreatedDateAttribute = hasCreatedDateAttribute;
    }

    @Override
    public boolean hasDeleteRights(final IContext context) {
        // Resolution order: a sudo context always may delete. Objects whose meta object is a user
        // type defer to isManageableByCurrentUser. All others use the cached rights, fetched on
        // first use.
        if (context.isSudo()) {
            return true;
        }
        if (this.metaObject.isUser()) {
            return isManageableByCurrentUser(context);
        } else {
            checkAccessRetrieved(context);
            return this.hasDeleteRights;
        }
    }

    /**
     * Synchronized so that the null check and the retrieval that follows happen as one step per
     * object when threads race on first use.
     */
    private synchronized void checkAccessRetrieved(final IContext context) {
        if (hasDeleteRights == null) {
            this.component.schemeManager().retrieveAndSetObjectAccess(context, this);
        }
    }

    @Override
    public boolean isManageableByCurrentUser(final IContext context) {
        // The target's roles are read through a sudo clone. The caller's own session is still what
        // decides the result.
        final IContext sudoContext = context.createSudoClone();
        List<IDravivoIdentifier> userRoleIds = new ArrayList<>();
        final IDravivoObjectMember<?> userRoleMember = this.getMember(sudoContext, "System.UserRoles");
        // Roles count only when the member value state is SET. Otherwise the target is treated as
        // having no roles.
        if (userRoleMember.getMemberValueState(sudoContext) == IDravivoObjectMember.MemberValueState.SET) {
            @SuppressWarnings("unchecked")
            List<IDravivoIdentifier> userRoleIdsFromDB = (List<IDravivoIdentifier>) this.getValue(sudoContext, "System.UserRoles");
            userRoleIds = userRoleIdsFromDB;
        }
        List<String> userRoleNames = new ArrayList<>();

        for (IDravivoIdentifier userRoleId : userRoleIds) {
            userRoleNames.add((String) component.sessionManager().getUserRole(userRoleId).getValue(sudoContext, "Name"));
        }
        // A target without roles is manageable only when at least one of the caller's roles is a
        // project role flagged manageUsersWithoutRoles.
        if (userRoleNames.isEmpty()) {
            final Set<String> callerRolesNames = context.getSession().getUserRolesNames();
            return this.component.projectStore().getUserRoles().values().stream().anyMatch(role -> role.manageUsersWithoutRoles() && callerRolesNames.contains(role.name()));
        }
        // Every target role must be grantable by the caller. Example: target roles {Editor,
        // Viewer} against grantable {Editor} gives false. Against {Editor, Viewer, Admin} it gives
        // true.
        return context.getSession().getGrantableRoleNames().containsAll(userRoleNames);
    }

    /**
     * Sets the delete rights; they can only be set once, afterwards only overrideDeleteRights can change them.
     */
    @Override
    public final void setDeleteRights(final boolean b) {
        // Once a value is set, a second call throws SecurityRuntimeException, even with the same
        // value.
        if (hasDeleteRights == null) {
            this.hasDeleteRights = b;
        } else {
            throw new SecurityRuntimeException("Changing Object access control is not allowed.");
        }
    }

    @Override
    public void overrideDeleteRights(final boolean value) {
        hasDeleteRights = value;
    }

    // Grants read and write access to the members allowed for any of the session's user roles
    @Override
    public void initializeSecurity(final IContext context) {
        // Writes the field directly, so this bypasses the set-once rule of setDeleteRights.
        hasDeleteRights = this.metaObject.hasDeleteRightsIgnoringXPath(context);

        final Set<String> readAccess = new HashSet<>();
        final Set<String> writeAccess = new HashSet<>();

        final Set<String> userRolesNames = context.getSession().getUserRolesNames();
        // Read and write sets are unions over every access rule that shares a role with the
        // session. Example: rule {A} reads x and rule {B} reads y; with session roles {A}, only x
        // becomes readable.
        for (final MetaObjectAccess metaObjectAccess : metaObject.getMetaObjectAccesses()) {
            addAccessSettings(metaObjectAccess, readAccess, writeAccess, userRolesNames);
        }

        // Every member gets explicit flags: a member named in neither set ends up with no read or
        // write access.
        for (final Entry<String, DravivoObjectMember<?>> member : members.entrySet()) {
            member.getValue().setReadAccess(context, readAccess.contains(member.getKey()));
            member.getValue().setWriteAccess(context, writeAccess.contains(member.getKey()));
        }

    }

    private void addAccessSettings(final MetaObjectAccess metaObjectAccess, final Set<String> readAccess, final Set<String> writeAccess, final Set<String> userRolesNames) {
        // A rule applies as soon as at least one allowed role matches a session role.
        if (!Collections.disjoint(metaObjectAccess.getAllowedUserRoles(), userRolesNames)) {
            readAccess.addAll(metaObjectAccess.getReadAccessMembers());
            writeAccess.addAll(metaObjectAccess.getWriteAccessMembers());
        }
    }

    @Override
    public boolean isNew() {
        // Only these two states count as new. Any other state, including NORMAL, the state a new
        // instance starts in, returns false.
        return state == ObjectState.INSTANTIATED || state == ObjectState.AUTOCOMMITTED;
    }

    @Override
    public void setSystemAttributesForNewInstance(final IDravivoIdentifier ownerId) {

        if (this.hasOwnerAttribute) {
            final DravivoObjectReferenceImpl ownerReference = (DravivoObjectReferenceImpl) this.getMember("System.owner");
            // For user types, the owner is set to this object's own id. For other types, a null
            // ownerId leaves the owner untouched.
            if (this.component.core().isSubClassOf("System.User", metaObject.getName())) {
                // when creating a new user, the owner is always the new object id
                ownerReference.setInitialValue(this.getId());
            } else if (ownerId != null) {
                ownerReference.setInitialValue(ownerId);
            }
        }

        if (this.hasCreatedDateAttribute) {
            final DravivoDateTimeImpl createdDateTimeMember = (DravivoDateTimeImpl) this.getMember("createdDate");
            // The creation timestamp is the current time at this call, stored as an initial value
            // through the member implementation.
            createdDateTimeMember.setInitialValue(new Date());
        }
    }

    @Override
    public void updateSystemAttributes(final IContext context) throws CoreException {
        if (this.hasChangedByAttribute) {

            // System sessions never overwrite changedBy, but they still update changedDate below.
            if (!context.getSession().isSystemSession()) {
                setChangedBy(context.createSudoClone(), context.getSession().getUserId());
            }
        }
        if (this.hasChangedDateAttribute) {
            setChangedDate(context.createSudoClone(), new Date());
        }
    }

    @Override
    public String toString() {
        return (
            "[DravivoObject:: type:" +
            getType() +
            " id:" +
            getId() +
            " state:" +
            getState() +
            " members:" +
            members.toString()
        );
    }

    @Override
    public final int hashCode() {
        // Uses only the id and the type name, so it stays stable while member values change.
        // Objects with equal ids and types share a hash even if their members differ.
        return Objects.hash(id, metaObject.getName());
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Accepts any DravivoObjectImpl, including subclasses. Equality also needs equal members
        // and state, so two copies of one object stop being equal once either changes.
        if (!(other instanceof DravivoObjectImpl)) {
            return false;
        }
        final DravivoObjectImpl that = (DravivoObjectImpl) other;
        return (
            Objects.equals(this.id, that.id) &&
            Objects.equals(this.members, that.members) &&
            Objects.equals(this.state, that.state) &&
            Objects.equals(metaObject.getName(), that.getMetaObject().getName())
        );
    }

    @Override
    public DravivoObject clone() {
        return this.createClone();
    }

    @Override
    public DravivoObject createClone() {
        // Keeps the same id but does not relink it to the copy, unlike withId.
        return new DravivoObjectImpl(this, this.id);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public DravivoObjectImpl withId(final IDravivoIdentifier id) throws CloneNotSupportedException {
        final IDravivoIdentifier dravivoId;
        // Null is rejected with IllegalArgumentException; CloneNotSupportedException is never
        // thrown here.
        if (id != null) {
            dravivoId = id;
        } else {
            throw new IllegalArgumentException("Id should not be null");
        }

        final DravivoObjectImpl newMO = new DravivoObjectImpl(this, dravivoId);
        ((DravivoIdentifier) dravivoId).setObject(newMO);
        return newMO;
    }

    @Override
    public LocalComponent getComponent() {
        return component;
    }

}
