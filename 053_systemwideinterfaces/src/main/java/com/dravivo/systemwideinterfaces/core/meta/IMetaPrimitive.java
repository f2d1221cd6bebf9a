// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.UUID;

public interface IMetaPrimitive {
  /**
   * The ten constants differ from IDataType.DataTypeEnum in spelling: DateTime here versus
   * Datetime there, and Enum versus Enumeration.
   */
  enum PrimitiveType { AutoNumber, Binary, Boolean, DateTime, Decimal, Enum, HashString, Integer, Long, String }

  enum ValueType { StoredValue, CalculatedValue, MappedValue }

  String getName();

  PrimitiveType getType();

  ValueType getValueType();

  String getDefaultValue();

  boolean isVirtual();

  int getLength();

  String getVirtualActionName();

  Collection<? extends IMetaEnumValue> getEnumValues();

  IMetaEnumeration getEnumeration();

  boolean shouldLocalizeDate();

  IMetaObject getParent();

  UUID getModelGUID();

  boolean hasMetaDataAccess(IContext context);

  /**
   * These are two separate flags, so callers should ask whichever one they need rather than infer
   * one from the other.
   */
  boolean isDecimal();

  boolean isNumeric();
}
