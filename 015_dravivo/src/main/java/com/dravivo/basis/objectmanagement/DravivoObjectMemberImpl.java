/*
 * Holds one named member of an object: its current and original value, its change state, whether
 * it holds a value, and read and write rights fetched on first use. Reads go through
 * checkReadAccess and writes through checkBeforeSetValue, and both resolve rights through
 * hasReadAccess or hasWriteAccess. Those skip every check for sudo contexts and otherwise fetch
 * rights from the scheme manager while canRead is still null. A member with a virtual action name
 * stores no value: getValue runs that microflow and setValue refuses it. Subclasses supply string
 * parsing and copyWithMemberInit, which createClone and withParent build on.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.basis.objectmanagement.member.MemberAccessDeniedException;
import com.dravivo.basis.objectmanagement.member.MemberInit;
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
 * bridge class between the interface of {@link IDravivoObjectMember} and the {@link DravivoObject}
 *
 * @param <T> the type of the member's value
 */
public abstract class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T> {

  /**
   * Owning object; replaced by setParentObject and used as the lock while rights are fetched.
   */
  private DravivoObject mxObject;
  private final String name;
  private IDravivoObjectMember.MemberState state;
  private IDravivoObjectMember.MemberValueState memberValueState;
  /**
   * Name of the microflow behind a virtual member; empty for members that store their own value.
   */
  private final Option<String> virtualActionName;
  protected T value;
  protected T originalValue;
  /**
   * Null means not yet decided: setReadAccess and setWriteAccess accept only a null right, and a
   * null canRead makes checkAccessRetrieved fetch rights.
   */
  Boolean canRead;
  Boolean canWrite;

  public DravivoObjectMemberImpl(MemberInit<T> init) {
    this.mxObject = init.mxObject();
    this.name = init.name();
    this.state = init.state();
    this.memberValueState = init.memberValueState();
    this.virtualActionName = init.virtualActionName();
    this.value = init.value();
    this.originalValue = init.originalValue();
    this.canRead = init.canRead();
    this.canWrite = init.canWrite();
  }

  /**
   * Metadata for this member, looked up by member name on the owning object's meta object;
   * attached to access-denied exceptions.
   */
  protected MetaPrimitive metaPrimitive() {
    return getMxObject().getMetaObject().getMetaPrimitive(getName());
  }

  public void setParentObject(DravivoObject mxObject) {
    this.mxObject = mxObject;
  }

  /**
   * Rights are set once: any earlier value, even false, makes this throw instead of overwriting
   * it.
   */
  public final void setReadAccess(IContext context, boolean canRead) {

    if (this.canRead != null) {
      throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
    }
    overrideReadAccess(context, canRead);
  }

