/*
 * Checks a new Dravivo object member by member through DataValidationUtil and returns true when
 * every member passes. All the checks run under a sudo clone of the caller's context. A failure
 * does not stop the loop: each member's message is collected into one DataValidationInfo, so a
 * single UserException reports them all.
 */
package com.dravivo.basis.action.user;

import com.google.common.base.Preconditions;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.DataValidationUtil;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.UserException;
import org.json.JSONObject;

import java.util.Collection;

public class DataValidationAction extends UserAction<Boolean> {

	private final IDravivoObject _object;
	private final LocalComponent component;

	public DataValidationAction(LocalComponent component, IContext context, IDravivoObject object) {
		super(context);
		this.component = component;
		Preconditions.checkArgument(object != null, "Object should not be null");

		_object = object;
		
		setMetaInfo(new JSONObject()
		.put("type", "DataValidationAction"));
	}

	@Override
	public Boolean executeAction() {
		if (!_object.isNew()) {
			// validation is only relevant when the object is new
			return true;
		}
		
		DataValidationInfo info = null;
		// Members and their values are read through the sudo clone rather than the caller's
		// context, and the validator is given the same clone.
		final IContext sudoContext = getContext().createSudoClone();
		final Collection<? extends IDravivoObjectMember> members = _object.getMembers(sudoContext).values();
		for (IDravivoObjectMember iDravivoObjectMember : members) {
			try {
				new DataValidationUtil(component).validateObjectMember(sudoContext ,_object,iDravivoObjectMember,iDravivoObjectMember.getValue(sudoContext));
			} catch (DataValidationRuntimeException e) {
				// The info is created lazily with the object's id, so it stays null when every
				// member passes; for example, two failing members give one exception listing two
				// error fields.
				if (info == null) {
					info = new DataValidationInfo(_object.getId().toLong());
				}
				info.addErrorField(iDravivoObjectMember.getName(), e.getMessage());
			}
		}
		if(info != null) {
			throw new UserException(info);
		}
		return true;
	}


}
