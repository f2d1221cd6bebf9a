package com.dravivo.basis.action.user;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.DataValidationUtil;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.util.Collection;

public class DataValidationAction {
    private final LocalComponent component;

    public DataValidationAction(LocalComponent component) {
        this.component = component;
    }

    /**
     * Expects params[0] to be an IDravivoObject. Objects that are not new pass without checks; for
     * new objects every member is validated and all failures are collected before one exception is
     * thrown.
     */
    public Boolean validate(IContext c, Object[] params)
    {
        IDravivoObject object = (IDravivoObject)(params[0]);

        // check for new objects
        if (!object.isNew())
            return true;

        // Members are read and validated with a sudo clone, so the caller's access rules do not
        // hide members from validation.
        IContext sudo = c.createSudoClone();

        DataValidationInfo info = null;

        for (IDravivoObjectMember member : (Collection<IDravivoObjectMember>) (Collection) object.getMembers(sudo).values()) {
            try {
                new DataValidationUtil(component).validateObjectMember(sudo, object, member, () -> member.getValue(sudo));
            } catch (DataValidationRuntimeException e) {
                // Created lazily so that a fully valid object allocates nothing and reaches the
                // final return true.
                if (info == null)
                    info = new DataValidationInfo(object.getId().toLong());

                info.addErrorField(member.getName(), e.getMessage(), e.getFailedValidations());
            }
        }

        // One UserException carries every failed field at once, not just the first.
        if (info != null)
            throw new UserException(info);

        return true;
    }
}
