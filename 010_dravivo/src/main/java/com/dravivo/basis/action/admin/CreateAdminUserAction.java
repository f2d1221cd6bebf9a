/*
 * Creates or updates the administrative user account through the admin interface. It checks the
 * runtime state, resolves the username and password from params, checks password strength outside
 * development mode, and finds the user or creates one. If the user lacks the configured admin
 * role, it replaces all of the user's roles with that one role. It then stores the password,
 * hashed directly without events in development mode, or set and committed normally otherwise.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.objectmanagement.member.HashInfo;
import com.dravivo.basis.objectmanagement.member.PasswordStrengthVerifier;
import com.dravivo.basis.session.User;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Optional;

public class CreateAdminUserAction extends RuntimeAdminAction {

  public static final int ERR_INVALID_STATE = 2;
  /**
   * This error code is returned when the password strength check rejects the new password.
   */
  public static final int ERR_NEW_PASSWORD_REFUSED = 4;

  private final LocalComponent component;
  private User user;

  public CreateAdminUserAction(final LocalComponent component, MxRuntime runtime) {
    this(component, runtime, null);
  }

  /**
   * This constructor lets a prebuilt user be passed in, and when one is given the lookup and
   * creation in call are skipped.
   */
  protected CreateAdminUserAction(
    final LocalComponent component,
    MxRuntime runtime,
    User user
  ) {
    super("create_admin_user", "Create the administrative user account in a new database", runtime);
    this.component = component;
    this.user = user;
  }

  @Override
  public JSONObject call(JSONObject params) throws AdminException, JSONException {
    final IMxRuntime.RuntimeState state = runtime.getStatus();
    // The ordinal comparison depends on the enum's declaration order, so any state declared before
    // STARTING_HAS_CONNECTIONBUS is refused.
    if (state.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
      throw new AdminException("Invalid runtime state. Try starting first.", ERR_INVALID_STATE);
    }

    Context context = runtime.getMainComponent().core().createSystemContext();

    // The username falls back to the configured admin name when params has none.
    String username = params.has("username")
      ? params.getString("username")
      : runtime.getConfiguration().getAdminUserName();

    String adminUserRole = runtime.getConfiguration().getAdminUserRoleName();
    // A missing password makes getString throw JSONException before anything changes.
    String newPassword = params.getString("password");

    final boolean runtimeInDevelopmentMode = component.runtime().getConfiguration().isInDevelopment();
    
    // carry out password complexity check only when not running in developer mode
    if(!runtimeInDevelopmentMode) { 
      final String complexityCheck = new PasswordStrengthVerifier(
          component.i18nModule(),
          component.projectStore()
      ).isSecureAdminPassword(context, username, newPassword);
      
      // A null result means the password passed the check; any other value is the refusal message.
      if(complexityCheck != null) {
        throw new AdminException(complexityCheck, ERR_NEW_PASSWORD_REFUSED);
      }
    }
        
    User user = this.user;
    if (user == null) {
      // An existing user with this name is reused, so calling this again for the same name updates
      // that account instead of adding another.
      Optional<User> existingAdmin = User.findUser(component, context, username);

      user = existingAdmin.orElseGet(() ->
        new User(
          component,
          context,
          User.createUser(component.core(), context, username)
        )
      );
    }

    // Builds the query //System.UserRole[Name=$adminUserRoleName] and binds the configured role
    // name to it.
    List<IDravivoObject> roles = component.core()
      .createXPathQuery(String.format("//%s[%s=$adminUserRoleName]",
          "System.UserRole", "Name"))
      .setVariable("adminUserRoleName", adminUserRole).execute(context);

    // Both zero matches and more than one match are rejected.
    if (roles.size() != 1) {
      throw new AdminException("Admin user role does not exist, try starting the runtime first.", ERR_INVALID_STATE);
    }

    IDravivoObject role = roles.get(0);
    List<?> userroles = (List<?>) user.getDravivoObject()
      .getValue(context, "System.UserRoles");

    // Roles only change when the user lacks the admin role. This needs the stricter RUNNING state,
    // so an existing admin can still have the password reset during an earlier starting state.
    if (!userroles.contains(role.getId())) {
      if (state.ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal()) {
        throw new AdminException("Invalid runtime state. Try starting first.", ERR_INVALID_STATE);
      }

      // Remove all existing roles of this user
      user.clearUserRoles();

      // Because roles were cleared just before, the user ends up with exactly the admin role.
      user.addUserRole(adminUserRole);
    }

    if(runtimeInDevelopmentMode) {
      //if the component is in development, too weak passwords should go through too, hence storing the hashed value directly
      user.setHashedPassword(HashInfo.getInstanceByUnhashedValue(component.configuration(), newPassword).hashedValue);
      user.commitWithoutEvents();
    } else {
      user.setPassword(newPassword);
      // Outside development mode the password is set through setPassword and the user is committed
      // with events.
      user.commit();
    }
    
    return new JSONObject();
  }
}
