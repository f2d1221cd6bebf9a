/*
 * Holds one object's named members in a map, bound to a MetaObject type and a LocalComponent, and
 * reads or writes values by member name. Most member queries drop members the context cannot read,
 * unless the context is sudo. initializeSecurity turns the type's access entries that match the
 * session's roles into per-member read and write flags. Delete rights are fetched once through the
 * scheme manager and cached in hasDeleteRights. The has*Attribute flags must be set before the
 * system-attribute accessors are called, because those accessors throw when their flag is false.
 * setSystemAttributesForNewInstance and updateSystemAttributes fill the owner, created, changed-by
 * and changed-date members.
 */
package com.dravivo.basis.objectmanagement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * equals compares id, members, state and type name, while hashCode uses only id and type name, so
 * objects that are equal always share a hash code.
 */
@SuppressWarnings({"unused", "NullableProblems"})
public class DravivoObjectImpl implements DravivoObject {

    private final MetaObject metaObject;
    // Stays null until setId is called; setId also points the identifier back at this object.
    private IDravivoIdentifier id;
    // Not final because clone swaps in a map of cloned members.
    private Map<String, DravivoObjectMember<?>> members;
    // isNew treats INSTANTIATED and AUTOCOMMITTED as new, so the default NORMAL counts as not new.
    private IDravivoObject.ObjectState state = IDravivoObject.ObjectState.NORMAL;

    // Each flag says whether the type carries that system member; the matching getter or setter
    // throws while its flag is false.
    private boolean hasChangedByAttribute = false;
    private boolean hasChangedDateAttribute = false;
    private boolean hasOwnerAttribute = false;
    private boolean hasCreatedDateAttribute = false;
    // Three states: null means rights not yet retrieved, so setDeleteRights may still set it once;
    // true or false are cached results.
    Boolean hasDeleteRights = null;

    // Only the public constructor sets this; setId, hasDeleteRights and isManageableByCurrentUser
    // dereference it.
    private LocalComponent component;

    public DravivoObjectImpl(MetaObject objectType, Map<String, DravivoObjectMember<?>> members, LocalComponent component) {
        this(objectType, members);
        this.component = component;
    }

