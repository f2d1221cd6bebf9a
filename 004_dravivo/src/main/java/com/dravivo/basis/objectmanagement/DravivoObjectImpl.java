/*
 * Holds one persistent object's state: its type (a MetaObject), its named members, an optional
 * identifier and an object-level state, and answers member reads and writes by name. The read
 * helpers filter members by the caller's read access unless the context is sudo, and the type
 * tests split members into references, reference sets and primitives. Security is set up in two
 * ways: initializeSecurity grants member read and write access from role-based rules, and delete
 * rights are fixed once, either eagerly or on first ask through the component's scheme manager.
 * System attributes for owner, creator date, changer and change date are written only when their
 * has-flags have been switched on beforehand. Clones copy every member rebound to the new
 * instance.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DravivoObjectImpl implements DravivoObject
{
    /**
     * May be null for an object without an identifier; when set, the identifier's back-reference
     * points at the instance it was passed to.
     */
    private final IDravivoIdentifier id;
    private final MetaObject metaObject;
    /**
     * Keyed by member name. Non-sudo views and the type-filtered lists are built from this map on
     * every call, so the map itself is never handed out writable.
     */
    private final Map<String, DravivoObjectMember<?>> members;
    /**
     * Supplies the core (meta objects, subclass checks), the scheme manager that loads delete
     * rights, the session manager and the project store.
     */
    private final LocalComponent component;

    private IDravivoObject.ObjectState state;
    /**
     * The four has-flags start false and are switched on only through their setters, and the
     * system-attribute getters and setters throw until then.
     */
    private boolean hasChangedByAttribute;
    private boolean hasChangedDateAttribute;
    private boolean hasOwnerAttribute;
    private boolean hasCreatedDateAttribute;
    /**
     * Three states: null means delete rights have not been determined yet, and any non-null value
     * makes setDeleteRights refuse later changes.
     */
    private Boolean hasDeleteRights;

    /**
     * Builds an object without an identifier; see the protected constructor for the checks.
     */
    public DravivoObjectImpl(MetaObject metaObject, Map<String, DravivoObjectMember<?>> members, LocalComponent component)
    {
        this(component, null, metaObject, members);
    }

    /**
     * Wraps the raw number in a new DravivoIdentifier of this type, which the protected
     * constructor then points back at this instance.
     */
    public DravivoObjectImpl(long objectId, MetaObject metaObject, Map<String, DravivoObjectMember<?>> members, LocalComponent component)
    {
        this(component, new DravivoIdentifier(objectId, metaObject), metaObject, members);
    }
    /**
     * create a mxobject
     *
     * @param component the component that is managing the local instances of this object.
     * @param id        the id of the new mxobject. This is allowed to be null.
     * @param metaObject    the meta object.
     * @param members       the members of the mxobject.
     */
    protected DravivoObjectImpl(LocalComponent component, IDravivoIdentifier id, MetaObject metaObject, Map<String, DravivoObjectMember<?>> members)
    {
        if (metaObject == null)
        {
            throw new IllegalArgumentException("Object type should not be null");
        }
        if (members == null)
        {
            throw new IllegalArgumentException("Members should not be null");
        }

        // The id's type is looked up through the core and must be the given type or a subclass of
        // it, so an id of a subtype may sit in an object built with its supertype.
        if (id != null)
        {
            MetaObject objectType = (MetaObject) component.core().getMetaObject(id.getObjectType());
            if (!objectType.isSubClassOf(metaObject))
            {
                // The metaObject field is only assigned below, so this message reads the type name
                // from the parameter rather than through getType.
                throw new IllegalArgumentException("The current id belongs to another object type than the given type to set. Type of this DravivoObject is '" +
                    metaObject.getName() + "', the given id is of type '" + id.getObjectType() + "'");
            }

            ((DravivoIdentifier)id).setObject(this);
        }

        // The back-reference above is set before these fields are assigned, so the identifier
        // points at this instance while it is still being built.
        this.id = id;
        this.metaObject = metaObject;
        this.members = members;
        this.component = component;

        this.state = IDravivoObject.ObjectState.NORMAL;
        this.hasChangedByAttribute = false;
        this.hasChangedDateAttribute = false;
        this.hasOwnerAttribute = false;
        this.hasCreatedDateAttribute = false;
        // Delete rights stay unknown until set, overridden or loaded by hasDeleteRights.
        this.hasDeleteRights = null;
    }

    /**
     * Protected copy constructor which is used to clone the object by identifier
     *
     * @param source The object to copy
     * @param id The new id to use
     */
    protected DravivoObjectImpl(DravivoObjectImpl source, IDravivoIdentifier id)
    {
        // Flags, state and delete rights are copied as they are, but the identifier's
        // back-reference is not touched here; withId updates it itself.
        this.id = id;
        metaObject = source.metaObject;
        members = new LinkedHashMap<>(source.members.size());
        component = source.component;
        state = source.state;
        hasChangedByAttribute = source.hasChangedByAttribute;
        hasChangedDateAttribute = source.hasChangedDateAttribute;
        hasOwnerAttribute = source.hasOwnerAttribute;
        hasCreatedDateAttribute = source.hasCreatedDateAttribute;
        hasDeleteRights = source.hasDeleteRights;

        // Every member is rebound through withParent, so the copy owns its own members and changes
        // to one object do not appear in the other.
        for (Map.Entry<String, DravivoObjectMember<?>> member : source.members.entrySet())
        {
            members.put(member.getKey(), member.getValue().withParent(this));
        }
    }

    /**
     * Collects every virtual member in map order; the context is not used, so no read-access
     * filter applies.
     */
    public Map<String, DravivoObjectMember<?>> getVirtualMembers(IContext context)
    {
        Map<String, DravivoObjectMember<?>> virtualMembers = new LinkedHashMap<>();

        for (Map.Entry<String, DravivoObjectMember<?>> member : this.members.entrySet())
        {
            String name = member.getKey();
            DravivoObjectMember<?> objectMember = member.getValue();

            if (objectMember.isVirtual())
            {
                virtualMembers.put(name, objectMember);
            }
        }

        return virtualMembers;
    }

    public boolean isVirtual(IContext context, String memberName)
    {
        // getMember throws IllegalArgumentException for an unknown name before the null test is
        // reached.
        DravivoObjectMember<?> member = getMember(context, memberName);

        if (member != null)
        {
            return member.isVirtual();
        }
        else
        {
            throw new IllegalArgumentException("The given member name '" + memberName +
                    "' has no corresponding member in this object of type '" + getType() + "'");
        }
    }

    @Override
    public Map<String, DravivoObjectMember<?>> getMembers(IContext context)
    {
        // Sudo callers get a read-only view of the live map, so later member changes show up in
        // it; others get a fresh copy with only readable members.
        if (context.isSudo())
        {
            return Collections.unmodifiableMap(this.members);
        }

        Map<String, DravivoObjectMember<?>> accessibleMembers = new LinkedHashMap<>();

        for (Map.Entry<String, DravivoObjectMember<?>> member : this.members.entrySet())
        {
            if (member.getValue().hasReadAccess(context))
            {
                accessibleMembers.put(member.getKey(), member.getValue());
            }
        }

        return accessibleMembers;
    }

    @Override
    public List<DravivoObjectMember<?>> getChangedMembers(IContext context)
    {
        // Members the caller cannot read are left out even when changed, while isChanged counts
        // all of them.
        List<DravivoObjectMember<?>> changedMembers = new ArrayList<>();

        for (DravivoObjectMember<?> object : this.members.values())
        {
            if (!object.hasReadAccess(context))
            {
                continue;
            }

            if (object.getState() == IDravivoObjectMember.MemberState.CHANGED)
            {
                changedMembers.add(object);
            }
        }

        return changedMembers;
    }

    /**
     * Same as passing includeReferences as true, so empty references and reference sets also count
     * as null.
     */
    public boolean hasNullValues(IContext context)
    {
        return hasNullValues(context, true);
    }

    @Override
    public boolean hasNullValues(IContext context, boolean includeReferences)
    {
        // Goes through getMembers, so a sudo context checks every member and other contexts only
        // the readable ones.
        Map<String, DravivoObjectMember<?>> accessibleMembers = getMembers(context);

        for (DravivoObjectMember<?> member : accessibleMembers.values())
        {
            // For example, an object whose only null member is a reference returns true here but
            // false with includeReferences off, because that branch skips reference and
            // reference-set members.
            if (includeReferences)
            {
                if (member.getValue(context) == null)
                {
                    return true;
                }
            }
            else if (!(member instanceof DravivoObjectReference) && !(member instanceof DravivoObjectReferenceSet))
            {
                if (member.getValue(context) == null)
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isChanged()
    {
        // Looks at all members whatever their access, and stops at the first CHANGED one.
        for (DravivoObjectMember<?> object : this.members.values())
        {
            if (object.getState() == IDravivoObjectMember.MemberState.CHANGED)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCommit(IContext context)
    {
        // After a commit the current values become the new baseline, so isChanged and
        // getChangedMembers read false and empty until the next edit.
        setInitialState();
    }

    @Override
    public void setInitialState()
    {
        for (DravivoObjectMember<?> member : this.members.values())
        {
            member.setState(IDravivoObjectMember.MemberState.UNCHANGED);
            // Virtual members are reset to UNCHANGED too, but no original value is recorded for
            // them.
            if (!member.isVirtual())
            {
                member.setOriginalValue();
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public List<? extends DravivoObjectReferenceSet> getReferenceSets(IContext context)
    {
        // getReferenceSets, getReferences and getPrimitives split the readable members by type; a
        // readable member that is neither kind of reference lands in the primitives list.
        List<DravivoObjectReferenceSet> referenceSets = new ArrayList<>();

        for (DravivoObjectMember<?> member : this.members.values())
        {
            if (member instanceof DravivoObjectReferenceSet && member.hasReadAccess(context))
            {
                referenceSets.add((DravivoObjectReferenceSet) member);
            }
        }
        return referenceSets;
    }

    @SuppressWarnings("rawtypes")
    public List<? extends DravivoObjectReference> getReferences(IContext context)
    {
        ArrayList<DravivoObjectReference> references = new ArrayList<>();

        for (DravivoObjectMember<?> member : this.members.values())
        {
            if (member instanceof DravivoObjectReference && member.hasReadAccess(context))
            {
                references.add((DravivoObjectReference) member);
            }
        }
        return references;
    }

    @Override
    public List<DravivoObjectMember<?>> getPrimitives(IContext context)
    {
        ArrayList<DravivoObjectMember<?>> primitives = new ArrayList<> ();
        
        for (DravivoObjectMember<?> member : this.members.values())
        {
            if ((!(member instanceof DravivoObjectReference)) && (!(member instanceof DravivoObjectReferenceSet)) && member.hasReadAccess(context))
            {
                primitives.add(member);
            }
        }
        return primitives;
    }

    @Override
    public String getType()
    {
        return metaObject.getName();
    }

    /**
     * Same as the four-argument form with checkValidation true.
     */
    @Override
    public final void setValue(IContext context, String memberName, Object value)
    {
        setValue(context, memberName, value, true);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final void setValue(IContext context, String memberName, Object value, boolean checkValidation)
    {
        DravivoObjectMember member = this.members.get(memberName);

        if (member != null)
        {
            // Any String is handed to the member's parser whatever the member's type, so a text
            // such as "42" can set a number member.
            if (value instanceof String)
            {
                member.parseValueFromString(context, (String) value, checkValidation);
            }
            else
            {
                // The checkValidation flag is passed on unchanged to the member's own setter.
                try
                {
                    // a value of the wrong type surfaces as a ClassCastException
                    member.setValue(context, value, checkValidation);
                }
                catch (ClassCastException e)
                {
                    // A null value is reported with the class name NULL, since there is no class
                    // to read.
                    String valueClassName = "NULL";
                    if (value != null)
                    {
                        valueClassName = value.getClass().toString();
                    }
                    throw new IllegalArgumentException("The given value '" + value + "' with type '" + valueClassName + "' is not of the same type as the member corresponding with the given member name '" + memberName + "'", e);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getValue(IContext context, String memberName)
    {
        // The cast is unchecked: asking for the wrong T fails with a ClassCastException where the
        // caller uses the result, not here.
        DravivoObjectMember<?> member = this.members.get(memberName);
        if (member != null)
        {
            return (T) member.getValue(context);
        }
        else
        {
            throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
        }
    }

    /**
     * Package-private lookup used by the system-attribute code; it performs no access check and
     * throws for an unknown name instead of returning null.
     */
    DravivoObjectMember<?> getMember(String memberName)
    {
        DravivoObjectMember<?> dravivoObjectMember = this.members.get(memberName);
        if (dravivoObjectMember != null)
        {
            return dravivoObjectMember;
        }
        else
        {
            throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
        }
    }

    @Override
    public final DravivoObjectMember<?> getMember(IContext context, String memberName)
    {
        return getMember(memberName);
    }

    /**
     * A name mapped to null counts as missing, the same way the other lookups treat it.
     */
    public final boolean hasMember(String memberName)
    {
        return this.members.get(memberName) != null;
    }

    /**
     * Reads the System.changedBy reference; a CoreException follows when the flag is off, even if
     * the member exists.
     */
    public final IDravivoIdentifier getChangedBy(IContext context) throws CoreException
    {
        if (this.hasChangedByAttribute())
        {
            DravivoObjectReference member = (DravivoObjectReference) getMember(context, "System.changedBy");
            return member.getValue(context);
        }
        else
        {
            throw new CoreException("This object does not have a 'System.changedBy' attribute");
        }
    }

    /**
     * Reads the changedDate member; the cast needs that member to be a DravivoDateTime.
     */
    public final Date getChangedDate(IContext context) throws CoreException
    {
        if (this.hasChangedDateAttribute())
        {
            DravivoDateTime member = (DravivoDateTime) getMember(context, "changedDate");
            return member.getValue(context);
        }
        else
        {
            throw new CoreException("This object does not have a 'changedDate' attribute");
        }
    }

    /**
     * Reads the createdDate member under the same flag rule as getChangedDate.
     */
    public final Date getCreatedDate(IContext context) throws CoreException
    {
        if (this.hasCreatedDateAttribute())
        {
            DravivoDateTime member = (DravivoDateTime) getMember(context, "createdDate");
            return member.getValue(context);
        }
        else
        {
            throw new CoreException("This object does not have a 'createdDate' attribute");
        }
    }


    @Override
    public final IDravivoIdentifier getOwner(IContext context) throws CoreException
    {
        if (this.hasOwnerAttribute())
        {
            DravivoObjectReference member = (DravivoObjectReference) getMember(context, "System.owner");
            return member.getValue(context);
        }
        else
        {
            throw new CoreException("This object does not have a 'System.owner' attribute");
        }
    }

    @Override
    public final void setChangedBy(IContext context, IDravivoIdentifier dravivoIdentifier) throws CoreException
    {
        if (this.hasChangedByAttribute())
        {
            DravivoObjectReference member = (DravivoObjectReference) getMember(context, "System.changedBy");
            member.setValue(context, dravivoIdentifier);
        }
        else
        {
            throw new CoreException("This object does not have a 'System.changedBy' attribute");
        }
    }

    /**
     * Unlike setChangedBy, a missing attribute here ends in an unchecked DravivoRuntimeException.
     */
    @Override
    public final void setChangedDate(IContext context, Date date)
    {
        if (this.hasChangedDateAttribute())
        {
            DravivoDateTime member = (DravivoDateTime) getMember(context, "changedDate");
            member.setValue(context, date);
        }
        else
        {
            throw new DravivoRuntimeException("This object does not have a 'changedDate' attribute");
        }
    }


    @Override
    public IDravivoIdentifier getId()
    {
        return this.id;
    }

    @Override
    public final IDravivoObject.ObjectState getState()
    {
        return this.state;
    }

    @Override
    public MetaObject getMetaObject()
    {
        return metaObject;
    }

    @Override
    public final void setState(IDravivoObject.ObjectState value)
    {
        this.state = value;
    }

    @Override
    public final boolean hasChangedByAttribute()
    {
        return this.hasChangedByAttribute;
    }

    @Override
    public final boolean hasChangedDateAttribute()
    {
        return this.hasChangedDateAttribute;
    }

    public final boolean hasOwnerAttribute()
    {
        return this.hasOwnerAttribute;
    }

    @Override
    public final void setHasChangedByAttribute(boolean value)
    {
        this.hasChangedByAttribute = value;
    }

    @Override
    public final void setHasChangedDateAttribute(boolean value)
    {
        this.hasChangedDateAttribute = value;
    }

    @Override
    public final void setHasOwnerAttribute(boolean value)
    {
        this.hasOwnerAttribute = value;
    }

    public final boolean hasCreatedDateAttribute()
    {
        return this.hasCreatedDateAttribute;
    }

    @Override
    public final void setHasCreatedDateAttribute(boolean value)
    {
        this.hasCreatedDateAttribute = value;
    }

    @Override
    public boolean hasDeleteRights(IContext context)
    {
        if(context.isSudo())
        {
            return true;
        }

        if(metaObject.isUser())
        {
            return isManageableByCurrentUser(context);
        }

        // Expects retrieveAndSetObjectAccess to fill hasDeleteRights before the value is unboxed
        // on the next line.
        checkAccessRetrieved(context);
        return this.hasDeleteRights.booleanValue();
    }

    /**
     * Synchronized so two threads asking at once do not both load access, because a second load
     * would meet the set-once rule in setDeleteRights.
     */
    private synchronized void checkAccessRetrieved(IContext context)
    {
        if (this.hasDeleteRights == null)
        {
            component.schemeManager().retrieveAndSetObjectAccess(context, this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isManageableByCurrentUser(IContext context)
    {
        // The roles and their names are read in a sudo clone, so the result does not depend on the
        // caller's read access to these members.
        IContext sudoContext = context.createSudoClone();
        List<IDravivoIdentifier> idRoles = new ArrayList<IDravivoIdentifier>();

        // Only read the user roles when the member value is set
        if(getMember(sudoContext, "System.UserRoles").getMemberValueState(sudoContext) == IDravivoObjectMember.MemberValueState.SET)
        {
            idRoles = (List<IDravivoIdentifier>) getValue(sudoContext, "System.UserRoles");
        }

        List<String> roleNames = new ArrayList<String>();
        // Each role id is resolved through the session manager and stored by its Name value.
        for (IDravivoIdentifier id: idRoles)
        {
            roleNames.add((String) component.sessionManager().getUserRole(id).getValue(sudoContext, "Name"));
        }

        // A user with no roles can be managed only when one of the session's roles is a project
        // role marked as managing users without roles.
        if (roleNames.isEmpty())
        {
            Set<String> userRolesNames = context.getSession().getUserRolesNames();
            return component.projectStore().getUserRoles().values().stream().anyMatch(role -> (role.manageUsersWithoutRoles() && userRolesNames.contains(role.name())));
        }
        else
        {
            return context.getSession().getGrantableRoleNames().containsAll(roleNames);
        }
    }

    @Override
    public final void setDeleteRights(boolean value)
    {
        if(this.hasDeleteRights == null)
        {
            this.hasDeleteRights = value;
        }
        else
        {
            throw new SecurityRuntimeException("Changing Object access control is not allowed.");
        }
    }

    @Override
    public void overrideDeleteRights(boolean value)
    {
        this.hasDeleteRights = value;
    }

    @Override
    public void initializeSecurity(IContext context)
    {
        this.hasDeleteRights = metaObject.hasDeleteRightsIgnoringXPath(context);

        // Read and write names are the union over all access rules that match at least one of the
        // session's roles.
        Set<String> readMembers = new HashSet<>();
        Set<String> writeMembers = new HashSet<>();
        Set<String> userRolesNames = context.getSession().getUserRolesNames();

        for (MetaObjectAccess access : metaObject.getMetaObjectAccesses())
        {
            addAccessSettings(access, readMembers, writeMembers, userRolesNames);
        }

        // Every member gets an explicit true or false, so a member named in no matching rule loses
        // access; for example, rules granting read on Name and write on Email leave Email
        // unreadable but writable.
        for (Map.Entry<String, DravivoObjectMember<?>> entry : this.members.entrySet())
        {
            entry.getValue().setReadAccess(context, readMembers.contains(entry.getKey()));
            entry.getValue().setWriteAccess(context, writeMembers.contains(entry.getKey()));
        }
    }

    /**
     * The userGroups parameter holds the session's role names passed in by initializeSecurity.
     */
    private void addAccessSettings(MetaObjectAccess object, Set<String> readMembers, Set<String> writeMembers, Set<String> userGroups)
    {
        // Only grant member access for rules that apply to one of the user's roles
        if(!Collections.disjoint(object.getAllowedUserRoles(), userGroups))
        {
            readMembers.addAll(object.getReadAccessMembers());
            writeMembers.addAll(object.getWriteAccessMembers());
        }
    }

    @Override
    public boolean isNew()
    {
        // Both INSTANTIATED and AUTOCOMMITTED count as new; every other state does not.
        return this.state == IDravivoObject.ObjectState.INSTANTIATED || this.state == IDravivoObject.ObjectState.AUTOCOMMITTED;
    }

    @Override
    public void setSystemAttributesForNewInstance(IDravivoIdentifier userId)
    {
        //set system owner and createdDate
        if (hasOwnerAttribute())
        {
            // Cast to the concrete member class because setInitialValue is called on it rather
            // than setValue.
            DravivoObjectReferenceImpl ownerMember = (DravivoObjectReferenceImpl) getMember("System.owner");

            // When the core's subclass check between System.User and this type succeeds, the owner
            // is set to this object's own id, which may still be null.
            if(component.core().isSubClassOf("System.User", metaObject.getName()))
            {
                //new object is a user, so set ownerId = objectId
                ownerMember.setInitialValue(getId());
            }
            else if (userId != null)
            {
                //new object is something different, owner should be the given user (the one executing the creation of this object)
                ownerMember.setInitialValue(userId);
            }
        }

        if (hasCreatedDateAttribute())
        {
            DravivoDateTimeImpl createdDateMember = (DravivoDateTimeImpl) getMember("createdDate");
            // Stamped with the current clock time at the moment this method runs.
            createdDateMember.setInitialValue(new Date());
        }
    }

    @Override
    public void updateSystemAttributes(IContext context) throws CoreException
    {
        // Update system attributes if they are present
        if (hasChangedByAttribute() && !context.getSession().isSystemSession())
        {
            // Both writes go through sudo clones, so the caller needs no write access to the
            // system members.
            setChangedBy(context.createSudoClone(), context.getSession().getUserId());
        }

        if (hasChangedDateAttribute())
        {
            setChangedDate(context.createSudoClone(), new Date());
        }
    }


    @Override
    public String toString()
    {
        return "[DravivoObject:: type:" + getType() + " id:" + getId() + " state:" + getState() + " members:" + members;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(id, metaObject.getName());
    }

    @Override
    public final boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof DravivoObjectImpl))
        {
            return false;
        }

        // Members and state take part as well, so the same id and type with different member
        // values or state are not equal.
        DravivoObjectImpl other = (DravivoObjectImpl) obj;
        return Objects.equals(this.id, other.id) && Objects.equals(this.members, other.members)
            && Objects.equals(this.state, other.state)
            && Objects.equals(this.metaObject.getName(), other.getMetaObject().getName());
    }

    @Override
	public DravivoObject clone()
    {
        return createClone();
    }

    @Override
    public DravivoObject createClone()
    {
        return new DravivoObjectImpl(this, this.id);
    }

    @Override
    public DravivoObjectImpl withId(IDravivoIdentifier identifier) throws CloneNotSupportedException
    {
        if (identifier == null)
        {
            throw new IllegalArgumentException("Id should not be null");
        }

        DravivoObjectImpl clone = new DravivoObjectImpl(this, identifier);
        ((DravivoIdentifier)identifier).setObject(clone);

        return clone;
    }

    @Override
    public LocalComponent getComponent()
    {
        return component;
    }
}
