/*
 * Extends the primitive meta contract with a storage-level attribute type, which is always one
 * value of a fixed enum.
 */
package com.dravivo.datastorage;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public interface DsMetaPrimitive extends IMetaPrimitive 
{
	public enum DsAttributeType
	{
		AutoNumber, Binary, Boolean, Currency, DateTime, Decimal, Enum, Float, Integer, Long, String, HashString
	}

	public DsAttributeType getAttributeType();
}
