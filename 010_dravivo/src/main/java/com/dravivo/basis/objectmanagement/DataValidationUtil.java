/*
 * Checks one member of an object against the data validations that the object's meta object lists
 * under that member's name. It collects the translated message of every validation that fails and
 * throws one DataValidationRuntimeException carrying the joined messages and the failed
 * validations. Hash-string validations take a separate path that applies only a required check on
 * an empty value, and for those the supplied value is not read.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class DataValidationUtil {
	
	private final LocalComponent component;

	public DataValidationUtil(LocalComponent component) {
		this.component = component;
	}
	
	public void validateObjectMember(IContext context, IDravivoObject object, IDravivoObjectMember<?> member, Supplier<Object> memberValue) {
		// A null list means the member has no validations and returns at once; an empty list
		// passes the loop and throws nothing.
		List<DataValidation> memberValidations = object.getMetaObject().getDataValidationsByMember(member.getName());
		if (memberValidations == null)
			return;
		
		List<String> errorMessages = new ArrayList<>();
		List<DataValidation> failedValidations = new ArrayList<>();
		
		for (DataValidation memberValidation : memberValidations) {
			if(memberValidation.getMetaPrimitive().getType() == IMetaPrimitive.PrimitiveType.HashString) {
				
				// A required check on a hash string fires only when the member changed or the
				// object is new, so an unchanged stored value is not flagged; emptiness is read
				// from the member itself.
				if ((member.getState() == IDravivoObjectMember.MemberState.CHANGED || object.isNew()) &&
					memberValidation instanceof RequiredValidation &&
					((DravivoHashString)member).isEmpty()) {
						errorMessages.add(component.core().getInternationalizedString(context, memberValidation.i18nMessageKey()));
						failedValidations.add(memberValidation);
				}	
				continue;
			}
			// The supplier is called once per non-hash-string validation, so a member with three
			// such validations evaluates it three times.
			if (!memberValidation.isValid(context, object, memberValue.get())) {
				errorMessages.add(component.core().getInternationalizedString(context, memberValidation.i18nMessageKey()));
				failedValidations.add(memberValidation);
			}
		}
		
		if (!errorMessages.isEmpty()) {
            // Messages are joined with "; ", so failures with messages A and B give "A; B".
            throw new DataValidationRuntimeException(StringUtils.join(errorMessages.toArray(), "; "), failedValidations);
		}
	}
	
}