  /**
   * For members in UserPermissions.allUserMembers on user objects, and otherwise for all members
   * of System.UserRole objects, the passed flag is ignored and the right is computed from the
   * context; any other member takes the flag as given.
   */
  public final void overrideReadAccess(IContext context, boolean canRead) {
    if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
      this.canRead = getUserMemberReadAccess(context);
    } else if (mxObject.getType().equals("System.UserRole")) {
      this.canRead = getUserRoleMemberReadAccess(context);
    } else {
      this.canRead = canRead;
    }
  }

  /**
   * Read access to a user member: always granted unless the security level checks everything;
   * otherwise granted to user managers and to the user itself for the members they may read.
   */
  private boolean getUserMemberReadAccess(IContext context) {
    if(mxObject.getComponent().projectStore().getSecurity().securityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
      return true;
    }
    if ((mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerReadAccess.contains(name))) {
      return true;
    }
    // Self access needs the object's id to equal the session's user id, so an object with a null
    // id never qualifies here.
    if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUserId()) && UserPermissions.selfReadAccess.contains(name)) {
      return true;
    }
    return false;
  }

  private boolean getUserRoleMemberReadAccess(IContext context) {
    if(mxObject.getComponent().projectStore().getSecurity().securityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
      return true;
    }
    // Reads the role's Name under a sudo clone so that this lookup is not itself subject to the
    // right being computed.
    String roleName = (String) mxObject.getValue(context.createSudoClone(), "Name");
    // only roles the user has or may grant are readable
    if (!context.getSession().getUserRolesNames().contains(roleName) && !context.getSession().getGrantableRoleNames().contains(roleName)) {
      return false;
    }
    // Of a readable role only these three members can be read; e.g. any other member of a role the
    // user holds gets false.
    return name.equals("Name") || name.equals("Description") || name.equals("System.grantableRoles");
  }

  public final void setWriteAccess(IContext context, boolean canWrite) {
    if (this.canWrite != null) {
      throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
    }
    overrideWriteAccess(context, canWrite);
  }

  /**
   * Unlike read access, System.UserRole objects get no special rule here; only user members are
   * computed from the context.
   */
  public final void overrideWriteAccess(IContext context, boolean canWrite) {
    if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
      this.canWrite = getUserMemberWriteAccess(context);
    } else {
      this.canWrite = canWrite;
    }

  }

  /**
   * Same three steps as getUserMemberReadAccess, checked against the manager and self write lists.
   */
  private boolean getUserMemberWriteAccess(IContext context) {
    if(mxObject.getComponent().projectStore().getSecurity().securityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
      return true;
    }
    if ((mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerWriteAccess.contains(name))) {
      return true;
    }
    if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUserId()) && UserPermissions.selfWriteAccess.contains(name)) {
      return true;
    }
    return false;
  }

  /**
   * Throws instead of returning false, naming the member and object type; sudo contexts always
   * pass.
   */
  public void checkReadAccess(IContext context) {
    if (!hasReadAccess(context)) {
      throw new MemberAccessDeniedException("Read access denied for member '" + name + "' of object '" + mxObject.getType() + "'", metaPrimitive());
    }
  }

  public void checkWriteAccess(IContext context) {
    if (!hasWriteAccess(context)) {
      throw new MemberAccessDeniedException("Write access denied for member '" + name + "' of object '" + mxObject.getType() + "'", metaPrimitive());
    }
  }

  public LocalComponent getComponent() {
    return mxObject.getComponent();
  }

  /**
   * Locking on the owning object keeps concurrent first checks on its members from fetching rights
   * twice; only canRead is tested.
   */
  private void checkAccessRetrieved(IContext context){
    synchronized (mxObject){
      if(this.canRead == null){
        getComponent().schemeManager().retrieveAndSetObjectAccess(context, mxObject);
      }
    }
  }

  @Override
  public boolean hasReadAccess(IContext context) {
    // Sudo bypasses rights entirely, so no fetch happens; a null context is not treated as sudo
    // and goes on to the fetch.
    if (context != null && context.isSudo()){
      return true;
    }
    checkAccessRetrieved(context);
    return this.canRead;
  }

  public boolean hasWriteAccess(IContext context) {
    if (context != null && context.isSudo()){
      return true;
    }
    checkAccessRetrieved(context);
    return this.canWrite;
  }

  /**
   * Read access is checked before the try, so a denial surfaces as MemberAccessDeniedException and
   * is not wrapped.
   */
  public T getValue(IContext context) {
    checkReadAccess(context);

    if (virtualActionName.isDefined()) {
      try {
        // a virtual member is computed by calling its microflow with the owning object as first parameter
        Set<String> parameters = getComponent().core().getInputParameters(virtualActionName.get()).keySet();
        MicroflowCallBuilder call = getComponent().core().microflowCall(virtualActionName.get());
        // Only the first name the parameter set yields receives the object; a microflow without
        // parameters is called with none.
        if (!parameters.isEmpty()) {
          call = call.withParam(parameters.iterator().next(),mxObject);
        }
        return call.execute(context);

      } catch (Exception e) {
        // Any failure of the call is rethrown as CoreRuntimeException naming the action.
        throw new CoreRuntimeException("An error occurred while executing the action '" + virtualActionName.get() + "'", e);
      }
    } else {
      return value;
    }
  }

  /**
   * Sets value and baseline together with no access checks or change state, for loading; e.g. null
   * or "" gives NOT_SET, while "abc" or 0 gives SET.
   */
  public void setInitialValue(T value) {
    this.value = value;
    this.originalValue = value;
    memberValueState = value == null || "".equals(value) ? IDravivoObjectMember.MemberValueState.NOT_SET : IDravivoObjectMember.MemberValueState.SET;
  }

  public void setValue(IContext ctx, T value) {
    setValue(ctx, value, true);
  }

  /**
   * All checks run before the assignment, so a failing check leaves the value and states
   * untouched.
   */
  public void setValue(IContext context, T value, boolean checkAssociationMultiplicity) {
    checkBeforeSetValue(context, value, checkAssociationMultiplicity);

    this.value = value;
    // Empty strings count as not set, matching setInitialValue.
    updateMemberStates(value != null && !"".equals(value));
  }

  /**
   * Order: member write access, then entity-level access through ContextUtil, then the refusal for
   * virtual members, then optional validation with the new value supplied lazily.
   */
  protected void checkBeforeSetValue(IContext context, T value, boolean checkAssociationMultiplicity) {
    checkWriteAccess(context);

    ContextUtil.checkHasMveAccess(mxObject.getMetaObject(), context);

    if (isVirtual()) {
      throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
    }

    if (checkAssociationMultiplicity) {
      new DataValidationUtil(mxObject.getComponent().core()).validateObjectMember(context, mxObject, this, () -> value);
    }
  }

  /**
   * Any assignment marks the member CHANGED, even when the new value equals the old one.
   */
  protected void updateMemberStates(boolean isSet) {
    if (isSet) {
      memberValueState = IDravivoObjectMember.MemberValueState.SET;
    } else {
      memberValueState = IDravivoObjectMember.MemberValueState.NOT_SET;
    }

    state = IDravivoObjectMember.MemberState.CHANGED;
  }

  public void parseValueFromString(IContext context, String value) {
    parseValueFromString(context, value, true);
  }

  @SuppressWarnings("unchecked")
  public void parseValueFromString(IContext ctx, String value, boolean checkAssociationMultiplicity) {
    setValue(ctx, (T) this.getValueFromString(value), checkAssociationMultiplicity);
  }

  public String parseValueToString(IContext ctx) {
    T value = getValue(ctx);
    // A null value renders as an empty string, so null and "" look the same here.
    return value != null ? value.toString() : "";
  }

  /**
   * Members that cannot load from strings keep this default and throw; subclasses that can,
   * override it.
   */
  public void parseInitialValueFromString(String value) {
    throw new UnsupportedOperationException("Setting an initial value (" + value + ") for member of type " + this.getClass().getSimpleName() + " is not supported");
  }

  public String toString() {
    return "DravivoObjectMember";
  }

  public boolean isVirtual() {
    return virtualActionName.isDefined();
  }

  public final Option<String> getVirtualCaller() {
    return this.virtualActionName;
  }

  /**
   * Makes the current value the new baseline, so later rollbacks return to it, and clears the
   * change state.
   */
  public void setOriginalValue() {
    originalValue = value;
    state = IDravivoObjectMember.MemberState.UNCHANGED;
  }

  public T getOriginalValue(IContext context) {
    checkReadAccess(context);

    return originalValue;
  }

  @Override
  public final MemberState getState() {
    return this.state;
  }

  /**
   * Unlike getState, reading the value state requires read access.
   */
  public final IDravivoObjectMember.MemberValueState getMemberValueState(IContext context) {
    checkReadAccess(context);

    return this.memberValueState;
  }

  @Override
  public void setState(IDravivoObjectMember.MemberState state) {
    this.state = state;
  }

  @Override
  public void setMemberValueState(IDravivoObjectMember.MemberValueState memberValueState){
    this.memberValueState = memberValueState;
  }

  public String getName() {
    return name;
  }

  protected final DravivoObject getMxObject() {
    return mxObject;
  }

  /**
   * Compares name, state, virtual action, value and both rights; the owning object, original value
   * and value state are ignored.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof DravivoObjectMemberImpl)) {
      return false;
    }
    DravivoObjectMemberImpl<?> that = (DravivoObjectMemberImpl<?>) other;
    return Objects.equals(name, that.name) &&
        Objects.equals(state, that.state) &&
        Objects.equals(virtualActionName, that.virtualActionName) &&
        Objects.equals(value, that.value) &&
        Objects.equals(canRead, that.canRead) &&
        Objects.equals(canWrite, that.canWrite);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, virtualActionName);
  }

  /**
   * Copies every field, including the current parent and rights, into a MemberInit and lets the
   * subclass build an instance of its own type from it.
   */
  public DravivoObjectMemberImpl<T> createClone() {
    return copyWithMemberInit(
        new MemberInit<>(mxObject, name, state, memberValueState, virtualActionName, value, originalValue, canRead, canWrite));
  }

  protected abstract DravivoObjectMemberImpl<T> copyWithMemberInit(MemberInit<T> init);

  /**
   * Only the copy is reparented; this member keeps its parent.
   */
  public DravivoObjectMemberImpl<T> withParent(DravivoObject parentObject) {
    DravivoObjectMemberImpl<T> clone = createClone();
    clone.setParentObject(parentObject);
    return clone;
  }

  /**
   * Needs both read and write access and skips multiplicity validation; the state is then reset,
   * replacing the CHANGED set by setValue, while the value state follows the restored value.
   */
  public void rollback(Context context) {
    setValue(context, getOriginalValue(context), false);
    state = IDravivoObjectMember.MemberState.UNCHANGED;
  }

}
