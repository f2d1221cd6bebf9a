/*
 * Declares the operations the object-management layer needs on a stored object, beyond the
 * system-wide IDravivoObject view. These cover member access filtered by context, change tracking
 * and commit, the system attributes (owner, created date, changed by, changed date), delete rights
 * and member-level security, and copying with a new identifier. DravivoObjectImpl implements them
 * over a map of named members and a few flags that say which system attributes exist.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DravivoObject extends IDravivoObject {

    Map<String, DravivoObjectMember<?>> getMembers(IContext context);

    List<DravivoObjectMember<?>> getChangedMembers(IContext context);

    /**
     * In DravivoObjectImpl, the second argument decides whether reference and reference-set
     * members count. Only members readable in the given context are checked.
     */
    boolean hasNullValues(IContext context, boolean includingReferences);

    /**
     * Called when the object is committed; makes the current member values the new original values.
     *
     */
    void onCommit(IContext context);

    /**
     * Marks all members as unchanged and updates the original value of all non-virtual members.
     */
    void setInitialState();

    List<DravivoObjectMember<?>> getPrimitives(IContext context);

    /**
     * A String value is parsed by the member rather than assigned directly. An unknown member name
     * raises IllegalArgumentException.
     */
    void setValue(IContext context, String memberName, Object value, boolean forceInitialization);

    DravivoObjectMember<?> getMember(IContext context, String name);

    void setChangedBy(IContext context, IDravivoIdentifier systemUserId) throws CoreException;

    void setChangedDate(IContext context, Date date);

    @Override
    MetaObject getMetaObject();

    void setState(ObjectState state);

    boolean isManageableByCurrentUser(IContext context);

    void setSystemAttributesForNewInstance(IDravivoIdentifier ownerId);

    void updateSystemAttributes(IContext context) throws CoreException;

    /**
     * The implementation copies every member and links the given identifier to the new copy. A
     * null id is rejected with IllegalArgumentException.
     */
    DravivoObject withId(IDravivoIdentifier id) throws CloneNotSupportedException;

    LocalComponent getComponent();

    void initializeSecurity(IContext context);

    /**
     * Sets the delete rights of this object.
     */
    void setDeleteRights(boolean b);

    /**
     * Unlike setDeleteRights, this may be called at any time and replaces any earlier value.
     */
    void overrideDeleteRights(boolean value);

    void setHasChangedByAttribute(boolean b);

    void setHasChangedDateAttribute(boolean b);

    void setHasOwnerAttribute(boolean b);

    void setHasCreatedDateAttribute(boolean b);
}
