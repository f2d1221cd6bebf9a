/*
 * Stores a member's value, its baseline value, its change state and its set state, and guards
 * reads and writes with per-member access flags. The flags start as null and are filled on the
 * first non-sudo access check by asking the component's scheme manager, under a lock on the parent
 * object. Writes go through checkBeforeSetValue (write access, object-level access, virtual-member
 * rule, optional validation), then store the value and mark the member CHANGED. setOriginalValue
 * and rollback bring the state back to UNCHANGED. The parent object must be set before any access
 * check, lookup or write, because all of these go through it.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.basis.objectmanagement.member.MemberAccessDeniedException;
import com.dravivo.basis.objectmanagement.member.ReadOnlyAttributeException;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.util.ContextUtil;

import java.util.Objects;
import java.util.Set;

import scala.Option;

/**
 * Holds one member of a DravivoObject: its value, the value last committed or loaded, change and
 * set state, and lazily fetched read and write access. When virtualActionName is defined, reads
 * come from that action instead of the stored value.
 */
public class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T> {
    /**
     * Parent object. It is null after the public constructor until setParentObject or withParent
     * sets it, and is copied as is by the copy constructor.
     */
    protected DravivoObject mxObject;
    private final String name;
    /**
     * CHANGED after any setValue, and UNCHANGED again after setOriginalValue or rollback.
     */
    private IDravivoObjectMember.MemberState state;
    /**
     * SET when the member holds a non-null, non-empty value, or when the member is virtual;
     * NOT_SET otherwise.
     */
    private IDravivoObjectMember.MemberValueState memberValueState;
    private final Option<String> virtualActionName;
    protected T value;
    /**
     * Baseline value from setInitialValue or setOriginalValue, which rollback restores.
     */
    protected T originalValue;
    /**
     * Tri-state access flags: null means access has not been retrieved yet, which
     * checkAccessRetrieved tests for.
     */
    protected Boolean canRead;
    protected Boolean canWrite;

    /**
     * Copies every field by reference, so the copy shares the same value objects and parent as the
     * source.
     */
    protected DravivoObjectMemberImpl(DravivoObjectMemberImpl<T> other) {
        this.mxObject = other.mxObject;
        this.name = other.name;
        this.state = other.state;
        this.memberValueState = other.memberValueState;
        this.virtualActionName = other.virtualActionName;
        this.value = other.value;
        this.originalValue = other.originalValue;
        this.canRead = other.canRead;
        this.canWrite = other.canWrite;
    }

    /**
     * A virtual member starts as SET because its value comes from the action. A stored member
     * starts as NOT_SET until a value arrives. The parent is not assigned here.
     */
    public DravivoObjectMemberImpl(String name, Option<String> virtualActionName) {
        this.name = name;
        this.state = IDravivoObjectMember.MemberState.UNCHANGED;
        this.memberValueState = virtualActionName.isEmpty() ? IDravivoObjectMember.MemberValueState.NOT_SET : IDravivoObjectMember.MemberValueState.SET;
        this.virtualActionName = virtualActionName;
    }

    /**
     * Finds this member's metamodel entry by name in the parent's meta object. It is passed to the
     * access and read-only exceptions.
     */
    protected MetaPrimitive metaPrimitive() {
        return this.getMxObject().getMetaObject().getMetaPrimitive(this.getName());
    }

    @Override
    public void setParentObject(DravivoObject mxObject) {
        this.mxObject = mxObject;
    }

    /**
     * Access can be set only once. When canRead is already non-null this throws, and only
     * overrideReadAccess can replace it.
     */
    @Override
    public final void setReadAccess(IContext context, boolean readable) {
        if (this.canRead != null) {
            throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
        } else {
            this.overrideReadAccess(context, readable);
        }
    }

