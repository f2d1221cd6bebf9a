// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

public interface IDataType {
  enum DataTypeEnum { AnyObject, AutoNumber, Binary, Boolean, Datetime, Decimal, Enumeration, HashString, Integer, Long, Nothing, Object, String, Unknown }

  DataTypeEnum getType();

  String getDSLType();

  IMetaEnumeration getEnumeration();

  String getObjectType();

  boolean checkTypeForValue(Object value);

  boolean isList();

  boolean isDravivoObject();

  boolean isNothing();

  Object parseValueFromString(String value);

  IDataType getTypeOfValue(Object value);
}
