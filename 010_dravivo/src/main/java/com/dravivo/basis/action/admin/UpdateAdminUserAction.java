/*
 * Sets a new password for an administrative user through the "update_admin_user" action. The call
 * rejects runtime states before the connection bus stage, checks the password's strength for that
 * user under a system context, looks the user up by name and then stores and commits the password.
 * Each failure raises an AdminException with one of the error codes declared here.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.objectmanagement.member.PasswordStrengthVerifier;
import com.dravivo.basis.session.User;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdminUserAction extends RuntimeAdminAction {
    /**
     * Error codes go as the second AdminException argument so a caller can tell a bad runtime
     * state, a missing user and a refused password apart.
     */
    public static final int ERR_INVALID_STATE = 2;
    public static final int ERR_FAILED = 3;
    public static final int ERR_NEW_PASSWORD_REFUSED = 4;

    private final LocalComponent component;

    public UpdateAdminUserAction(LocalComponent component, MxRuntime runtime) {
        super("update_admin_user", "Update the password of an administrative user account", runtime);
        this.component = component;
    }

    @Override
    public JSONObject call(JSONObject params) throws AdminException, JSONException {
        // The check relies on enum declaration order: any state declared before
        // STARTING_HAS_CONNECTIONBUS is rejected, so reordering the states changes what passes.
        if (runtime.getStatus().ordinal() < (IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal())) {
            throw new AdminException("Invalid runtime state. Try starting first.", ERR_INVALID_STATE);
        }
        IContext context = component.createSystemContext();
        
        // getString throws a JSONException when either field is absent, before any check runs.
        String username = params.getString("username");
        String password = params.getString("password");

        // null when the password is accepted, otherwise the reason it was refused
        String passwordRefusedReason = new PasswordStrengthVerifier(component.i18nModule(), component.projectStore()).isSecureAdminPassword(context, username, password);
        // Strength is checked before the user lookup, so a weak password is refused even for a
        // name that does not exist.
        if (passwordRefusedReason != null) {
            throw new AdminException(passwordRefusedReason, ERR_NEW_PASSWORD_REFUSED);
        }

        User user = (User) User.findUser(component, context, username)
                .orElseThrow(() -> new AdminException("The specified user does not exist.", ERR_FAILED));
       
        user.setPassword(password);
        // The password only takes effect once committed.
        user.commit();
        
        return new JSONObject();
    }

}
