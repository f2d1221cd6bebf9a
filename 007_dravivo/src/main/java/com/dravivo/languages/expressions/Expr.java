/*
 * Abstract base for expression nodes. It keeps a source line and position, wraps any failure
 * during evaluation into an ExpressionException carrying a location, and offers helpers for
 * numeric type promotion and for turning variable values into objects.
 */
package com.dravivo.languages.expressions;

import com.dravivo.basis.action.Context;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scala.collection.JavaConverters;

public abstract class Expr implements Cloneable {
	protected int startLine;
	protected int startPosition;

	public Expr(int startLine, int startPosition) {
		this.startLine = startLine;
		this.startPosition = startPosition;
	}

	/**
	 * A nested ExpressionException keeps its own location, so the innermost failing node's
	 * position is reported; any other exception is tagged with this node's position.
	 */
	public Object evaluate(Context context, Map<String, Object> variables) throws ExpressionException {
		try {
			return evaluateExpression(context, variables);
		} catch (ExpressionException expressionException) {
			throw new ExpressionException(expressionException.getStartLine(), expressionException.getStartPosition(), expressionException);
		} catch (Exception e) {
			throw new ExpressionException(startLine, startPosition, e);
		}
	}

	public abstract Object evaluateExpression(Context context, Map<String, Object> variables) throws Exception;

	protected PrimitiveType getMaxPrimitiveType(Object o1, Object o2) {
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(o1);
		parameters.add(o2);
		return getMaxPrimitiveType(parameters);
	}

	protected PrimitiveType getMaxPrimitiveType(List<Object> parameters) {
		// Converts to an immutable Scala list and delegates to FunctionCall.
		return FunctionCall.getMaxPrimitiveType(JavaConverters.asScalaBuffer(parameters).toList());
	}

	/**
	 * Returns null for any other value type; an empty list throws on get(0).
	 */
	protected IDravivoObject translateVariableValueToObj(Object tmpValue) {
		IDravivoObject object = null;
		if (tmpValue instanceof IDravivoObject) {
			object = (IDravivoObject) tmpValue;
		} else if (tmpValue instanceof IDravivoIdentifier) {
			IDravivoIdentifier id = (IDravivoIdentifier) tmpValue;
			object = id.getObject();
		} else if (tmpValue instanceof List<?>) {
			// a list value yields its first element
			List<?> xssValue = (List<?>) tmpValue;
			object = (IDravivoObject) xssValue.get(0);
		}
		return object;
	}

	@Override
	public Expr clone() {
		try {
			// The copy is shallow, so subclass fields refer to the same objects as the original.
			return (Expr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * The constant hash and the class-only equals keep source position out of equality; subclasses
	 * combine their own fields with these.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		return prime * result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}

	protected enum PrimitiveType { Long, Decimal, String, None };
}
