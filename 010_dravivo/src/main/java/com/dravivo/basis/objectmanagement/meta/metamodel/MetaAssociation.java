/*
 * Holds mutable metadata for a named association between a parent and a child MetaObject. This
 * covers its type, owner, delete behaviour on each side with i18n message keys, model GUID, and
 * the roles allowed to see it. Setters fill it and the IMetaAssociation getters read it back.
 * hasMetaDataAccess decides whether a context's session may see the association's metadata, and
 * isLocalToRemote tells whether exactly one end is remote.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MetaAssociation implements IMetaAssociation {

	private String name;
	private UUID modelGUID;
	
	private MetaObject parent;
	private MetaObject child;
	
	private DeleteBehaviourParent deleteBehaviourParent;
	private String i18nDeleteBehaviourParentMessageKey;
	private DeleteBehaviourChild deleteBehaviourChild;
	private String i18nDeleteBehaviourChildMessageKey;

	private AssociationType type;
	private AssociationOwner owner;
	/**
	 * Roles accumulate through addAllowedRoles; duplicates collapse, and nothing shown removes
	 * entries.
	 */
	private final Set<String> allowedRoles = new HashSet<>();

	@Override
	public final MetaObject getChild() {
		return this.child;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final AssociationOwner getOwner() {
		return this.owner;
	}

	@Override
	public final MetaObject getParent() {
		return this.parent;
	}

	@Override
	public final AssociationType getType() {
		return this.type;
	}

	public final void setChild(MetaObject child) {
		this.child = child;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setOwner(AssociationOwner owner) {
		this.owner = owner;
	}

	public final void setParent(MetaObject parent) {
		this.parent = parent;
	}

	public final void setType(AssociationType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Returns the name, which is null until setName is called.
		return getName();
	}
	
	@Override
	public DeleteBehaviourChild getDeleteBehaviourChild() {
		return this.deleteBehaviourChild;
	}

	@Override
	public DeleteBehaviourParent getDeleteBehaviourParent() {
		return this.deleteBehaviourParent;
	}
	
	public final void setDeleteBehaviourParent(DeleteBehaviourParent behaviour) {
		this.deleteBehaviourParent = behaviour;
	}

	public final void setDeleteBehaviourChild(DeleteBehaviourChild behaviour) {
		this.deleteBehaviourChild = behaviour;
	}
	
	@Override
	public final String getDeleteBehaviourParentMessageKey() {
		return this.i18nDeleteBehaviourParentMessageKey;
	}

	@Override
	public final String getDeleteBehaviourChildMessageKey() {
		return this.i18nDeleteBehaviourChildMessageKey;
	}
	
	public final void setI18NDeleteBehaviourParentMessageKey(String messageKey) {
		this.i18nDeleteBehaviourParentMessageKey = messageKey;
	}

	public final void setI18NDeleteBehaviourChildMessageKey(String messageKey) {
		this.i18nDeleteBehaviourChildMessageKey = messageKey;
	}

	/**
	 * Adds the roles to those already present rather than replacing them.
	 */
	public final void addAllowedRoles(Collection<String> roles) {
		allowedRoles.addAll(roles);
	}

	/**
	 * A sudo context is always allowed. When the parent is System.User, only the fixed
	 * UserPermissions lists decide and allowedRoles is ignored: the admin list applies if the
	 * session has the admin role, otherwise the other-roles list.
	 */
	public final boolean hasMetaDataAccess(IContext context) {
		if (context.isSudo())
			return true;

		if (this.parent.getName().equals("System.User")) {
			// admin role
			if (context.getSession().getUserRolesNames().contains(context.getSystemConfiguration().getAdminUserRoleName()) &&
					UserPermissions.adminRoleMetaDataAccess.contains(this.name))
				return true;

			// other roles
			return UserPermissions.otherRolesMetaDataAccess.contains(this.name);
		} 

		// True when the session shares at least one role with allowedRoles, so an empty set denies
		// everyone except sudo.
		return !Collections.disjoint(allowedRoles, context.getSession().getUserRolesNames());
	}
	
	public void setModelGUID(UUID modelGUID) {
		this.modelGUID = modelGUID;
	}
	
	public UUID getModelGUID() {
		return modelGUID;
	}

	/**
	 * An exclusive or: true when exactly one of parent and child is remote, and false when both
	 * are remote or both are local.
	 */
	public final boolean isLocalToRemote() {
		return (getChild().isRemote() && !getParent().isRemote()) || (!getChild().isRemote() && getParent().isRemote()); 
	}
}