    /**
     * The order of the branches matters. A member listed in allUserMembers on a user-type object,
     * and any member of System.UserRole, get computed access, and the readable argument is ignored
     * for both.
     */
    @Override
    public final void overrideReadAccess(IContext context, boolean readable) {
        if (this.mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(this.name)) {
            this.canRead = this.getUserMemberReadAccess(context);
        } else if (this.mxObject.getType().equals("System.UserRole")) {
            this.canRead = this.getUserRoleMemberReadAccess(context);
        } else {
            this.canRead = readable;
        }

    }

    /**
     * With any security level other than CHECKEVERYTHING every member is readable. Otherwise a
     * user manager can read the members in userManagerReadAccess. Users can read the members in
     * selfReadAccess only on their own record, where the object id equals the session's user id;
     * an unsaved object has a null id and fails this test.
     */
    private boolean getUserMemberReadAccess(IContext context) {
        if (this.mxObject.getComponent().projectStore().getSecurity().securityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
            return true;
        } else if (this.mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerReadAccess.contains(this.name)) {
            return true;
        } else {
            return this.mxObject.getId() != null && ((Object) this.mxObject.getId()).equals(context.getSession().getUserId()) && UserPermissions.selfReadAccess.contains(this.name);
        }
    }

    /**
     * Under CHECKEVERYTHING, the role's Name is read with a sudo clone, which hasReadAccess lets
     * through without a check. Only Name, Description and System.grantableRoles can be read, and
     * only for a role the session holds or can grant.
     */
    private boolean getUserRoleMemberReadAccess(IContext context) {
        if (this.mxObject.getComponent().projectStore().getSecurity().securityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
            return true;
        } else {
            String userRoleName = (String)this.mxObject.getValue(context.createSudoClone(), "Name");
            return (context.getSession().getUserRolesNames().contains(userRoleName) || context.getSession().getGrantableRoleNames().contains(userRoleName)) && (this.name.equals("Name") || this.name.equals("Description") || this.name.equals("System.grantableRoles"));
        }
    }

    @Override
    public final void setWriteAccess(IContext context, boolean writable) {
        if (this.canWrite != null) {
            throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
        } else {
            this.overrideWriteAccess(context, writable);
        }
    }

    /**
     * Works like overrideReadAccess, but there is no System.UserRole branch, so role members take
     * the writable argument.
     */
    @Override
    public final void overrideWriteAccess(IContext context, boolean writable) {
        if (this.mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(this.name)) {
            this.canWrite = this.getUserMemberWriteAccess(context);
        } else {
            this.canWrite = writable;
        }

    }

    /**
     * Mirrors getUserMemberReadAccess, using the manager write set and the self write set.
     */
    private boolean getUserMemberWriteAccess(IContext context) {
        if (this.mxObject.getComponent().projectStore().getSecurity().securityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
            return true;
        } else if (this.mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerWriteAccess.contains(this.name)) {
            return true;
        } else {
            return this.mxObject.getId() != null && ((Object) this.mxObject.getId()).equals(context.getSession().getUserId()) && UserPermissions.selfWriteAccess.contains(this.name);
        }
    }

    public void checkReadAccess(IContext context) {
        if (!this.hasReadAccess(context)) {
            throw new MemberAccessDeniedException("Read access denied for member '" + this.name + "' of object '" + this.mxObject.getType() + "'", this.metaPrimitive());
        }
    }

    public void checkWriteAccess(IContext context) {
        if (!this.hasWriteAccess(context)) {
            throw new MemberAccessDeniedException("Write access denied for member '" + this.name + "' of object '" + this.mxObject.getType() + "'", this.metaPrimitive());
        }
    }

    public LocalComponent getComponent() {
        return this.mxObject.getComponent();
    }

    /**
     * Only canRead is tested, so hasWriteAccess relies on the same retrieval having filled
     * canWrite. The lock on the parent stops concurrent first readers from retrieving access
     * twice.
     */
    private void checkAccessRetrieved(IContext context) {
        synchronized (this.mxObject) {
            if (this.canRead == null) {
                this.getComponent().schemeManager().retrieveAndSetObjectAccess(context, this.mxObject);
            }

        }
    }

