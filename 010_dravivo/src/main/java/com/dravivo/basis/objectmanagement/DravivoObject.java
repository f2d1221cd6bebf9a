/*
 * Extends the public object interface with internal operations on an object instance. These cover
 * access to its members, including virtual ones; change and state tracking; the changed-by,
 * changed-date, owner and created-date system attributes; delete rights; and security setup.
 * Several methods redeclare inherited ones to narrow their return types to DravivoObjectMember,
 * MetaObject or DravivoObject, so code in this package can use them without casts.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DravivoObject extends IDravivoObject, Cloneable {

    Map<String, DravivoObjectMember<?>> getVirtualMembers(IContext context);

    boolean isVirtual(IContext context, String memberKey);

    /**
     * Narrows the inherited member map to DravivoObjectMember values, alongside getVirtualMembers
     * and isVirtual declared above.
     */
    @Override
    Map<String, DravivoObjectMember<?>> getMembers(IContext context);

    @Override
    List<DravivoObjectMember<?>> getChangedMembers(IContext context);

    boolean hasNullValues(IContext context);

    boolean hasNullValues(IContext context, boolean ignoreInitializedMembers);

    @Override
	boolean isChanged();

    void setInitialState();

    List<? extends DravivoObjectReferenceSet> getReferenceSets(IContext context);

    List<? extends DravivoObjectReference> getReferences(IContext context);

    List<DravivoObjectMember<?>> getPrimitives(IContext context);

    @Override
    String getType();

    @Override
    void setValue(IContext context, String memberName, Object value);

    /**
     * This overload of setValue takes an ignoreReadonly flag; the inherited three-argument form
     * has no such flag.
     */
    void setValue(IContext context, String memberName, Object value, boolean ignoreReadonly);

    @Override
    <T> T getValue(IContext context, String memberName);

    @Override
	DravivoObjectMember<?> getMember(IContext context, String memberName);

    boolean hasMember(String memberName);

    IDravivoIdentifier getChangedBy(IContext context) throws CoreException;

    Date getChangedDate(IContext context) throws CoreException;

	Date getCreatedDate(IContext context) throws CoreException;

    IDravivoIdentifier getOwner(IContext context) throws CoreException;

    void setChangedBy(IContext context, IDravivoIdentifier account) throws CoreException;

    void setChangedDate(IContext context, Date newDate);

    @Override
	IDravivoIdentifier getId();

    void setId(IDravivoIdentifier id);

    @Override
	ObjectState getState();

	@Override
	MetaObject getMetaObject();

    void setState(ObjectState state);

    /**
     * Each hasXAttribute query here has a matching setHasXAttribute setter further down the
     * interface.
     */
    boolean hasChangedByAttribute();

    @Override
	boolean hasChangedDateAttribute();

    boolean hasOwnerAttribute();

    boolean hasCreatedDateAttribute();

    @Override
	boolean hasDeleteRights(IContext context);

    boolean isManageableByCurrentUser(IContext context);

    @Override
    boolean isNew();

    void setSystemAttributesForNewInstance(IDravivoIdentifier guid);

    void updateSystemAttributes(IContext context) throws CoreException;

    @Override
    String toString();

    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);

    /**
     * Covariant override: clone returns DravivoObject rather than Object, so callers get the
     * narrowed type without a cast.
     */
    @Override
    DravivoObject clone() throws CloneNotSupportedException;
    
    LocalComponent getComponent();
    
    //
    // TODO: Split the minimal interface for querying the meta-model from
    // the (internal) functions which manipulate instances of a meta model
    // (or splitting off the set methods which currently only serve a
    // non-api demand)
    //
    
    void initializeSecurity(IContext context);

	/**
	 * Delete rights have two separate mutators, setDeleteRights and overrideDeleteRights,
	 * alongside the inherited hasDeleteRights query.
	 */
	void setDeleteRights(boolean deleteRights);

	void overrideDeleteRights(boolean deleteRights);

    void setHasChangedByAttribute(boolean hasChangedByAttribute);

    void setHasChangedDateAttribute(boolean hasChangedDateAttribute);

    void setHasOwnerAttribute(boolean hasOwnerAttribute);

    void setHasCreatedDateAttribute(boolean hasCreatedDateAttribute);


}
