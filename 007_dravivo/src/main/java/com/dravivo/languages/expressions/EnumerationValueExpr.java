/*
 * Expression node for a fixed enumeration value. The node resolves the value once in its
 * constructor from a qualified "Enumeration.Value" name through the component's scheme manager,
 * and evaluating the node returns that stored meta value unchanged.
 */
package com.dravivo.languages.expressions;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnumerationValueExpr extends Expr {

	private IMetaEnumValue metaEnumValue;

	public EnumerationValueExpr(LocalComponent component, int i, int j,
			String fullName) {
		super(i, j);
		// The name is split at the last dot, so "Mod.Colors.Red" gives the enumeration
		// "Mod.Colors" and the value "Red".
		String enumerationName = StringUtils.substringBeforeLast(fullName, ".");
		String enumerationValueName = StringUtils.substringAfterLast(fullName, ".");
		metaEnumValue = (IMetaEnumValue) component.schemeManager().getEnumeration(enumerationName).getEnumValues().get(enumerationValueName);
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> variables) {
		return this.metaEnumValue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes on the enumeration name plus value identifier, matching equals. Two nodes for the
		// same value are therefore equal even at different source positions, since the base class
		// ignores position.
		result = prime * result + ((metaEnumValue == null) ? 0 : (metaEnumValue.getEnumeration().getName() + "." + metaEnumValue.getIdentifier()).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnumerationValueExpr other = (EnumerationValueExpr) obj;
		if (metaEnumValue == null) {
			if (other.metaEnumValue != null)
				return false;
		} else if (other.metaEnumValue == null || !(metaEnumValue.getEnumeration().getName() + "." + metaEnumValue.getIdentifier()).equals(other.metaEnumValue.getEnumeration().getName() + "." + other.metaEnumValue.getIdentifier()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("%s", this.metaEnumValue);
	}
}