    // The members map is stored as given, not copied, so later changes by the caller show up in
    // this object.
    private DravivoObjectImpl(MetaObject objectType, Map<String, DravivoObjectMember<?>> members) {
        if (objectType == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        if (members == null) {
            throw new IllegalArgumentException("Members should not be null");
        }
        this.metaObject = objectType;
        this.members = members;
    }

    @Override
    public Map<String, DravivoObjectMember<?>> getVirtualMembers(IContext context) {
        // Ignores the context and read access; only the member's own virtual flag decides.
        Map<String, DravivoObjectMember<?>> ret = Maps.newHashMap();
        for (Map.Entry<String, DravivoObjectMember<?>> entry: this.members.entrySet()) {
            String key = entry.getKey();
            DravivoObjectMember<?> value = entry.getValue();

            if (value.isVirtual()) {
                ret.put(key, value);
            }
        }
        return ret;
    }

    @Override
    public boolean isVirtual(IContext context, String memberId) {
        DravivoObjectMember<?> dravivoObjectMember = getMember(context, memberId);
        if (dravivoObjectMember == null) {
            throw new IllegalArgumentException("The given member name '" + memberId + "' has no corresponding member in this object of type '" + this.getType() + "'");
        } else {
            return dravivoObjectMember.isVirtual();
        }
    }

    @Override
    public Map<String, DravivoObjectMember<?>> getMembers(IContext context) {
        // Sudo gets a read-only view of the live map; any other context gets a fresh, modifiable
        // map holding only readable members.
        if (context.isSudo()) {
            return Collections.unmodifiableMap(this.members);
        }
        Map<String, DravivoObjectMember<?>> members = new HashMap<>();
        for (Map.Entry<String, DravivoObjectMember<?>> entry : this.members.entrySet()) {
            if (entry.getValue().hasReadAccess(context)) {
                members.put(entry.getKey(), entry.getValue());
            }
        }
        return members;
    }

    @Override
    public List<DravivoObjectMember<?>> getChangedMembers(IContext context) {
        // A member is listed only if it is readable and its state is CHANGED; unreadable changed
        // members are left out.
        List<DravivoObjectMember<?>> changedMembers = new ArrayList<>();
        for (DravivoObjectMember<?> member : members.values()) {
            if (member.hasReadAccess(context)) {
                if (member.getState() == IDravivoObjectMember.MemberState.CHANGED) {
                    changedMembers.add(member);
                }
            }
        }
        return changedMembers;
    }

    @Override
    public boolean hasNullValues(IContext context) {
        return hasNullValues(context, true);
    }

    @Override
    public boolean hasNullValues(IContext context, boolean checkForReferences) {
        // Goes through getMembers, so members the context cannot read are never checked and cannot
        // make this return true.
        for (DravivoObjectMember<?> member : getMembers(context).values()) {
            if (checkForReferences) {
                if (member.getValue(context) == null) {
                    return true;
                }
            } else {
                // Skip references
                if (member instanceof DravivoObjectReference || member instanceof DravivoObjectReferenceSet) {
                    continue;
                }
                if (member.getValue(context) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isChanged() {
        // Unlike getChangedMembers, no read-access filter is applied, so a change in any member
        // counts.
        for (DravivoObjectMember<?> member : members.values()) {
            if (member.getState() == IDravivoObjectMember.MemberState.CHANGED) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void setInitialState() {
        // Every member is reset to UNCHANGED, but only non-virtual members have their original
        // value recorded.
        for (DravivoObjectMember<?> member: this.members.values()) {
            member.setState(IDravivoObjectMember.MemberState.UNCHANGED);
            if (!member.isVirtual()) {
                member.setOriginalValue();
            }
        }
    }

    @Override
    public List<? extends DravivoObjectReferenceSet> getReferenceSets(IContext context) {
        List<DravivoObjectReferenceSet> referenceSets = Lists.newArrayList();
        for (DravivoObjectMember<?> member : members.values()) {
            if (member instanceof DravivoObjectReferenceSet && member.hasReadAccess(context)) {
                referenceSets.add((DravivoObjectReferenceSet) member);
            }
        }
        return referenceSets;
    }

    @Override
    public List<? extends DravivoObjectReference> getReferences(IContext context) {
        ArrayList<DravivoObjectReference> references = Lists.newArrayList();
        for (DravivoObjectMember<?> member : members.values()) {
            if (member instanceof DravivoObjectReference && member.hasReadAccess(context)) {
                references.add((DravivoObjectReference) member);
            }
        }
        return references;
    }

    @Override
    public List<DravivoObjectMember<?>> getPrimitives(IContext context) {
        List<DravivoObjectMember<?>> members = new ArrayList<>();
        for (DravivoObjectMember<?> member : this.members.values()) {
            // Primitives are all readable members that are neither single references nor reference
            // sets.
            if (!(member instanceof DravivoObjectReference || member instanceof DravivoObjectReferenceSet)) {
                if (member.hasReadAccess(context)) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    @Override
    public final String getType() {
        return metaObject.getName();
    }

    @Override
    public final void setValue(IContext context, String memberId, Object value) {
        setValue(context, memberId, value, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final void setValue(IContext context, String memberId, Object value, boolean informWhenNotAllowed) {
        DravivoObjectMember<?> dravivoObjectMember = this.members.get(memberId);
        if (dravivoObjectMember != null) {
            if (value instanceof String) {
                dravivoObjectMember.parseValueFromString(context, (String) value, informWhenNotAllowed);
            } else {
                try {
                    ((DravivoObjectMember) dravivoObjectMember).setValue(context, value, informWhenNotAllowed);
                } catch (ClassCastException e) {
                    // Gives a readable type label when the value is null, which has no class.
                    String valueClass = "NULL";
                    if (value != null) {
                        valueClass = value.getClass().toString();
                    }
                    throw new IllegalArgumentException("The given value '" + value + "' with type '" + valueClass + "' is not of the same type as the member corresponding with the given member name '" + memberId + "'", e);
                }
            }
        } else {
            throw new IllegalArgumentException("The given member name '" + memberId + "' has no corresponding member in this object of type '" + this.getType() + "'");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T getValue(IContext context, String memberId) {
        DravivoObjectMember<?> dravivoObjectMember = members.get(memberId);
        if (dravivoObjectMember != null) {
            // Unchecked cast; the caller determines the expected type
            return (T) dravivoObjectMember.getValue(context);
        } else {
            throw new IllegalArgumentException("The given member name '" + memberId + "' has no corresponding member in this object of type '" + this.getType() + "'");
        }
    }

    // Context-free lookup; it throws on an unknown name instead of returning null, so callers
    // never see null.
    DravivoObjectMember<?> getMember(String memberId) {
        DravivoObjectMember<?> dravivoObjectMember = this.members.get(memberId);

        if (dravivoObjectMember == null) {
            throw new IllegalArgumentException("The given member name '" + memberId + "' has no corresponding member in this object of type '" + this.getType() + "'");
        }

        return dravivoObjectMember;
    }

    @Override
    public final DravivoObjectMember<?> getMember(IContext context, String memberId) {
        return getMember(memberId);
    }

    @Override
    public final boolean hasMember(String memberId) {
        // Returns false for an unknown name; unlike getMember it does not throw.
        return members.get(memberId) != null;
    }

    @Override
    public final IDravivoIdentifier getChangedBy(IContext context) throws CoreException {
        // The member is looked up under "System.changedBy" and cast to DravivoObjectReference, so
        // it must be of that kind.
        if (!this.hasChangedByAttribute) {
            throw new CoreException("This object does not have a 'System.changedBy' attribute");
        } else {
            DravivoObjectReference objectMember = (DravivoObjectReference) this.getMember(context, "System.changedBy");
            return objectMember.getValue(context);
        }
    }

    @Override
    public final Date getChangedDate(IContext context) throws CoreException {
        if (!this.hasChangedDateAttribute) {
            throw new CoreException("This object does not have a 'changedDate' attribute");
        } else {
            // The date attributes are looked up by the plain names "changedDate" and
            // "createdDate", with no "System." prefix.
            DravivoDateTime objectMember = (DravivoDateTime) this.getMember(context, "changedDate");
            return objectMember.getValue(context);
        }
    }

    @Override
    public final Date getCreatedDate(IContext context) throws CoreException {
        if (!this.hasCreatedDateAttribute) {
            throw new CoreException("This object does not have a 'createdDate' attribute");
        } else {
            DravivoDateTime objectMember = (DravivoDateTime) this.getMember(context, "createdDate");
            return objectMember.getValue(context);
        }
    }

    @Override
    public final IDravivoIdentifier getOwner(IContext context) throws CoreException {
        if (!this.hasOwnerAttribute) {
            throw new CoreException("This object does not have a 'System.owner' attribute");
        } else {
            DravivoObjectReference objectMember = (DravivoObjectReference) this.getMember(context, "System.owner");
            return objectMember.getValue(context);
        }
    }

    @Override
    public final void setChangedBy(IContext context, IDravivoIdentifier changedBy) throws CoreException {
        if (!this.hasChangedByAttribute) {
            throw new CoreException("This object does not have a 'System.changedBy' attribute");
        } else {
            DravivoObjectReference objectMember = (DravivoObjectReference) this.getMember(context, "System.changedBy");
            objectMember.setValue(context, changedBy);
        }
    }

    // Unlike the other system-attribute accessors, this one throws the unchecked
    // DravivoRuntimeException instead of CoreException.
    @Override
    public final void setChangedDate(IContext context, Date changedDate){
        if (!this.hasChangedDateAttribute) {
            throw new DravivoRuntimeException("This object does not have a 'changedDate' attribute");
        } else {
            DravivoDateTime objectMember = (DravivoDateTime) this.getMember(context, "changedDate");
            objectMember.setValue(context, changedDate);
        }
    }

    @Override
    public final IDravivoIdentifier getId() {
        return id;
    }

    @Override
    public final void setId(IDravivoIdentifier id) {
        if (id == null) {
            throw new IllegalArgumentException("Id should not be null");
        }
        // The id's own type is resolved through the component's core. The id is accepted only if
        // that meta-object reports isSubClassOf for this object's meta-object.
        MetaObject typeMetaObject = this.component.core().getMetaObject(id.getObjectType());
        if (!typeMetaObject.isSubClassOf(metaObject)) {
            throw new IllegalArgumentException("The current id belongs to another object type than the given type to set. Type of this DravivoObject is '" + this.getType() + "', the given id is of type '" + id.getObjectType() + "'");
        }
        this.id = id;
        // The link runs both ways: after this call the identifier refers back to this object.
        this.id.setObject(this);
    }

    @Override
    public final IDravivoObject.ObjectState getState() {
        return state;
    }

    @Override
    public final MetaObject getMetaObject() {
        return metaObject;
    }

    @Override
    public final void setState(IDravivoObject.ObjectState state) {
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

    @Override
    public final boolean hasOwnerAttribute() {
        return hasOwnerAttribute;
    }

    @Override
    public final void setHasChangedByAttribute(boolean hasChangedBy) {
        this.hasChangedByAttribute = hasChangedBy;
    }

    @Override
    public final void setHasChangedDateAttribute(boolean hasChangedDate) {
        this.hasChangedDateAttribute = hasChangedDate;
    }

    @Override
    public final void setHasOwnerAttribute(boolean hasOwner) {
        this.hasOwnerAttribute = hasOwner;
    }

    @Override
    public final boolean hasCreatedDateAttribute() {
        return hasCreatedDateAttribute;
    }

    @Override
    public final void setHasCreatedDateAttribute(boolean hasCreatedDateAttribute) {
        this.hasCreatedDateAttribute = hasCreatedDateAttribute;
    }

    @Override
    public boolean hasDeleteRights(IContext context) {
        // Sudo always may delete. User-type objects are decided by role management, and all other
        // types use the cached rights.
        if (context.isSudo()) {
            return true;
        } else if (metaObject.isUser()){
            return this.isManageableByCurrentUser(context);
        } else {
            checkAccessRetrieved(context);
            // After checkAccessRetrieved the field must be non-null, otherwise unboxing here
            // throws a NullPointerException.
            return hasDeleteRights;
        }
    }

    // Synchronized so that two threads finding the field null do not both run the retrieval.
    private synchronized void checkAccessRetrieved(IContext context) {
        if (hasDeleteRights == null) {
            component.schemeManager().retrieveAndSetObjectAccess(context, this);
        }
    }

    @Override
    public boolean isManageableByCurrentUser(IContext context) {
        // A sudo clone is used to read the target's roles and role names, so the caller's own read
        // access cannot hide them.
        IContext adminContext = context.createSudoClone();
        List<IDravivoIdentifier> userRoles = new ArrayList<>();
        // Roles are read only when the member's value state is SET; otherwise the list stays empty
        // and the no-roles branch applies.
        if (this.getMember(adminContext, "System.UserRoles").getMemberValueState(adminContext) == IDravivoObjectMember.MemberValueState.SET) {
            userRoles = this.getValue(adminContext, "System.UserRoles");
        }
        List<String> userRoleNames = Lists.newArrayList();
        for (IDravivoIdentifier id : userRoles) {
            // Each role identifier is resolved through the session manager, and the role's "Name"
            // value is collected.
            userRoleNames.add(this.component.sessionManager().getUserRole(id).getValue(adminContext, "Name"));
        }
        // With no roles, the result is true if any project role flagged to manage users without
        // roles is among the session's roles. For example, session roles {Admin} and Admin flagged
        // give true.
        if (userRoleNames.isEmpty()) {
            // Check if at least one userrole in context manages users without roles
            Set<String> contextRoleNames = context.getSession().getUserRolesNames();
            return component.projectStore().getUserRoles().values().stream()
                .anyMatch((role) -> role.getManageUsersWithoutRoles() && contextRoleNames.contains(role.name()));
        } else {
            // Every role of the target must be grantable by the session. Target roles [A, B]
            // against grantable [A] give false.
            List<String> roles = context.getSession().getGrantableRoleNames();
            return roles.containsAll(userRoleNames);
        }
    }

    @Override
    public final void setDeleteRights(boolean value) {
        // Write-once: the first call sets the rights, and any later call throws.
        // overrideDeleteRights is the way to replace an existing value.
        if (hasDeleteRights == null) {
            hasDeleteRights = value;
        } else {
            throw new SecurityRuntimeException("Changing Object access control is not allowed.");
        }
    }

    @Override
    public void overrideDeleteRights(boolean value) {
        hasDeleteRights = value;
    }

    @Override
    public void initializeSecurity(IContext context) {
        // Overwrites delete rights unconditionally, without the write-once check of
        // setDeleteRights.
        hasDeleteRights = metaObject.hasDeleteRightsIgnoringXPath(context);
        Set<String> readAllowed = Sets.newHashSet();
        Set<String> writeAllowed = Sets.newHashSet();
        Set<String> contextRoleNames = context.getSession().getUserRolesNames();
        // Read and write sets are the union of member names across all access entries that match
        // at least one session role.
        for (MetaObjectAccess metaObjectAccess : metaObject.getMetaObjectAccesses()) {
            addAccessSettings(metaObjectAccess, readAllowed, writeAllowed, contextRoleNames);
        }
        // Apply the collected read and write access to each member
        for (Map.Entry<String, DravivoObjectMember<?>> entry : members.entrySet()) {
            // A member named in no matching entry ends up with both read and write access false.
            entry.getValue().setReadAccess(context, readAllowed.contains(entry.getKey()));
            entry.getValue().setWriteAccess(context, writeAllowed.contains(entry.getKey()));
        }
    }

    private void addAccessSettings(MetaObjectAccess metaObjectAccess, Set<String> readAllowed, Set<String> writeAllowed, Set<String> contextRoleNames) {
        // An entry applies if at least one of its allowed roles is among the session's role names.
        if (!Collections.disjoint(metaObjectAccess.getAllowedUserRoles(), contextRoleNames)) {
            readAllowed.addAll(metaObjectAccess.getReadAccessMembers());
            writeAllowed.addAll(metaObjectAccess.getWriteAccessMembers());
        }
    }

    @Override
    public boolean isNew() {
        return this.state == IDravivoObject.ObjectState.INSTANTIATED || this.state == IDravivoObject.ObjectState.AUTOCOMMITTED;
    }

    @Override
    public void setSystemAttributesForNewInstance(IDravivoIdentifier currentUserId) {
        if (hasOwnerAttribute) {
            DravivoObjectReferenceImpl refMember = (DravivoObjectReferenceImpl) this.getMember("System.owner");
            // If core reports isSubClassOf for "System.User" and this type, the owner is the
            // object's own id, so setId must already have run. Otherwise the current user becomes
            // owner, and a null user leaves the owner unset.
            if (component.core().isSubClassOf("System.User", getMetaObject().getName())) {
                refMember.setInitialValue(this.getId());
            } else if (currentUserId != null) {
                refMember.setInitialValue(currentUserId);
            }
        }
        if (hasCreatedDateAttribute) {
            DravivoDateTimeImpl createdDateMember = (DravivoDateTimeImpl) this.getMember("createdDate");
            // The created date is the current time when this runs.
            createdDateMember.setInitialValue(new Date());
        }
    }

    @Override
    public void updateSystemAttributes(IContext context) throws CoreException {
        // Changed-by is skipped for system sessions, but changed-date is always refreshed. Both
        // writes use sudo clones so that member write access cannot block them.
        if (this.hasChangedByAttribute && !context.getSession().isSystemSession()) {
            this.setChangedBy(context.createSudoClone(), context.getSession().getUserId());
        }
        if (this.hasChangedDateAttribute) {
            this.setChangedDate(context.createSudoClone(), new Date());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[DravivoObject:: type:").append(this.getType());
        String id = getId() == null ? "null": getId().toString();
        sb.append(" id:").append(id);
        sb.append(" state:").append(getState());
        // Prints every member regardless of read access, because the raw map is used.
        sb.append(" members:").append(this.members);
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        return Objects.hash(id, metaObject.getName());
    }

    @Override
    public final boolean equals(Object otherObj) {
        if (this == otherObj) {
            return true;
        }

        if (!(otherObj instanceof DravivoObjectImpl)) {
            return false;
        }

        DravivoObjectImpl other = (DravivoObjectImpl) otherObj;

        return  Objects.equals(this.id, other.id) &&
                Objects.equals(this.members, other.members) &&
                Objects.equals(this.state, other.state) &&
                Objects.equals(this.metaObject.getName(), other.getMetaObject().getName());
    }

    @Override
    public DravivoObject clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so id, metaObject, component and the rights flags
        // are shared or copied as is. Only the members map is rebuilt.
        DravivoObjectImpl clonedObj = (DravivoObjectImpl) super.clone();
        Map<String, DravivoObjectMember<?>> clonedMembers = new HashMap<>(members.size());
        for (String memberKey : members.keySet()) {
            DravivoObjectMember<?> member = this.members.get(memberKey);
            DravivoObjectMember<?> clonedMember = member.clone();
            // Each cloned member is re-pointed at the cloned object, so the clone's members do not
            // refer back to the original.
            clonedMember.setParentObject(clonedObj);
            clonedMembers.put(memberKey, clonedMember);
        }
        clonedObj.members = clonedMembers;
        return clonedObj;
    }

    @Override
    public LocalComponent getComponent() {
        return component;
    }
}