    @Override
    public boolean hasReadAccess(IContext context) {
        // Sudo contexts skip retrieval completely. A null context is not sudo and goes on to
        // retrieval.
        if (context != null && context.isSudo()) {
            return true;
        } else {
            this.checkAccessRetrieved(context);
            return this.canRead.booleanValue();
        }
    }

    public boolean hasWriteAccess(IContext context) {
        if (context != null && context.isSudo()) {
            return true;
        } else {
            this.checkAccessRetrieved(context);
            return this.canWrite.booleanValue();
        }
    }

    @Override
    public T getValue(IContext context) {
        this.checkReadAccess(context);
        // A virtual member runs its action on every read and never returns the stored value. If
        // the action declares inputs, the parent object is passed as the first key the parameter
        // set's iterator yields. Any failure, including a denied action, is wrapped in
        // CoreRuntimeException.
        if (this.virtualActionName.isDefined()) {
            try {
                Set inputParams = this.getComponent().core().getInputParameters((String)this.virtualActionName.get()).keySet();
                MicroflowCallBuilder microflowCall = this.getComponent().core().microflowCall((String)this.virtualActionName.get());
                if (!inputParams.isEmpty()) {
                    microflowCall = microflowCall.withParam((String)inputParams.iterator().next(), this.mxObject);
                }

                return (T) microflowCall.execute(context);
            } catch (Exception e) {
                throw new CoreRuntimeException("An error occurred while executing the action '" + (String)this.virtualActionName.get() + "'", e);
            }
        } else {
            return this.value;
        }
    }

    /**
     * Used when loading: it sets both the value and the baseline, does no access checks and leaves
     * state unchanged. An empty string counts as NOT_SET, like null.
     */
    public void setInitialValue(T value) {
        this.value = value;
        this.originalValue = value;
        this.memberValueState = value != null && !"".equals(value) ? IDravivoObjectMember.MemberValueState.SET : IDravivoObjectMember.MemberValueState.NOT_SET;
    }

    public void setValue(IContext context, T value) {
        this.setValue(context, value, true);
    }

    /**
     * All checks run before the assignment, so a rejected value leaves the member unchanged.
     */
    public void setValue(IContext context, T value, boolean validate, boolean strict) {
        this.checkBeforeSetValue(context, value, validate, strict);
        this.value = value;
        this.updateMemberStates(value != null && !"".equals(value));
    }

    /**
     * Validation receives the candidate value through a supplier, because the member still holds
     * its old value at that point.
     */
    protected void checkBeforeSetValue(IContext context, T value, boolean validate, boolean strict) {
        this.checkWriteAccess(context);
        ContextUtil.checkHasMveAccess(this.getMxObject().getMetaObject(), context);
        this.checkVirtualChange(strict);
        if (validate) {
            (new DataValidationUtil(this.mxObject.getComponent().core())).validateObjectMember(context, this.mxObject, this, () -> {
                return value;
            });
        }

    }

    /**
     * A virtual member rejects writes when strict is set or the runtime is configured for strict
     * changes. Otherwise the value is stored, although getValue keeps returning the action's
     * result.
     */
    protected void checkVirtualChange(boolean strict) {
        if (this.isVirtual() && (strict || this.getComponent().runtimeConfiguration().strictChangeBehavior())) {
            throw new ReadOnlyAttributeException(String.format("Value can not be set for attribute '%s' of object '%s' as it is virtual", this.getName(), this.getMxObject().getMetaObject().getName()), this.metaPrimitive());
        }
    }

    /**
     * The member is marked CHANGED even when the new value equals the old one.
     */
    protected void updateMemberStates(boolean hasValue) {
        if (hasValue) {
            this.memberValueState = IDravivoObjectMember.MemberValueState.SET;
        } else {
            this.memberValueState = IDravivoObjectMember.MemberValueState.NOT_SET;
        }

        this.state = IDravivoObjectMember.MemberState.CHANGED;
    }

