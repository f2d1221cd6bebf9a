/*
 * Wraps a password check for one user as a user action. Its meta info records the user's name but
 * never the password, and the action returns whether the password matched.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.session.User;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

public class AuthenticateAction extends UserAction<Boolean> {

    protected final IUser user;
    protected final String password;

    public AuthenticateAction(Context context, IUser user, String password) {
        super(context);
        this.user = user;
        this.password = password;
        setMetaInfo(new JSONObject()
                .put("type", "AuthenticateAction")
                .put("user", user.getName())
        );
    }

    @Override
    public Boolean executeAction() {
        // The cast requires the IUser to be the concrete User class; any other implementation
        // makes this throw ClassCastException.
        return ((User) user).verifyPassword(password);
    }

    public IUser getUser() {
        return user;
    }

}
