/*
 * Holds one named member value of a parent object, with its original value, change state,
 * value-set state and cached read and write permissions. Every read and write passes an access
 * check: a sudo context is let through, otherwise the first check asks the component's scheme
 * manager to retrieve and set access for the parent object, and later checks reuse the cached
 * flags. A virtual member stores no value; reading it runs its action with the parent object as
 * argument, and writing it throws. setValue marks the member CHANGED, while setOriginalValue and
 * rollback return it to UNCHANGED. setParentObject has to be called before any access or value
 * method, since they all dereference the parent.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.actionmanagement.MicroflowCallBuilderImpl;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.ContextUtil;

import java.util.Objects;
import java.util.Set;

public abstract class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T> {

	private final String name;

	/**
	 * The state of the member.
	 */
	private MemberState state = MemberState.UNCHANGED;

	/**
	 * The value state of the member.
	 */
	private MemberValueState memberValueState = MemberValueState.NOT_SET;

	private final String virtualActionName;
	protected T value;
	private DravivoObject mxObject;
	protected T originalValue;
	/**
	 * Null means access has not been retrieved yet; a non-null value also makes setReadAccess and
	 * setWriteAccess refuse any further change.
	 */
	Boolean hasReadAccess = null;
	Boolean hasWriteAccess = null;

	// === constructors ====================================================================================================================================

	public DravivoObjectMemberImpl(String name) {
		// With a null action name isVirtual is false and the value state stays NOT_SET.
		this(name, false, null);
	}

	/**
	 * A virtual member needs an action name and starts out with a set value state.
	 */
	public DravivoObjectMemberImpl(String name, boolean virtual, String virtualActionName) {
		this.name = name;
		this.virtualActionName = virtualActionName;
		// isVirtual tests only whether virtualActionName is non-null, not this flag.
		if (virtual) {
			if (virtualActionName == null) {
				throw new IllegalArgumentException("The action for the virtual primitive '" + name + "' should not be null");
			}
			// A virtual member reports SET from the start, even though its stored value stays
			// null.
			memberValueState = MemberValueState.SET;
		}
	}

	public DravivoObjectMemberImpl(IMetaPrimitive primitive) {
		this(primitive.getName(), primitive.isVirtual(), primitive.getVirtualActionName());
	}

	// === metadata ========================================================================================================================================

	@Override
	public void setParentObject(DravivoObject mxObject) { this.mxObject =  mxObject; }

	@Override
	public final void setReadAccess(IContext context, boolean readAccess) {
		// Access may be set only once through this path; overrideReadAccess replaces it without
		// that guard.
		if (hasReadAccess != null) {
			throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
		}
		overrideReadAccess(context, readAccess);
	}

	@Override
	public final void overrideReadAccess(IContext context, boolean readAccess) {
		// For user-entity members listed in allUserMembers, and for every member of
		// System.UserRole objects, the readAccess argument is ignored and access is computed from
		// the security level and the session.
		if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
			hasReadAccess = getUserMemberReadAccess(context);
		}
		else if (mxObject.getType().equals("System.UserRole")) {
			hasReadAccess = getUserRoleMemberReadAccess(context);
		}
		else {
			hasReadAccess = readAccess;
		}
	}

	private boolean getUserMemberReadAccess(IContext context) {
		// Below CHECKEVERYTHING every listed user member is readable.
		if (getComponent().projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
			return true;
		}
		if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerReadAccess.contains(name)) {
			return true;
		}
		// Self access applies only when the object has an id equal to the session's user id, for
		// example when users read their own record.
		if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUserId()) && UserPermissions.selfReadAccess.contains(name)) {
			return true;
		}
		return false;
	}
	
	private boolean getUserRoleMemberReadAccess(IContext context) {
		if (getComponent().projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
			return true;
		}
		// Reading through a sudo clone skips the read check on the Name member itself, so no
		// access retrieval is started for it here.
		String roleName = (String)mxObject.getValue(context.createSudoClone(), "Name");
		// Only roles the session holds or is allowed to grant are readable, and only their Name,
		// Description and System.grantableRoles members.
		if (context.getSession().getUserRolesNames().contains(roleName) || context.getSession().getGrantableRoleNames().contains(roleName)) {
			if (name.equals("Name") || name.equals("Description") ||
					name.equals("System.grantableRoles")) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final void setWriteAccess(IContext context, boolean writeAccess) {
		if (hasWriteAccess != null) {
			throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
		}
		overrideWriteAccess(context, writeAccess);
	}

	@Override
	public final void overrideWriteAccess(IContext context, boolean writeAccess) {
		// Unlike read access, write access has no System.UserRole special case.
		if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
			hasWriteAccess = getUserMemberWriteAccess(context);
		}
		else {
			hasWriteAccess = writeAccess;
		}
	}

	private boolean getUserMemberWriteAccess(IContext context) {
		if (getComponent().projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
			return true;
		}
		if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerWriteAccess.contains(name)) {
			return true;
		}
		if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUserId()) && UserPermissions.selfWriteAccess.contains(name)) {
			return true;
		}
		return false;
	}

	public void checkReadAccess(IContext context) {
		// This may trigger access retrieval for the whole parent object.
		if (!hasReadAccess(context)) {
			throw new SecurityRuntimeException("Read access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
		}
	}

	public void checkWriteAccess(IContext context) {
		if (!hasWriteAccess(context)) {
			throw new SecurityRuntimeException("Write access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
		}
	}

	// === general =========================================================================================================================================

	/**
	 * Returns the component of the parent object.
	 *
	 * @return the component.
	 */
	@Override
	public LocalComponent getComponent() {
		return mxObject.getComponent();
	}

	private void checkAccessRetrieved(IContext context) {
		// Locking the parent object makes concurrent first reads retrieve access once per object;
		// only the read flag is tested as the marker that retrieval happened.
		synchronized (mxObject) {
			// access rights are retrieved on first use
			if (hasReadAccess == null) {
				getComponent().schemeManager().retrieveAndSetObjectAccess(context, mxObject);
			}
		}
	}
	
	@Override
	public boolean hasReadAccess(IContext context) {
		// A null context is not treated as sudo and goes through retrieval.
		if(context != null && context.isSudo()){
			return true;
		}
		
		checkAccessRetrieved(context);
		return hasReadAccess;
	}

	@Override
	public boolean hasWriteAccess(IContext context) {
		if(context != null && context.isSudo()){
			return true;
		}
		
		checkAccessRetrieved(context);
		return hasWriteAccess;
	}

	// === value handling ==================================================================================================================================

	@Override
	public T getValue(IContext context) {
		checkReadAccess(context);
		if (isVirtual()) {
			try {
				// Only the first name returned by the parameter key set receives the parent
				// object; an action without parameters is called with none.
				Set<String> parameters = this.getComponent().core().getInputParameters(virtualActionName).keySet();
				MicroflowCallBuilderImpl action = getComponent().core().microflowCall(virtualActionName);
				if (!parameters.isEmpty()) {
					action = action.withParam(parameters.iterator().next(), mxObject);
				}
				// The cast is unchecked, so a result of the wrong type is not caught here; any
				// exception from the call is wrapped in CoreRuntimeException.
				return (T) action.execute(context);
			} catch (Exception cause) {
				throw new CoreRuntimeException("An error occurred while executing the action '" + virtualActionName + "'", cause);
			}
		} else {
			return value;
		}
	}

	@Override
	public void setInitialValue(T value) {
		this.value = value;
		this.originalValue = value;
		// Both null and the empty string count as NOT_SET; the change state is left as it is.
		this.memberValueState = (value == null || "".equals(value)) ? MemberValueState.NOT_SET : MemberValueState.SET;
	}

	@Override
	public void setValue(IContext context, T newValue) {
		setValue(context, newValue, true);
	}

	@Override
	public void setValue(IContext context, T value, boolean validate) {
		// The checks run before assignment, so a failed check leaves the old value in place.
		checkBeforeSetValue(context, value, validate);
		this.value = value;
		// Marks CHANGED even when the new value equals the old one; a value of "" gives NOT_SET.
		updateMemberStates(value != null && !"".equals(value));
	}

	protected void checkBeforeSetValue(IContext context, T newValue, boolean validate) {
		checkWriteAccess(context);
		ContextUtil.checkHasMveAccess(this.mxObject.getMetaObject(), context);
		if (isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}
		if (validate) {
			// The validator gets the new value through a supplier, because this.value still holds
			// the old value at this point.
			new DataValidationUtil(this.mxObject.getComponent()).validateObjectMember(context, this.mxObject, this, () -> newValue);
		}
	}

	protected void updateMemberStates(boolean hasValue) {
		if (hasValue) {
			memberValueState = MemberValueState.SET;
		} else {
			memberValueState = MemberValueState.NOT_SET;
		}
		state = MemberState.CHANGED;
	}

	@Override
	public void parseValueFromString(IContext context, String stringValue) {
		parseValueFromString(context, stringValue, true);
	}

	@Override
	public void parseValueFromString(IContext context, String stringValue, boolean validate) {
		// Conversion is left to the subclass's getValueFromString; the result then goes through
		// the full setValue checks.
		setValue(context, (T) getValueFromString(stringValue), validate);
	}

	@Override
	public String parseValueToString(IContext context) {
		T value = getValue(context);
		// A null value yields "", not "null".
		return value != null ? value.toString() : "";
	}

	@Override
	public void parseInitialValueFromString(String stringValue) {
		// Subclasses that support initial string values override this default.
		throw new UnsupportedOperationException("Setting an initial value (" + stringValue + ") for member of type " + getClass().getSimpleName() + " is not supported");
	}
	
	// === general object methods ==========================================================================================================================

	@Override
	public String toString() {
		return "DravivoObjectMember";
	}

	@Override
	public String toString(IContext context) {
		// The type comes from the stored field, so a virtual member, whose stored value is null,
		// shows "?".
		String type = "?";
		if (value != null) {
			type = value.getClass().toString();
		}
		String val = parseValueToString(context);
		return getClass() + "<" + type + ">:: " + val;
	}

	// === internal ========================================================================================================================================

	@Override
	public final boolean isVirtual() {
		return virtualActionName != null;
	}

	@Override
	public final String getVirtualCaller() {
		return virtualActionName;
	}

	@Override
	public void setOriginalValue() {
		// Commits the current value as the new baseline for rollback.
		originalValue = value;
		state = MemberState.UNCHANGED;
	}

	@Override
	public T getOriginalValue(IContext context) {
		checkReadAccess(context);
		return originalValue;
	}

	@Override
	public final MemberState getState() {
		return state;
	}

	@Override
	public final MemberValueState getMemberValueState(IContext context) {
		checkReadAccess(context);
		return memberValueState;
	}

	@Override
	public void setState(MemberState state) { this.state = state; }

	@Override
	public void setMemberValueState(MemberValueState memberValueState) { this.memberValueState = memberValueState; }

	@Override
	public String getName() {
		return name;
	}

	protected final DravivoObject getMxObject() { return mxObject; }

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj instanceof DravivoObjectMemberImpl) == false) {
			return false;
		}
		DravivoObjectMemberImpl o = (DravivoObjectMemberImpl) obj;
		// Compares name, state, action, value and both access flags, but not originalValue,
		// memberValueState or the parent object.
		return Objects.equals(name, o.name) &&
				Objects.equals(state, o.state) &&
				Objects.equals(virtualActionName, o.virtualActionName) &&
				Objects.equals(value, o.value) &&
				Objects.equals(hasReadAccess, o.hasReadAccess) &&
				Objects.equals(hasWriteAccess, o.hasWriteAccess);
	}

	@Override
	public int hashCode() {
		// Hashes only name and action name, both of which equals also compares, so equal members
		// share a hash.
		return Objects.hash(name, virtualActionName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public DravivoObjectMemberImpl<T> clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the parent object and value references.
		return (DravivoObjectMemberImpl<T>)super.clone();
	}

	@Override
	public void rollback(Context context) {
		// Goes through setValue without validation, so rollback still needs write access and
		// throws on a virtual member; setValue leaves the state CHANGED, which the next line
		// resets.
		this.setValue(context, getOriginalValue(context), false);
		this.state = MemberState.UNCHANGED;
	}
}