    public void parseValueFromString(IContext context, String value) {
        this.parseValueFromString(context, value, true);
    }

    /**
     * Base getValueFromString throws UnsupportedOperationException, so parsing works only in
     * subclasses that override it.
     */
    public void parseValueFromString(IContext context, String value, boolean validate) {
        this.setValue(context, (T) this.getValueFromString(value), validate);
    }

    /**
     * Goes through getValue, so read access is checked and a virtual member runs its action. A
     * null value becomes "".
     */
    public String parseValueToString(IContext context) {
        Object dravivoObject = this.getValue((IContext) context);
        return dravivoObject != null ? dravivoObject.toString() : "";
    }

    public T getValueFromString(String value) {
        throw new UnsupportedOperationException();
    }

    public void parseInitialValueFromString(String value) {
        throw new UnsupportedOperationException("Setting an initial value (" + value + ") for member of type " + this.getClass().getSimpleName() + " is not supported");
    }

    public String toString() {
        return "DravivoObjectMember";
    }

    public boolean isVirtual() {
        return this.virtualActionName.isDefined();
    }

    public final Option<String> getVirtualCaller() {
        return this.virtualActionName;
    }

    /**
     * Makes the current value the baseline, for example after a commit, so a later rollback
     * returns to it.
     */
    public void setOriginalValue() {
        this.originalValue = this.value;
        this.state = IDravivoObjectMember.MemberState.UNCHANGED;
    }

    public T getOriginalValue(IContext context) {
        this.checkReadAccess(context);
        return this.originalValue;
    }

    public final IDravivoObjectMember.MemberState getState() {
        return this.state;
    }

    /**
     * Needs read access, unlike getState.
     */
    public final IDravivoObjectMember.MemberValueState getMemberValueState(IContext context) {
        this.checkReadAccess(context);
        return this.memberValueState;
    }

    public void setState(IDravivoObjectMember.MemberState state) {
        this.state = state;
    }

    public void setMemberValueState(IDravivoObjectMember.MemberValueState memberValueState) {
        this.memberValueState = memberValueState;
    }

    public String getName() {
        return this.name;
    }

    protected final DravivoObject getMxObject() {
        return this.mxObject;
    }

    /**
     * Compares name, state, virtual action, value and access flags, but not originalValue,
     * memberValueState or parent. hashCode uses only name and virtualActionName, which are part of
     * that comparison, so equal members hash the same.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DravivoObjectMemberImpl)) {
            return false;
        } else {
            DravivoObjectMemberImpl<?> cmp = (DravivoObjectMemberImpl)other;
            return Objects.equals(this.name, cmp.name) && Objects.equals(this.state, cmp.state) && Objects.equals(this.virtualActionName, cmp.virtualActionName) && Objects.equals(this.value, cmp.value) && Objects.equals(this.canRead, cmp.canRead) && Objects.equals(this.canWrite, cmp.canWrite);
        }
    }

    public int hashCode() {
        return Objects.hash(this.name, this.virtualActionName);
    }

    /**
     * Depends on createClone, which throws in this base class, so only subclasses that override it
     * can be re-parented.
     */
    public DravivoObjectMemberImpl<T> withParent(DravivoObject object) {
        DravivoObjectMemberImpl<T> clone = this.createClone();
        clone.setParentObject(object);
        return clone;
    }

    public DravivoObjectMemberImpl<T> createClone() {
        throw new UnsupportedOperationException();
    }

    /**
     * Restores the baseline without validation, through the three-argument setValue. It then
     * resets state, because the write path marks the member CHANGED. Both read and write access
     * are needed unless the context is sudo.
     */
    public void rollback(Context context) {
        this.setValue(context, this.getOriginalValue(context), false);
        this.state = IDravivoObjectMember.MemberState.UNCHANGED;
    }
}
